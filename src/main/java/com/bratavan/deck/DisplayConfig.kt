/*
 * Gson-mapped switches and two numbers for the delta display. Fields absent from the JSON keep the
 * defaults below, and only deltaNumberEnabled can be changed afterwards.
 */
package com.bratavan.deck

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal class DisplayConfig {
    @Expose @SerializedName("DeltaNumberEnabled")
    var deltaNumberEnabled = false

    @Expose @SerializedName("DeltaIndicatorEnabled")
    val deltaIndicatorEnabled = true

    @Expose @SerializedName("DeltaIndicatorGreen")
    val deltaIndicatorGreen = 2.5

    @Expose @SerializedName("DeltaIndicatorOrange")
    val deltaIndicatorOrange = 5.0
}
