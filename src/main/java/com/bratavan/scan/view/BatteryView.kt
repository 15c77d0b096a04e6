/*
 * Draws a battery icon whose filled bar tracks the charge level. The outline and the fill are both
 * defined in a 5 by 17 unit space and scaled uniformly on each draw. The fill rises from the
 * bottom in proportion to charged, clamped to 0..1, and turns red at or below 15%. Setting charged
 * or color only stores the value and invalidates, so all drawing work happens in onDraw.
 */
package com.bratavan.scan.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.bratavan.ui.UIConfiguration
import kotlin.math.max
import kotlin.math.min

class BatteryView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val outline = Path()
    private val paint = Paint()

    /**
     * Expected in 0..1; out-of-range values are stored as given and clamped only when drawing.
     */
    var charged = 0f
        set(value) {
            field = value
            invalidate()
        }
    var color = Color.parseColor(UIConfiguration.instance.tintColor)
        set(value) {
            field = value
            paint.color = value
            invalidate()
        }

    private val lowThreshold = 0.15f

    init {
        // Unit-space outline: a small terminal cap on top and the body from y 2.25 to 16.75.
        outline.addRect(
                RectF(1.5f, 0.75f, 3.5f, 2.25f),
                Path.Direction.CW
        )
        outline.addRect(
                RectF(0.25f, 2.25f, 4.75f, 16.75f),
                Path.Direction.CW
        )
        paint.color = color
        paint.strokeWidth =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 0.5f,
                        resources.displayMetrics
                )
        paint.style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Works on a copy so the stored unit path is never scaled more than once across repeated
        // draws.
        val outline = Path(outline)
        // Keeps the 5:17 aspect, anchored top-left; e.g. a 50x100 view gives min(10, 5.88) = 5.88,
        // so the icon is about 29 px wide and 100 px tall.
        val scale =
                min(width / 5.0f, height / 17.0f)
        val scaleM = Matrix()
        scaleM.postScale(scale, scale)
        outline.transform(scaleM)
        canvas?.drawPath(outline, paint)

        val batteryPaint = Paint()
        batteryPaint.style = Paint.Style.FILL
        val realCharged = max(0.0f, min(1.0f, charged))
        // At or below 0.15 the fill is red whatever color is set.
        if (realCharged <= lowThreshold) batteryPaint.color = Color.RED else
            batteryPaint.color = color

        // The fill band spans y 3..16; e.g. charged 0.5 gives top 9.5 and bottom 16, and charged 0
        // gives top = bottom = 16, an empty rect.
        val top = 3.0f + 13.0f * (1.0f - realCharged)
        val bottom = top + 13.0f * (realCharged)
        val batteryOutline = Path()
        batteryOutline.addRect(RectF(1.25f, top, 4.0f, bottom), Path.Direction.CW)
        batteryOutline.transform(scaleM)
        canvas?.drawPath(batteryOutline, batteryPaint)
    }
}
