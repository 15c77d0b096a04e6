package com.bratavan.ui

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.view.MotionEvent

/** A coordinator layout whose children get no touches while user interaction is disabled. */
class InteractionLockLayout(context: Context) : CoordinatorLayout(context) {

    var isUserInteractionEnabled = true

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returns false while locked, so the event counts as unhandled and no child sees it.
        return isUserInteractionEnabled && super.dispatchTouchEvent(ev)
    }
}
