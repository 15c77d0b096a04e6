/*
 * Holds app settings read from the "App" section of the bundled config, and gates the app behind a
 * periodic server check of its package name and version code. authorize keeps two
 * shared-preference entries: the time of the last successful check and a boolean flag recording a
 * refusal. Within a week of a success it resolves at once. Otherwise it sends the request and
 * settles its promise from the Volley callbacks, updating both entries.
 */
package com.bratavan.firebase

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.android.volley.Request
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import java.util.Collections
import java.util.Date

/**
 * Only Gson creates instances, inside ServiceLocator.get, so fields absent from the config keep
 * these defaults.
 */
class AppConfig private constructor() {

    @SerializedName("Production") @Expose var production: Boolean = false
    @SerializedName("Languages") @Expose private val languages: List<String> = Collections.emptyList()
    @SerializedName("Info") @Expose private val info: Map<String, Any> = Collections.emptyMap()

    companion object {
        @JvmStatic
        val instance: AppConfig by lazy {
            ServiceLocator.get("App", AppConfig::class.java)
        }

        @JvmStatic
        fun getPreferences(context: Context): SharedPreferences = context.getSharedPreferences("Core", Context.MODE_PRIVATE)
    }

    fun authorize(): Promise<Unit, Unit, Unit> {

        val deferred = DeferredObject<Unit, Unit, Unit>()
        var buildAuthorized: Boolean

        val applicationContext = AppContext.requireApplication().applicationContext
        val pckge = applicationContext.packageName ?: ""
        val prefs = AppConfig.getPreferences(applicationContext)
        buildAuthorized = prefs.getBoolean("b", false)
        // Get time of last attempt
        val lastAttempt = prefs.getLong("la", 0)
        val currentTime = Date().time
        // Is last attempt older than a week or in the future?
        if (lastAttempt+(1000*60*60*24*7) <= currentTime || lastAttempt > currentTime) {

            val packageInfo = applicationContext.getPackageManager().getPackageInfo(pckge, 0)

            // Check if app package is allowed to use API
            val url = Uri.parse("https://dashboard.example/api/authorize-build")
                    .buildUpon()
                    .appendQueryParameter("b", pckge)
                    .appendQueryParameter("v", packageInfo.versionCode.toString()).build().toString()

            val request = ApiRequest(Request.Method.GET, url, null, Void::class.java,
                    com.android.volley.Response.Listener<Void> {

                        // Update authorization
                        prefs.edit().apply {
                            // A success clears any stored refusal flag and restarts the one-week
                            // window.
                            remove("b")
                            putLong("la", currentTime)
                            commit()
                        }
                        deferred.resolve(Unit)

                    }, { error ->

                        if(!buildAuthorized) {

                            // Block the build only if the server reports it as not authorized
                            val message = error.message
                            if (message != null && message.contains("not authorized", true)) {
                                prefs.edit().apply {
                                    putBoolean("b", true)
                                    remove("la")
                                    commit()
                                }
                                deferred.reject(Unit)
                            } else {
                                deferred.resolve(Unit)
                            }
                        } else {
                            prefs.edit().apply {
                                putBoolean("b", true)
                                remove("la")
                                commit()
                            }
                            deferred.reject(Unit)
                        }
                    })

            AppContext.requestQueue().add(request)

        } else {
            deferred.resolve(Unit)
        }

        return deferred.promise()
    }
}
