/*
 * Checks that FirebaseRepository's auth promise resolves with the current anonymous user. It also
 * checks that runWithRetry retries only FirebaseNetworkException failures, with a growing delay
 * measured on the main looper's clock, and rejects at once on any other failure.
 */
package com.bratavan.firebase

import android.os.Looper
import android.os.SystemClock
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import org.jdeferred.impl.DeferredObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun signsInAnonymouslyAndRetriesNetworkFailures() {
        val app = RuntimeEnvironment.getApplication()
        val repo = FirebaseRepository.instance
        var user: FirebaseUser? = null
        repo.authPromise.done { user = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(FirebaseAuth.getInstance(FirebaseApp.initializeApp(app)).currentUser.uid, user!!.uid)

        // Network failures are retried after 500 ms, then 1000 ms.
        val attempts = mutableListOf<Long>()
        var result: String? = null
        // The block fails twice with a network error and succeeds on its third call. The first
        // retry waits the given 500 ms and the next waits twice as long.
        FirebaseRepository.runWithRetry(repo, {
            attempts += SystemClock.uptimeMillis()
            val attempt = DeferredObject<String, Exception, Unit>()
            if (attempts.size < 3) attempt.reject(FirebaseNetworkException("offline")) else attempt.resolve("signed in")
        }, 500).done { result = it }
        // idleFor advances the looper clock that SystemClock.uptimeMillis follows, so the recorded
        // gaps are exact.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("signed in", result)
        assertEquals(listOf(500L, 1000L), attempts.zipWithNext { a, b -> b - a })

        // Any other failure rejects at once.
        val denied = IllegalStateException("denied")
        var failure: Exception? = null
        // The rejection must carry the very exception the block failed with, not a wrapper.
        FirebaseRepository.runWithRetry(repo, { DeferredObject<String, Exception, Unit>().reject(denied) }, 500).fail { failure = it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertSame(denied, failure)
    }
}
