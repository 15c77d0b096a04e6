/*
 * setApplication must run before requireApplication, which throws while nothing is set. It must
 * also run before the first requestQueue() call, which builds one shared Volley queue from that
 * application.
 */
package com.bratavan.firebase

import android.app.Application
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class AppContext {
    companion object {
        private var application: Application? = null
        fun setApplication(application: Application) { this.application = application }
        fun requireApplication(): Application = application!!

        private val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(requireApplication()) }
        fun requestQueue() = requestQueue
    }
}
