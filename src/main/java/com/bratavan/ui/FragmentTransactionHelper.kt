/*
 * Collects four animation resource ids in a builder and puts them on a fragment transaction, as
 * FragmentNavigator.show does before its replace.
 */
package com.bratavan.ui

import android.support.v4.app.FragmentTransaction

/** The custom animations a navigation transaction runs with. */
class FragmentTransactionHelper private constructor(
    private val enter: Int,
    private val exit: Int,
    private val popEnter: Int,
    private val popExit: Int
) {

    companion object {
        fun builder() = Builder()
    }

    class Builder {
        /**
         * Ids left at 0 mean no custom animation for that step.
         */
        private var enter = 0
        private var exit = 0
        private var popEnter = 0
        private var popExit = 0

        fun setAnimations(enter: Int, exit: Int): Builder {
            this.enter = enter
            this.exit = exit
            return this
        }

        /**
         * These run when the transaction is popped off the back stack.
         */
        fun setPopAnimations(popEnter: Int, popExit: Int): Builder {
            this.popEnter = popEnter
            this.popExit = popExit
            return this
        }

        fun build() = FragmentTransactionHelper(enter, exit, popEnter, popExit)
    }

    fun apply(transaction: FragmentTransaction): FragmentTransaction {
        // Returns the same transaction so the caller can keep chaining, as show does.
        return transaction.setCustomAnimations(enter, exit, popEnter, popExit)
    }
}
