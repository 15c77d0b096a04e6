/*
 * Holds a Gson-serializable analytics record whose bundle field is filled from the running
 * application's package name when the event is built.
 */
package com.bratavan.firebase

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AnalyticsEvent(user: String, type: String) {
    @Expose
    @SerializedName("bundle")
    private val bundle = AppContext.requireApplication().applicationContext.packageName
    @Expose
    @SerializedName("user")
    private val user = user
    @Expose
    @SerializedName("type")
    private val type = type
}
