/*
 * Settle-once helpers for jdeferred Deferreds. resolveAfterDelay uses them so its promise resolves
 * with value at whichever comes first: the task finishing or the delay passing on the main looper.
 */
package com.bratavan.firebase

import android.os.Handler
import android.os.Looper
import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

fun <D, F, P> Deferred<D, F, P>.resolveIfPending(value: D): Deferred<D, F, P> {
    if (this.isPending)
        return resolve(value)
    return this
}

fun <D, F, P> Deferred<D, F, P>.rejectIfPending(reason: F): Deferred<D, F, P> {
    if (this.isPending)
        return reject(reason)
    return this
}

fun <D, F, P> resolveAfterDelay(ectx: DeferredTask, delay: Long, value: D): Promise<D, F, P> {
    val promise = DeferredObject<D, F, P>()
    // The task's own result is ignored; whichever trigger comes second finds the promise settled
    // and does nothing.
    ectx.promise.done { promise.resolveIfPending(value) }

    // Set up a delayed resolution
    val handler = Handler(Looper.getMainLooper())
    handler.postDelayed({
        promise.resolveIfPending(value)
    }, delay)

    return promise.promise()
}
