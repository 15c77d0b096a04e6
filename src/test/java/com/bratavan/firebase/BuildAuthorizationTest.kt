package com.bratavan.firebase

import android.os.Looper
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.VolleyError
import org.jdeferred.Promise
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BuildAuthorizationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppConfig.getPreferences(app)

    // The request goes to the real URL, which cannot be reached here.
    private fun settle(promise: Promise<Unit, Unit, Unit>): Promise<Unit, Unit, Unit> {
        // Up to 200 × 50 ms, about 10 s, for the request to fail and the promise to settle.
        for (i in 0 until 200) {
            if (!promise.isPending) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return promise
    }

    @Test
    fun authorize() {
        // 24 × 60 × 60 × 1000 ms.
        val day = 86_400_000L
        // Checked less than a week ago: no request, the app goes on.
        prefs.edit().putLong("la", System.currentTimeMillis() - day).commit()
        // Resolved at once, with no request made.
        assertTrue(AppConfig.instance.authorize().isResolved)
        // A check "in the future" does not count; an unreachable server lets the app go on.
        prefs.edit().putLong("la", System.currentTimeMillis() + day).commit()
        val unreachable = AppConfig.instance.authorize()
        assertTrue(unreachable.isPending)
        assertTrue(settle(unreachable).isResolved)
        // An unreachable server does not set the blocked flag.
        assertFalse(prefs.getBoolean("b", false))

        // The server answers "not authorized": rejected and blocked.
        prefs.edit().clear().commit()
        // With preferences cleared there is no last check, so a request is queued.
        val answered = AppConfig.instance.authorize()
        var request: Request<*>? = null
        // Cancels every queued request so the network never answers, and keeps the one seen.
        AppContext.requestQueue().cancelAll { request = it; true }
        val body = """{"message": "Build not authorized"}""".toByteArray()
        // The test delivers the server's 403 answer by hand.
        request!!.deliverError(VolleyError(NetworkResponse(403, body, mapOf("Content-Type" to "application/json"), false)))
        assertTrue(answered.isRejected)
        assertTrue(prefs.getBoolean("b", false))
    }
}
