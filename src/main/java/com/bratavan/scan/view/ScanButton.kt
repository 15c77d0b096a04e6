/*
 * Button whose look tracks the scan state: setInProgress sets the activated state and half
 * opacity, and setBlinking replaces any running blink.
 */
package com.bratavan.scan.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button

/**
 * Scan button: dimmed while a scan runs, blinking a few times when a scan can be made.
 */
class ScanButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {
    private var blink: ObjectAnimator? = null

    fun setInProgress(inProgress: Boolean) {
        // Activated lets state-based drawables react as well.
        isActivated = inProgress
        alpha = if (inProgress) 0.5f else 1f
    }

    fun setBlinking(blinking: Boolean) {
        blink?.cancel()
        blink = null
        if (blinking) {
            // One cycle fades to 0.4 and back in 800ms; repeatCount 3 gives four cycles, 3.2
            // seconds in all.
            blink = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0.4f, 1f).apply {
                duration = 800
                repeatCount = 3
                repeatMode = ValueAnimator.RESTART
                start()
            }
        }
    }
}
