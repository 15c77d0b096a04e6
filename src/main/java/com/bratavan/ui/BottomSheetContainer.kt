/*
 * Hosts a fragment in a hideable bottom sheet added to a container view, and fades and shrinks a
 * separate content view as the sheet slides. present builds the instance and posts a main-thread
 * runnable that expands it. Construction inflates a wrapper, gives it a behavior that starts
 * hidden, adds it to the container, registers a fragment lifecycle callback, and commits a
 * transaction that puts the fragment into the wrapper. The behavior's callback feeds slide
 * progress to the content view and the listener. Reaching the hidden state undoes every step of
 * construction, so each instance is used once.
 */
package com.bratavan.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * The constructor is private, so instances come only from present, which also schedules the
 * expansion.
 */
class BottomSheetContainer private constructor(
    activity: AppCompatActivity,
    container: ViewGroup,
    content: View,
    fragment: Fragment
) {

    interface BottomSheetListener {
        fun onSheetSlide(sheet: BottomSheetContainer, factor: Float)

        fun onSheetHidden(sheet: BottomSheetContainer)
    }

    /**
     * Forces the wrapper's behavior back to hidden when the hosted fragment attaches.
     * BottomSheetBehavior.from needs the view's CoordinatorLayout params to carry a
     * BottomSheetBehavior, and it throws otherwise.
     */
    private class SheetAttachCallback(
        private val fragment: Fragment,
        private val view: View
    ) : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentAttached(fm: FragmentManager, target: Fragment, context: Context) {
            if (target === fragment) {
                val behavior = BottomSheetBehavior.from(view)
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN)
            }
        }
    }

    companion object {

        fun present(activity: AppCompatActivity, container: ViewGroup, content: View, fragment: Fragment): BottomSheetContainer {
            val sheet = BottomSheetContainer(activity, container, content, fragment)
            // Expansion is posted, not called directly, so it runs on the main thread after the
            // current message, once the wrapper is in the container and the add transaction is
            // queued.
            Handler(Looper.getMainLooper()).post(ShowSheetRunnable(sheet))
            return sheet
        }

        class ShowSheetRunnable(private val sheet: BottomSheetContainer) : Runnable {
            override fun run() {
                sheet.setExpanded(true)
            }
        }
    }

    /**
     * Declared above the init block, so it is initialized before init runs and uses it.
     */
    private val behavior = ExtBottomSheetBehavior<View>()

    init {
        // Inflated with attachToRoot false, because the wrapper is added later with params that
        // carry the behavior.
        val wrapper = LayoutInflater.from(activity).inflate(R.layout.sheet, container, false)
        val params = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val sheetAttachCallback = SheetAttachCallback(fragment, wrapper)
        // Keeps the peek height equal to the container's inner height. For example, a height of
        // 1000 with 24 top and 48 bottom padding gives a peek of 928.
        val peekHeightUpdater = View.OnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            behavior.setPeekHeight(v.height - (v.paddingTop + v.paddingBottom))
        }

        // The container may not be laid out yet, so this can be 0 until the layout listener
        // updates it.
        behavior.setPeekHeight(container.height - (container.paddingTop + container.paddingBottom))
        behavior.setHideable(true)
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN)
        behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // STATE_HIDDEN is the state set by setExpanded(false) and by the attach callback.
                // Reaching it removes the fragment, the callbacks and the wrapper, so the container
                // cannot be shown again afterwards.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    activity.supportFragmentManager.beginTransaction().remove(fragment).commit()
                    activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(sheetAttachCallback)
                    container.removeOnLayoutChangeListener(peekHeightUpdater)
                    container.removeView(wrapper)

                    listener?.onSheetHidden(this@BottomSheetContainer)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // The offset is taken as being in -1..1 and is shifted into 0..2, with NaN treated
                // as 0: the peek height is the sheet's full height, so the expanded sheet reports
                // 0 / 0. For example, an offset of 0 gives a factor of 1, an alpha of 0.5 and a
                // scale of 0.98.
                val factor = (if (java.lang.Float.isNaN(slideOffset)) 0f else slideOffset) + 1

                // With the factor in 0..2, alpha runs from 1 down to 0, and the scale below runs
                // from 1.0 down to 0.96.
                content.alpha = 1 - 0.5f * factor

                val scale = (1 - factor) * 0.02f + 0.98f
                content.scaleX = scale
                content.scaleY = scale

                listener?.onSheetSlide(this@BottomSheetContainer, factor)
            }
        })
        // The behavior is set on the params before addView, so the coordinator sees it from the
        // first layout.
        params.setBehavior(behavior)
        container.addView(wrapper, params)

        container.addOnLayoutChangeListener(peekHeightUpdater)

        // Registered before the add transaction is committed, so the fragment's attach event is
        // not missed. Passing false skips fragments nested inside the activity's fragments.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(sheetAttachCallback, false)

        // The target id must exist inside the inflated wrapper when the transaction runs.
        activity.supportFragmentManager.beginTransaction()
            .add(R.id.sheet_content, fragment)
            .commit()
    }

    fun setExpanded(expanded: Boolean) {
        // Hiding the sheet also tears it down.
        behavior.setState(if (expanded) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_HIDDEN)
    }

    /**
     * Only events after assignment reach the listener. Slide events begin with the posted
     * expansion, after present returns.
     */
    var listener: BottomSheetListener? = null
}
