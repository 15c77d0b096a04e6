/*
 * Shows text as a see-through cut-out in a rounded rectangle filled with color. The finished image
 * is drawn into an offscreen bitmap whenever the size, text or color changes, and onDraw only
 * copies that bitmap. Changing the text re-measures the glyph bounds and requests layout, since
 * the measured size is the text box plus 4 dp padding. A size change from that layout then
 * rebuilds the bitmap.
 */
package com.bratavan.scan.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import kotlin.math.min

class DeviceLabel(context: Context?, attrs: AttributeSet?) : View(
        context, attrs) {
    /**
     * Null while the view has a zero width or height; otherwise replaced on every redraw.
     */
    private var buffer: Bitmap? = null
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundPaint = Paint()
    private val cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f,
            resources.displayMetrics)

    var text: String = ""
        set(value) {
            // Skipping equal values avoids a needless re-layout and bitmap reallocation.
            if (field == value)
                return
            field = value
            updateTextBounds()
            redrawBuffer()
        }
    var color: Int = Color.BLACK
        set(value) {
            if (field == value)
                return
            field = value
            backgroundPaint.color = value
            redrawBuffer()
        }

    private val textBounds = Rect()
    init {
        backgroundPaint.color = Color.BLACK
        backgroundPaint.style = Paint.Style.FILL

        textPaint.color = Color.BLACK
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f,
                resources.displayMetrics)
        // SRC_OUT makes glyph pixels clear the background already in the bitmap instead of
        // painting over it, so the text shows whatever lies behind the view.
        textPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)

        val horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f,
                resources.displayMetrics).toInt()
        val verticalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f,
                resources.displayMetrics).toInt()
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

        updateTextBounds()
    }

    private fun updateTextBounds() {
        textBounds.set(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE)
        // Fills textBounds with the ink box of the glyphs; only its width and height are used
        // later.
        textPaint.getTextBounds(text, 0, text.length, textBounds)
        // onMeasure derives the size from textBounds, so a new text must trigger a fresh layout
        // pass.
        requestLayout()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        redrawBuffer()
    }

    override fun onDraw(canvas: Canvas?) {
        // The buffer already holds the finished image, so drawing is a plain copy.
        canvas?.drawBitmap(buffer, 0.0f, 0.0f, null)
    }

    private fun redrawBuffer() {
        val width = width
        val height = height
        // The old bitmap is released before every rebuild, so a zero-size view ends with no buffer
        // at all.
        buffer?.recycle()
        buffer = null

        if (width == 0 || height == 0)
            return

        buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(buffer)
        canvas.drawRoundRect(0.0f, 0.0f, width.toFloat(), height.toFloat(),
                cornerRadius, cornerRadius, backgroundPaint)

        // Centers the ink box; e.g. width 100 and text width 40 give x 30, and height 30 and text
        // height 12 give a top of 9, with the baseline passed at 21.
        val textX = (width / 2.0f) - (textBounds.width() / 2.0f)
        val textY = (height / 2.0f) - (textBounds.height() / 2.0f)
        canvas.drawText(text, textX, textY + textBounds.height(), textPaint)
        // Required so onDraw shows the new bitmap.
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // E.g. a 40x12 px text box with 8 px padding per side measures 56x28 before the parent
        // constraints are applied.
        val width = textBounds.width() + paddingLeft + paddingRight
        val height = textBounds.height() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec))
    }

    companion object {
        /**
         * EXACTLY takes the parent's size, AT_MOST caps the desired size at it, and UNSPECIFIED
         * keeps the desired size.
         */
        private fun resolveSize(desired: Int, measureSpec: Int): Int {
            val mode = MeasureSpec.getMode(measureSpec)
            val size = MeasureSpec.getSize(measureSpec)
            return when (mode) {
                MeasureSpec.EXACTLY -> size
                MeasureSpec.AT_MOST -> min(desired, size)
                else -> desired
            }
        }
    }
}
