package com.bratavan.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.TimeInterpolator
import android.view.View

/**
 * Moves `to` from the place and size `from` has on screen back into its own place, as a shared
 * element transition from one view to the other.
 */
fun createTransition(from: View, to: View, interpolator: TimeInterpolator): Animator {
    val fromLocation = IntArray(2)
    val toLocation = IntArray(2)
    from.getLocationOnScreen(fromLocation)
    to.getLocationOnScreen(toLocation)
    // With a top-left pivot, scaling keeps the corner at the translated point; the default centre
    // pivot would shift it.
    to.pivotX = 0f
    to.pivotY = 0f
    // Locations are read now, so both views must be laid out. E.g. from at x=20 with width 100, to
    // at x=120 with width 200: start at translationX -100, scaleX 0.5. A zero-size target starts
    // at scale 1, which avoids dividing by zero.
    return ObjectAnimator.ofPropertyValuesHolder(
        to,
        PropertyValuesHolder.ofFloat(View.TRANSLATION_X, (fromLocation[0] - toLocation[0]).toFloat(), 0f),
        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, (fromLocation[1] - toLocation[1]).toFloat(), 0f),
        PropertyValuesHolder.ofFloat(View.SCALE_X, if (to.width > 0) from.width.toFloat() / to.width else 1f, 1f),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, if (to.height > 0) from.height.toFloat() / to.height else 1f, 1f)
    ).apply { this.interpolator = interpolator }
}
