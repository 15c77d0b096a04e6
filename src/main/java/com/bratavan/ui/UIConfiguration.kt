/*
 * Holds UI styling fetched once through ServiceLocator under the key "UI": a tint color string, a
 * pale variant recomputed from it on each read, and two typefaces loaded from the app's assets
 * when the instance is built.
 */
package com.bratavan.ui

import android.graphics.Color
import android.graphics.Typeface
import com.bratavan.firebase.AppContext
import com.bratavan.firebase.ServiceLocator
import com.google.gson.annotations.SerializedName

class UIConfiguration {

    companion object {
        val instance: UIConfiguration by lazy { ServiceLocator.get("UI", UIConfiguration::class.java) }
    }

    val lightTintColor: Int get() {
        val hsv = FloatArray(3)
        Color.colorToHSV(Color.parseColor(tintColor), hsv)
        // Keeps the tint's hue but forces near-zero saturation and high brightness, so the default
        // #0000FF becomes a very pale blue.
        hsv[1] = 0.015F
        hsv[2] = 0.97F
        return Color.HSVToColor(hsv)
    }
    @SerializedName("TintColor")
    val tintColor: String = "#0000FF"
    val regularTypeface: Typeface = Typeface.createFromAsset(AppContext.requireApplication().assets, "fonts/Default-Regular.ttf")
    internal val boldTypeface: Typeface = Typeface.createFromAsset(AppContext.requireApplication().assets, "fonts/Default-Bold.ttf")
}
