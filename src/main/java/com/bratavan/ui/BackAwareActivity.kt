package com.bratavan.ui

import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.bratavan.firebase.TranslationStore
import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

interface BackListener {
    /** Listeners with a higher priority are asked first. */
    val priority: Int

    fun handleBack(): Boolean
}

/**
 * Does nothing when the fragment's activity is not a BackAwareActivity or the fragment has none.
 */
fun addBackListener(fragment: Fragment, listener: BackListener) {
    (fragment.activity as? BackAwareActivity)?.addBackListener(listener)
}

fun removeBackListener(fragment: Fragment, listener: BackListener) {
    (fragment.activity as? BackAwareActivity)?.removeBackListener(listener)
}

/**
 * Pops its own back stack first, else hands back presses to its listeners, highest priority first,
 * before the default handling, and requests runtime permissions as promises.
 */
open class BackAwareActivity : AppCompatActivity() {

    private val backListeners = ArrayList<BackListener>()
    private val permissionRequests = ArrayList<Pair<String, Deferred<Unit, Exception, Void>>>()

    fun addBackListener(listener: BackListener) {
        backListeners.add(listener)
    }

    fun removeBackListener(listener: BackListener) {
        backListeners.remove(listener)
    }

    override fun onBackPressed() {
        // The fragment back stack comes first; listeners are asked only once it is empty.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            return
        }
        // Sorted on every press, so current priorities apply; equal priorities keep the order they
        // were added in.
        for (listener in backListeners.sortedByDescending { it.priority }) {
            if (listener.handleBack()) {
                return
            }
        }
        super.onBackPressed()
    }

    /**
     * Resolves once the permission is granted; when it is refused, the translated message is shown
     * and the promise is rejected.
     */
    fun requestPermission(permission: String, messageKey: String): Promise<Unit, Exception, Void> {
        val deferred = DeferredObject<Unit, Exception, Void>()
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            // Already granted: the promise is returned resolved without asking the user.
            return deferred.resolve(Unit)
        }
        permissionRequests.add(Pair(messageKey, deferred))
        // The request code is the entry's index in permissionRequests, which the result uses to
        // find its message and promise.
        requestPermissions(arrayOf(permission), permissionRequests.size - 1)
        return deferred
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A result whose code matches no entry is ignored.
        val (messageKey, deferred) = permissionRequests.getOrNull(requestCode) ?: return
        // An empty result, as when the request is interrupted, counts as refused.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            deferred.resolve(Unit)
        } else {
            val message = TranslationStore.translate(messageKey)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            deferred.reject(Exception(message))
        }
    }
}
