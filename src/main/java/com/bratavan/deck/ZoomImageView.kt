/*
 * Displays a drawable that can be pinched, dragged and double-tapped, with rubber-band resistance
 * past the allowed scale and edges and a spring snap-back on release. Touches feed a
 * GestureDetector and a ScaleGestureDetector, which edit the working `matrix`. settleBounds damps
 * any excess and writes the result to imageMatrix. On release, clampScale computes the legal
 * matrix and animateToMatrix blends toward it as the rebound spring runs from 0 to 1. fitToView
 * recomputes the scale limits on each size change and new drawable, and `overflowing` decides
 * whether the parent may intercept single-finger drags.
 */
package com.bratavan.deck

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.Size
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import com.facebook.rebound.SimpleSpringListener
import com.facebook.rebound.Spring
import com.facebook.rebound.SpringConfig
import com.facebook.rebound.SpringSystem
import kotlin.math.abs

class ZoomImageView(context: Context) : ImageView(context, null, 0) {
    private var lastSize: Size? = null

    /**
     * 250dp in pixels. When zoomed in, horizontal overflow beyond this lets the parent take over
     * the drag.
     */
    private val maxOverscroll : Float
    private var overflowing = false

    private var minScale = .5f
    private var maxScale = 2.5f

    private val springSystem = SpringSystem.create()
    private val snapSpring : Spring = springSystem.createSpring()
    private var scaleCallback : ((Float) -> Boolean)? = null

    /**
     * Working transform that gestures change. imageMatrix holds the damped version that is drawn,
     * and spring animations write both.
     */
    private var matrix = Matrix()
    /**
     * Point about which clamping and damping scale: the last pinch focus, the double-tap point, or
     * the view centre after fitToView.
     */
    private var pivot = PointF(0f, 0f)

    private val scaleDetector : ScaleGestureDetector
    private val gestureDetector : GestureDetector

    var zoomEnabled : Boolean = true

    /**
     * Drawable bounds mapped through the displayed matrix, which gives where the image currently
     * sits in view coordinates.
     */
    val contentRect : RectF
        get() {
            val size = drawable.bounds

            return RectF(size).apply {
                imageMatrix.mapRect(this)
            }
        }

    init {
        maxOverscroll = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250f, context.resources.displayMetrics)

        scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                // Stops any snap animation so it cannot overwrite the matrix the pinch is
                // changing.
                snapSpring.setAtRest()

                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                pivot = PointF(detector.focusX, detector.focusY)

                val scale = detector.scaleFactor
                // Scales the working matrix without limits. Only the displayed copy is damped in
                // settleBounds, so pinching back retraces the same path.
                matrix.postScale(scale, scale, detector.focusX, detector.focusY)

