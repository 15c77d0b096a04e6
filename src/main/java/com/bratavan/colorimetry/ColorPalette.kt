package com.bratavan.colorimetry

import android.graphics.Color
import kotlin.math.roundToInt

/**
 * An sRGB colour (gamma-encoded channels, 0..1, not clamped), as LabColor.toRgb gives it; the
 * companion is the app's palette of named colours.
 */
class ColorPalette(val red: Double, val green: Double, val blue: Double) {
    /**
     * An opaque colour int, with each channel clamped to 0..255.
     */
    fun toColorInt(): Int = Color.rgb(channel(red), channel(green), channel(blue))

    private fun channel(value: Double) = (value.coerceIn(0.0, 1.0) * 255).roundToInt()

    class Swatch(val lab: LabColor)
    class Shades(val shade050: LabColor)

    companion object Palette {
        // #F8FAFC
        val slate = Shades(LabColor(98.16, -0.42, -1.21, Illuminant.D50))
        fun white() = Swatch(LabColor(100.0, 0.0, 0.0, Illuminant.D50))
        fun defaultColor() = slate.shade050
        fun getInstance() = this
    }
}
