/*
 * Scan settings that ServiceLocator fills in under the key "Scan"; only the @Expose fields are
 * mapped, each from the JSON name given.
 */
package com.bratavan.scan

import com.bratavan.deck.DisplayConfig
import com.bratavan.firebase.ServiceLocator
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal class ScanConfiguration {
    @Expose @SerializedName("DemoDeviceEnabled")
    val demoDeviceEnabled = false

    // Label format of the scan matches; null uses the deck's default.
    @Expose @SerializedName("DisplayConfig")
    val labelFormat: DisplayConfig? = null

    companion object {
        /**
         * The lookup runs once, on the first getInstance call.
         */
        private val lazyInstance by lazy { ServiceLocator.get("Scan", ScanConfiguration::class.java) }
        fun getInstance(): ScanConfiguration = lazyInstance
    }
}
