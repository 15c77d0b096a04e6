package com.bratavan.firebase

import android.app.Application
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class AppContext {
    companion object {
        var application: Application? = null
        /**
         * Throws if application was not set before first access.
         */
        val requireApplication: Application
            get() = application!!

        /**
         * Created on first use, so application must be set by then.
         */
        val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(requireApplication) }
    }
}
