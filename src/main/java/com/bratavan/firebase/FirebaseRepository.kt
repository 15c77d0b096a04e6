/*
 * Provides a lazily built singleton that initializes Firebase for the application, brings the
 * database online and starts sign-in during construction, exposing the outcome as authPromise.
 * Sign-in is anonymous Firebase auth, or, in mock mode, a custom token fetched over Volley. Each
 * attempt is wrapped by runWithRetryDelay. A success passes through unchanged. A network failure
 * waits on the main-thread handler and then retries with the delay doubled, while any other
 * failure rejects the chain. toPlainValue separately converts Gson trees into maps, lists and
 * primitives.
 */
package com.bratavan.firebase

import android.os.Handler
import android.os.Looper
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.jdeferred.DonePipe
import org.jdeferred.FailPipe
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import org.json.JSONObject

class FirebaseRepository {
    companion object {
        /**
         * Read only in init, where it chooses token sign-in over anonymous sign-in.
         */
        private var mockMode = false
        /**
         * Built on first access through FirebaseFactory, so that access runs init and starts
         * sign-in; lazy's default synchronized mode builds at most one instance.
         */
        val instance: FirebaseRepository by lazy(FirebaseFactory.instance)
        fun <T> runWithRetry(repo: FirebaseRepository, block: () -> Promise<T, Exception, Unit>, delayMs: Long) = repo.runWithRetryDelay(block, delayMs)
        /**
         * Starts the chain at 500 ms, so connectivity failures wait 500, then 1000, then 2000 ms,
         * and so on.
         */
        private fun <T> runWithDefaultRetry(repo: FirebaseRepository, block: () -> Promise<T, Exception, Unit>) = repo.runWithRetryDelay(block, 500)
        fun isMockMode() = mockMode
        /**
         * The returned promise resolves on the main looper after delayMs and has no path that
         * rejects it.
         */
        fun delay(repo: FirebaseRepository, delayMs: Long): Promise<Unit, Unit, Unit> = DeferredObject<Unit, Unit, Unit>().also { repo.mainHandler.postDelayed(DelayResolver(it), delayMs) }

        /**
         * Recursively converts a Gson tree, e.g. {"a":[1,true]} becomes a HashMap with key a
         * mapped to a list holding a Number and true.
         */
        fun toPlainValue(elem: JsonElement): Any? {
            return when (elem) {
                is JsonObject -> elem.entrySet().associateTo(HashMap<String, Any?>()) { it.key to toPlainValue(it.value) }
                is JsonArray -> elem.map { toPlainValue(it) }
                is JsonNull -> null
                is JsonPrimitive -> elem.run {
                    when {
                        isBoolean -> asBoolean
                        // A JSON string such as "5" is not a number primitive, so it comes back as
                        // a String.
                        isNumber -> asNumber
                        else -> asString
                    }
                }
                else -> throw Throwable("unexpected JsonElement type")
            }
        }
    }

    /**
     * Function object handed to lazy as the initializer for instance.
     */
    private class FirebaseFactory : () -> FirebaseRepository {
        override fun invoke(): FirebaseRepository {
            return FirebaseRepository()
        }

        companion object {
            val instance = FirebaseFactory()
        }
    }

    /**
     * Success pipe that rewraps the value in a new resolved promise; the unchecked cast holds
     * because it is only used with the same input and output type.
     */
    private class PromiseChainer<D, D_OUT, F_OUT, P_OUT> : DonePipe<D, D_OUT, F_OUT, P_OUT> {
        @Suppress("UNCHECKED_CAST")
        override fun pipeDone(data: D): Promise<D_OUT, F_OUT, P_OUT> {
            val chainer = DeferredObject<D_OUT, F_OUT, P_OUT>()
            chainer.resolve(data as D_OUT)
            return chainer
        }

        companion object {
            val instance = PromiseChainer<Any?, Any?, Any?, Any?>()
        }
    }

    //gives the authPromise the ability to retry itself with x2 backoff
    private class RetryOnFailure<T>(private val repo: FirebaseRepository, private val delayMs: Long, private val block: () -> Promise<T, Exception, Unit>) : FailPipe<Exception, T, Exception, Unit> {

        inner class RetryDelayPipe : DonePipe<Unit, T, Exception, Unit> {
            override fun pipeDone(unused: Unit): Promise<T, Exception, Unit> {
                // Starts a fresh attempt whose own failure handler waits twice as long.
                return runWithRetry(repo, block, delayMs * 2)
            }
        }

