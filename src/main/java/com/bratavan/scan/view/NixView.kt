/*
 * Draws a stroked outline within the view's bounds, recoloured and redrawn whenever tintColor or
 * appearance is set.
 */
package com.bratavan.scan.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue
import android.view.View

/**
 * Outline of the measuring device: a full border, or an open arc while connecting.
 */
class NixView(context: Context) : View(context) {
    enum class Appearance { BORDERED, SPINNING }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, resources.displayMetrics)
    }

    var tintColor: Int = 0
        set(value) {
            field = value
            paint.color = value
            invalidate()
        }

    var appearance = Appearance.BORDERED
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Insetting by the full stroke width keeps the stroke inside the view: with a 3px stroke,
        // a 100px view draws within 3 to 97.
        val inset = paint.strokeWidth
        val bounds = RectF(inset, inset, width - inset, height - inset)
        if (appearance == Appearance.SPINNING) {
            // Starts at the 3 o'clock position and sweeps 270° clockwise, leaving a quarter gap;
            // nothing here turns it.
            canvas.drawArc(bounds, 0f, 270f, false, paint)
        } else {
            canvas.drawOval(bounds, paint)
        }
    }
}
