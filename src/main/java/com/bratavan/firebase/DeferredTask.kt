package com.bratavan.firebase

import android.os.Handler
import android.os.Looper
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

/**
 * A completion signal that resolves once. Child tasks complete together with their parent.
 */
class DeferredTask private constructor() {
    companion object Factory {
        private val mainHandler: Handler = Handler(Looper.getMainLooper())

        /**
         * Calling this again after completion does nothing.
         */
        fun notifyDone(task: DeferredTask) {
            task.promise.resolveIfPending(Unit)
        }

        fun create(): DeferredTask {
            return DeferredTask()
        }

        // Like childOf, but the child also completes on its own once the timeout has passed.
        fun childWithTimeout(parent: DeferredTask, timeoutMs: Long): Pair<() -> Unit, DeferredTask> {
            val (complete, child) = childOf(parent)
            // The delayed call and an earlier manual or parent completion are harmless together,
            // since completion only resolves once.
            mainHandler.postDelayed({ complete() }, timeoutMs)
            return Pair(complete, child)
        }

        fun childOf(parent: DeferredTask): Pair<() -> Unit, DeferredTask> {
            val child = DeferredTask()
            // A parent that is already resolved completes the child at once, because the done
            // callback fires immediately.
            parent.done.done { notifyDone(child) }
            return Pair({ notifyDone(child) }, child)
        }
    }

    internal val promise = DeferredObject<Unit, Unit, Unit>()
    fun isDone() = done.isResolved()
    val done: Promise<Unit, Unit, Unit> = promise

}