        override fun pipeFail(result: Exception): Promise<T, Exception, Unit> {
            // Only these two connectivity errors retry; any other exception becomes a rejected
            // promise, which ends the chain.
            return when (result) {
                is com.google.firebase.FirebaseNetworkException,
                is com.android.volley.NoConnectionError -> delay(repo, delayMs).then(RetryDelayPipe())
                else -> DeferredObject<T, Exception, Unit>().also { rejection -> rejection.reject(result) }
            }
        }

    }

    private class DelayResolver(private val promise: DeferredObject<Unit, Unit, Unit>) : Runnable {
        override fun run() {
            promise.resolve(Unit)
        }
    }

    /**
     * Mock-mode sign-in fetches a token with a Volley JSON request and signs in with it; the
     * promise settles from the auth task or the request error.
     */
    private class TokenSignIn(private val auth: FirebaseAuth) : () -> Promise<FirebaseUser, Exception, Unit> {
        override fun invoke(): Promise<FirebaseUser, Exception, Unit> {
            val signIn = DeferredObject<FirebaseUser, Exception, Unit>()
            val url = "https://signin.example/testSignin"

            AppContext.requestQueue().add(com.android.volley.toolbox.JsonObjectRequest(url, TokenResponseListener(signIn), TokenErrorListener(signIn)))

            return signIn
        }

        inner class TokenResponseListener(private val promise: DeferredObject<FirebaseUser, Exception, Unit>) : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                val token = response["token"] as? String ?: return
                auth.signInWithCustomToken(token).addOnCompleteListener(SignInCompleteListener())
            }

            inner class SignInCompleteListener : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    if (task.isSuccessful) {
                        // Resolves with the auth object's current user once token sign-in has
                        // succeeded.
                        promise.resolve(auth.currentUser)
                    } else {
                        promise.reject(task.exception)
                    }
                }

            }
        }

        class TokenErrorListener(private val promise: DeferredObject<FirebaseUser, Exception, Unit>) : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                // A NoConnectionError, being a VolleyError, reaches RetryOnFailure here and is
                // retried.
                promise.reject(error)
            }
        }
    }

    /**
     * Default sign-in signs in anonymously, resolving with the task's user or rejecting with the
     * task's exception.
     */
    private class AuthSignInTask(private val repo: FirebaseRepository, private val auth: FirebaseAuth) : () -> Promise<FirebaseUser, Exception, Unit> {
        override fun invoke(): Promise<FirebaseUser, Exception, Unit> {
            val signIn = DeferredObject<FirebaseUser, Exception, Unit>()
            val authTask = auth.signInAnonymously()
            authTask.addOnCompleteListener(AuthCompleteListener(signIn))

            return signIn
        }

        inner class AuthCompleteListener(private val promise: DeferredObject<FirebaseUser, Exception, Unit>) : OnCompleteListener<AuthResult> {
            override fun onComplete(task: Task<AuthResult>) {
                if (task.isSuccessful) {
                    promise.resolve(task.result.user)
                } else {
                    promise.reject(task.exception)
                }
            }

        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> runWithRetryDelay(block: () -> Promise<T, Exception, Unit>, delayMS: Long): Promise<T, Exception, Unit> {
        // Attaches the pass-through success pipe and the retry failure pipe to a new attempt from
        // block; the returned promise follows whichever pipe runs.
        return block().then(PromiseChainer.instance as DonePipe<T, T, Exception, Unit>, RetryOnFailure(this, delayMS, block))
    }

    /**
     * Main-looper handler used by delay, so retry waits end on the main thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Returns the child of the database root named by ServiceLocator.getAppName().
     */
    fun getConfigReference(): DatabaseReference {
        val ref = database.reference
        return ref.child(ServiceLocator.getAppName())
    }

    private val firebaseApp: FirebaseApp
    private val database: FirebaseDatabase
    val authPromise: Promise<FirebaseUser, Exception, Unit>

    fun root(): DatabaseReference = database.reference

    /**
     * Runs once inside the lazy initializer; initializeApp returns null when no Firebase options
     * can be read, and the !! then throws.
     */
    init {
        // Requires AppContext to hold the application before the first use of instance.
        firebaseApp = FirebaseApp.initializeApp(AppContext.requireApplication())!!
        database = FirebaseDatabase.getInstance(firebaseApp)
        database.goOnline()
        val auth = FirebaseAuth.getInstance(firebaseApp)
        // Sign-in starts here, so authPromise is already pending by the time instance is returned.
        authPromise = if (mockMode) runWithDefaultRetry(this, TokenSignIn(auth)) else runWithDefaultRetry(this, AuthSignInTask(this, auth))
    }


}
