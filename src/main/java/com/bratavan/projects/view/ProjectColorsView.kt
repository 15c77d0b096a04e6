/*
 * Shows a project's colours as child views of equal weight, rebuilt from scratch by either setter;
 * with no colours it shows the single empty colour, and with neither it shows nothing.
 */
package com.bratavan.projects.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.bratavan.colorimetry.LabColor

/**
 * The project's colours as a row of equal swatches; a project without colours shows its empty
 * colour.
 */
class ProjectColorsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var colors: List<LabColor> = emptyList()
    private var emptyColor: LabColor? = null

    fun setColors(colors: List<LabColor>) {
        this.colors = colors
        refresh()
    }

    fun setEmptyColor(color: LabColor) {
        this.emptyColor = color
        refresh()
    }

    private fun refresh() {
        removeAllViews()
        for (color in if (colors.isEmpty()) listOfNotNull(emptyColor) else colors) {
            val swatch = View(context)
            swatch.setBackgroundColor(color.toRgb().toColorInt())
            // Zero width with weight 1 splits the width evenly, so three colours get a third each.
            addView(swatch, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
    }
}
