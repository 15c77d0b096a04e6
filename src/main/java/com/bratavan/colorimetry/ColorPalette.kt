package com.bratavan.colorimetry

import android.graphics.Color
import kotlin.math.roundToInt

/** An sRGB colour as LabColor.toRgb gives it; the companion holds the app's named colours. */
class ColorPalette(val red: Double, val green: Double, val blue: Double) {
    fun toColorInt(): Int = Color.rgb(channel(red), channel(green), channel(blue))

    /**
     * Out-of-range channels are clamped first: 1.2 gives 255, -0.1 gives 0, and 0.5 rounds 127.5
     * up to 128.
     */
    private fun channel(value: Double) = (value.coerceIn(0.0, 1.0) * 255).roundToInt()

    class Swatch(val lab: LabColor)
    class Shades(val shade050: LabColor)

    companion object {
        // #F8FAFC
        val slate = Shades(LabColor(98.16, -0.42, -1.21, Illuminant.D50))
        fun white() = Swatch(LabColor(100.0, 0.0, 0.0, Illuminant.D50))
        fun defaultColor() = slate.shade050
    }
}
