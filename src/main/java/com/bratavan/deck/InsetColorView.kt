/*
 * Displays a ColorMatch as a horizontal row: the background takes the match's preferred color, a
 * label fills the width with the match's spannable text, and a 40dp swatch at the end shows the
 * primary observation's color. Setting match refreshes all three, while null gives a white
 * background, no text and a hidden swatch.
 */
package com.bratavan.deck

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.bratavan.deck.color.ColorMatch
import com.bratavan.colorimetry.Observation
import com.bratavan.ui.UIConfiguration

class InsetColorView
        @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    private val label = TextView(context)
    private val swatch = View(context)

    init {
        orientation = HORIZONTAL

        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics).toInt()
        // Weight 1 lets the label take all the width the fixed-width swatch leaves, with 10dp
        // margins on every side.
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            setMargins(margin, margin, margin, margin)
        }

        label.textDirection = View.TEXT_DIRECTION_LOCALE
        label.typeface = UIConfiguration.instance.regularTypeface
        addView(label, layoutParams)

        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, resources.displayMetrics).toInt()

        // The swatch stays hidden until a match with a primaryColor is set.
        swatch.visibility = View.GONE
        addView(swatch, LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT))
    }

    var match: ColorMatch? = null
        set(value) {
            field = value

            // Each step uses safe calls, so a null match or a missing preferred color falls back
            // to white.
            setBackgroundColor(value?.preferredColor?.toRgb()?.toColorInt() ?: Color.WHITE)
            label.text = value?.buildSpannable(context, value.preferredColor)

            val color: Observation? = value?.primaryColor

            if (color == null) {
                swatch.visibility = View.GONE
            } else {
                swatch.visibility = View.VISIBLE
                swatch.setBackgroundColor(color.lab.toRgb().toColorInt())
            }
        }
}
