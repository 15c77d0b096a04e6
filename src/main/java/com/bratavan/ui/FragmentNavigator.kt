package com.bratavan.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

/**
 * A stack of fragments in one container of a fragment manager: the root is added without a back
 * stack entry, every fragment shown above it is one entry of the manager's back stack.
 */
class FragmentNavigator private constructor(
    private val manager: FragmentManager,
    private val containerId: Int
) {

    /**
     * onContentChanged runs only once the root fragment is committed, so never after a restore or
     * without a content listener.
     */
    interface ContentListener {
        /** The root fragment, shown when the navigator is built without a saved state. */
        val contentFragment: Fragment

        fun onContentChanged()
    }

    interface BackStackListener {
        fun onBackStackChanged()
    }

    companion object {
        fun builder(savedInstanceState: Bundle?, manager: FragmentManager, containerId: Int) =
            Builder(savedInstanceState, manager, containerId)
    }

    class Builder(
        private val savedInstanceState: Bundle?,
        private val manager: FragmentManager,
        private val containerId: Int
    ) {
        private var backStackListener: BackStackListener? = null
        private var contentListener: ContentListener? = null

        fun setBackStackListener(listener: BackStackListener): Builder {
            backStackListener = listener
            return this
        }

        fun setContentListener(listener: ContentListener): Builder {
            contentListener = listener
            return this
        }

        fun build(): FragmentNavigator {
            val navigator = FragmentNavigator(manager, containerId)
            // The listener is added to the manager itself, so it also hears back stack changes
            // made outside this navigator.
            backStackListener?.let { listener ->
                manager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
                    override fun onBackStackChanged() = listener.onBackStackChanged()
                })
            }
            // After a restore the manager brings the stack back by itself.
            val contentListener = contentListener
            if (savedInstanceState == null && contentListener != null) {
                // commitNow puts the root in place before onContentChanged runs. It has no back
                // stack entry, so isRoot is true afterwards.
                manager.beginTransaction().add(containerId, contentListener.contentFragment).commitNow()
                contentListener.onContentChanged()
            }
            return navigator
        }
    }

    /**
     * Counts every entry of the manager's back stack, including entries this navigator did not
     * add.
     */
    val isRoot: Boolean
        get() = manager.backStackEntryCount == 0

    fun currentFragment(): Fragment? = manager.findFragmentById(containerId)

    fun show(fragment: Fragment, helper: FragmentTransactionHelper) {
        // Popping the entry brings back the replaced fragment. commit is asynchronous, so
        // currentFragment() returns the old fragment until the manager runs pending transactions.
        helper.apply(manager.beginTransaction())
            .replace(containerId, fragment)
            .addToBackStack(null)
            .commit()
    }

    /** The pop animations are those of the transaction being popped, as the manager keeps them. */
    fun pop(@Suppress("UNUSED_PARAMETER") helper: FragmentTransactionHelper) {
        // Asynchronous; an empty back stack pops nothing.
        manager.popBackStack()
    }

    fun popToRoot() {
        // An empty stack has no entry 0 to read.
        if (!isRoot) {
            // Popping entry 0 inclusive removes every entry and leaves only the root.
            manager.popBackStack(manager.getBackStackEntryAt(0).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }
}