                settleBounds()

                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {

            }
        })
        scaleDetector.isQuickScaleEnabled = false

        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event is what lets later move and up events reach this view.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
                val values = FloatArray(9)
                matrix.getValues(values)

                // When not pinching and the image is at or below fit scale, the drag is not
                // consumed. It only marks the view as overflowing, so the parent may intercept.
                if(!scaleDetector.isInProgress && values[Matrix.MSCALE_X] <= minScale) {
                    overflowing = true
                    return false
                }

                snapSpring.setAtRest()
                matrix.postTranslate(-distanceX, -distanceY)
                settleBounds()

                return false
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                pivot = PointF(e.x, e.y)

                val values = FloatArray(9)
                matrix.getValues(values)

                // Toggles between the two limits. Example: at minScale 0.4, the target is 2.5 and
                // the factor 6.25, applied about the tap point; any larger scale returns to 0.4.
                val scale = if (values[Matrix.MSCALE_X] > minScale) minScale else maxScale
                val scaleFactor = scale / values[Matrix.MSCALE_X]

                val temp = Matrix(matrix)
                temp.postScale(scaleFactor, scaleFactor, e.x, e.y)

                animateToMatrix(clampScale(temp))

                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                performClick()

                return true
            }
        })

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            scaleDetector.isStylusScaleEnabled = true
        }

        snapSpring.setSpringConfig(SpringConfig.defaultConfig)
        snapSpring.addListener(object : SimpleSpringListener() {
            override fun onSpringAtRest(spring: Spring) {
                scaleCallback = null
            }

            override fun onSpringUpdate(spring: Spring) {
                scaleCallback?.invoke(spring.currentValue.toFloat())
            }
        })

        // Needed so the view draws imageMatrix as set rather than a scale type it computes itself.
        scaleType = ScaleType.MATRIX
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        val currentSize = Size(width, height)

        // Refits only when the dimensions change, so ordinary relayouts keep the user's zoom.
        if(currentSize != lastSize) {
            lastSize = currentSize

            fitToView()
        }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)

        fitToView()
    }

    fun fitToView() {
        // Stops any running snap so it does not overwrite the new fit.
        snapSpring.setAtRest()
        pivot = PointF(width * .5f, height * .5f)

        // Without an image there is nothing to fit.
        val contentBounds = drawable?.bounds ?: return
        // Example: a 1080x1920 view with a 2000x1000 image gives min(0.54, 1.92) = 0.54, the
        // largest scale showing the whole image. maxScale stays at least minScale for small
        // images.
        minScale = Math.min(width / contentBounds.width().toFloat(), height / contentBounds.height().toFloat())
        maxScale = Math.max(2.5f, minScale)

        val newMatrix = Matrix()
        newMatrix.setScale(minScale, minScale, contentBounds.width() * .5f, contentBounds.height() * .5f)

        matrix = clampScale(newMatrix)
        settleBounds()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if(!zoomEnabled) {
            return false
        }

        // handled is true from onDown onward, so the view keeps receiving the gesture. The scale
        // detector's result is not used.
        var handled = gestureDetector.onTouchEvent(event)
        scaleDetector.onTouchEvent(event)

        // Snaps back only when no animation is running and a single remaining finger lifts or the
        // gesture is cancelled.
        if(snapSpring.isAtRest && event.pointerCount == 1) {
            when (event.action) {
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> {
                    animateToMatrix(clampScale(imageMatrix))

                    overflowing = false
                }
            }
        }

        // The parent may intercept only while the view is overflowing and one finger is down.
        // Otherwise this view keeps the touches.
        parent?.requestDisallowInterceptTouchEvent(!overflowing || event.pointerCount != 1)

        return handled
    }

    private fun settleBounds() {
        val newMatrix = Matrix(matrix)

        val values = FloatArray(9)
        matrix.getValues(values)

        val scale = values[Matrix.MSCALE_X]

        if(scale < minScale) {
            val delta = minScale - scale
            // The excess d maps to (1 - 1/(d*0.55/0.8 + 1))*0.8, which grows with d but never
            // reaches 0.8. Example: minScale 1 and scale 0.5 give d 0.5, overscroll ≈0.205, and a
            // shown scale of ≈0.795.
            val overscroll = (1 - 1 / (delta * 0.55f / 0.8f + 1f)) * 0.8f
            val scaleFactor = (minScale - overscroll) / scale
            newMatrix.postScale(scaleFactor, scaleFactor, pivot.x, pivot.y)
        } else if(scale > maxScale) {
            val delta = scale - maxScale
            val overscroll = (1 - 1 / (delta * 0.55f / 0.8f + 1f)) * 0.8f
            val scaleFactor = (maxScale + overscroll) / scale
            newMatrix.postScale(scaleFactor, scaleFactor, pivot.x, pivot.y)
        }

        // move horizontally
        var overflow = getOverflowOffset(newMatrix)

        if(overflow.x < 0f) {
            val offset = -overflow.x

            // Same curve with the view width as its limit. Example: width 1000 and a 500 px excess
            // leave ≈216 px of it visible.
            val overscroll = (1 - 1 / (offset * 0.55f / width + 1f)) * width
            newMatrix.postTranslate(overscroll - offset, 0f)
        } else if(overflow.x > 0f) {
            val offset = overflow.x

            val overscroll = (1 - 1 / (offset * 0.55f / width + 1f)) * width
            newMatrix.postTranslate(offset - overscroll, 0f)
        }

        if(overflow.y < 0f) {
            val offset = -overflow.y

            val overscroll = (1 - 1 / (offset * 0.55f / height + 1f)) * height
            newMatrix.postTranslate(0f, overscroll - offset)
        } else if(overflow.y > 0f) {
            val offset = overflow.y

            val overscroll = (1 - 1 / (offset * 0.55f / height + 1f)) * height
            newMatrix.postTranslate(0f, offset - overscroll)
        }

        // Measured before translation damping. At or below fit scale, any horizontal excess
        // counts; when zoomed in, only excess beyond maxOverscroll counts.
        overflowing = if(scale <= minScale) {
            abs(overflow.x) > 0
        } else {
            abs(overflow.x) > maxOverscroll
        }

        // Only the displayed matrix is damped, while `matrix` keeps the raw gesture result.
        imageMatrix = newMatrix
    }

    private fun getOverflowOffset(matrix: Matrix): PointF {
        val bounds = drawable.bounds
        val imageRect = RectF(bounds)
        matrix.mapRect(imageRect)

        // Centres an image smaller than the view and keeps a larger one covering the view.

        val borderWidth = width.toFloat()
        val borderHeight = height.toFloat()

        val borderRect = RectF(0f, 0f, borderWidth, borderHeight)

        val horizontalDifference = Math.max(0f, imageRect.width() - borderRect.width())
        val verticalDifference = Math.max(0f, imageRect.height() - borderRect.height())

        // Range of allowed image centres: just the view centre on an axis where the image fits,
        // otherwise half the excess on each side. Example: view 1000 wide and image 1600 give
        // centres 200..800.
        var minimumAllowed = RectF(borderRect.centerX() - horizontalDifference * .5f, borderRect.centerY() - verticalDifference * .5f, borderRect.centerX() + horizontalDifference * .5f, borderRect.centerY() + verticalDifference * .5f)

        val offset = PointF(
                Math.min(minimumAllowed.right, Math.max(minimumAllowed.left, imageRect.centerX())),
                Math.min(minimumAllowed.bottom, Math.max(minimumAllowed.top, imageRect.centerY()))
        )

        // The result is the allowed centre minus the current centre. Zero means in bounds, and a
        // negative x means the image must move left.
        return PointF(offset.x - imageRect.centerX(), offset.y - imageRect.centerY())
    }

    private fun clampScale(matrix: Matrix): Matrix {
        val values = FloatArray(9)
        matrix.getValues(values)

        val scale = values[Matrix.MSCALE_X]

        // Example: with limits 0.54..2.5, a scale of 3.1 becomes 2.5, so the factor is ≈0.806
        // about the pivot.
        val clampedScale = Math.min(maxScale, Math.max(minScale, scale))

        val newMatrix = Matrix(matrix)

        val f = clampedScale / scale
        newMatrix.postScale(f, f, pivot.x, pivot.y)

        val offsets = getOverflowOffset(newMatrix)
        // After scaling, this moves the image into the allowed range so no edge gap or off-centre
        // small image remains.
        newMatrix.postTranslate(offsets.x, offsets.y)

        return newMatrix
    }

    private fun animateToMatrix(matrix: Matrix) {
        val startMatrix = FloatArray(9)
        // Starts from the displayed, damped matrix, so the animation begins where the user sees
        // the image.
        imageMatrix.getValues(startMatrix)

        val endMatrix = FloatArray(9)
        matrix.getValues(endMatrix)

        snapSpring.setAtRest()
        // The spring is reset to 0 and then sent to 1. Each update blends the nine values element
        // by element and writes the result to both matrices. At rest, the callback is cleared so
        // later spring activity has no effect.
        snapSpring.setCurrentValue(0.0)

        scaleCallback = { value ->
            val interpolatedMatrix = FloatArray(9)

            for (i in 0..8) {
                interpolatedMatrix[i] = endMatrix[i] * value + (1 - value) * startMatrix[i]
            }

            val blendedMatrix = Matrix()
            blendedMatrix.setValues(interpolatedMatrix)

            imageMatrix = blendedMatrix
            this.matrix = blendedMatrix

            true
        }

        snapSpring.setEndValue(1.0)
    }
}
