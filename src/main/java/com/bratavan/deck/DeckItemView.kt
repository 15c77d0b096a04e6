/*
 * Draws one ColorMatch as a card: an upper area filled with the match's secondary color, an
 * optional strip on the end side in its primary color, and a two-line title beneath. The
 * constructor builds the view tree once, and setMatch only recolors and retitles it, so a recycled
 * view can be rebound any number of times. A ripple child added last lies over everything and
 * draws the touch feedback.
 */
package com.bratavan.deck

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.bratavan.deck.color.ColorMatch
import com.bratavan.ui.UIConfiguration

class DeckItemView(context: Context): FrameLayout(context, null, 0) {
    private var match: ColorMatch? = null

    // Views
    private val titleView: TextView = TextView(context)
    private val container: FrameLayout = FrameLayout(context)
    private val colorView: View = View(context)

    init {
        val linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.VERTICAL
        this.addView(linearLayout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        this.background = context.getDrawable(R.drawable.color_view_background)
        this.elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, context.resources.displayMetrics)
        // A height of 0 with weight 1 gives the color area whatever height the title leaves.
        linearLayout.addView(container, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f))

        // Setup colored view
        val rightWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, context.resources.displayMetrics).toInt()

        // Stays hidden until setMatch receives a match that has a primary color.
        colorView.visibility = View.GONE
        // A 40 dp wide strip pinned to the end edge of the color area.
        container.addView(colorView, FrameLayout.LayoutParams(rightWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END))

        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, context.resources.displayMetrics).toInt()
        titleView.setPadding(margin, margin, margin, margin)
        titleView.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
        titleView.minLines = 2
        // Equal min and max line counts keep the title's height fixed, so the color area has the
        // same size on every card.
        titleView.maxLines = 2
        titleView.typeface = UIConfiguration.instance.regularTypeface

        linearLayout.addView(titleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // Add ripple
        val ripple = View(context)
        ripple.background = context.getDrawable(R.drawable.color_view_ripple)
        // Added after the content, so it is drawn on top and receives the ripple drawable's touch
        // states.
        this.addView(ripple, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    fun setMatch(match: ColorMatch?) {
        this.match = match

        val cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, resources.displayMetrics)

        // The radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top corners are rounded; 8 dp at density 3.0 gives 24 px.
        val background = ShapeDrawable(RoundRectShape(floatArrayOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0.0f, 0.0f, 0.0f, 0.0f), null, null))
        background.paint.style = Paint.Style.FILL
        // A null match or a missing secondary color falls back to black.
        background.paint.color = match?.secondaryColor?.lab?.toRgb()?.toColorInt() ?: Color.BLACK

        container.background = background

        // Check for primary color
        val primaryColor = match?.primaryColor

        if (primaryColor == null) {
            colorView.visibility = View.GONE
        } else {
            colorView.visibility = View.VISIBLE

            // Only the top-right pair is rounded, matching the container corner the strip touches.
            val foreground = ShapeDrawable(RoundRectShape(floatArrayOf(0.0f, 0.0f, cornerRadius, cornerRadius, 0.0f, 0.0f, 0.0f, 0.0f), null, null))
            foreground.paint.style = Paint.Style.FILL
            foreground.paint.color = primaryColor.lab.toRgb().toColorInt()

            colorView.background = foreground
        }

        // A null match sets null text, which clears the title.
        titleView.text = match?.buildSpannable(context, null)
    }
}
