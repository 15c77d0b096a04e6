/*
 * Reports a usage event for the signed-in user. sendEvent registers a UserEventSender on the
 * repository's auth promise, so the POST is queued only after that promise resolves, and it
 * carries the user's uid and the event type.
 */
package com.bratavan.firebase

import com.android.volley.Request
import com.google.firebase.auth.FirebaseUser
import org.jdeferred.DoneCallback

class UserEventSender<D>(private val type: String) : DoneCallback<D> {
    override fun onDone(result: D?) {
        val user = result as FirebaseUser
        val userId = user.uid

        val request = ApiRequest(
            Request.Method.POST,
            "https://dashboard.eventhost.example/api/stat/event",
            AnalyticsEvent(userId, type),
            Void::class.java,
            {},
            {}
        )

        AppContext.requestQueue().add(request)
    }
}

class Analytics {
    companion object {
        fun sendEvent(type: String) {
            FirebaseRepository.instance.authPromise.done(UserEventSender(type))
        }
    }
}
