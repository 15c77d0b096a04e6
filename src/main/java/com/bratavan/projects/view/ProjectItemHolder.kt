/*
 * Wraps a DeckItemView in a Row with a checkbox drawn beneath it, built only through create.
 * setExpanded shifts the content's left margin right by 48dp to uncover the checkbox and fades the
 * checkbox in, and at the same time makes the Row take every touch. setChecked only changes the
 * checkbox's own state.
 */
package com.bratavan.projects.view

import android.animation.ValueAnimator
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import com.bratavan.deck.DeckItemView

/**
 * A colour row: the DeckItemView moves aside for a checkbox in selection mode, where a tap on the
 * row reaches the container instead of the colour.
 */
class ProjectItemHolder private constructor(val container: Row, val content: DeckItemView, private val checkBox: CheckBox) :
        RecyclerView.ViewHolder(container) {

    class Row(context: Context) : FrameLayout(context) {
        var expanded = false

        /**
         * Returning true for every event while expanded keeps all gestures, not only taps, away
         * from the content.
         */
        override fun onInterceptTouchEvent(event: MotionEvent): Boolean = expanded
    }

    /**
     * Read once at construction, this is the resting margin both states add to; params that are
     * not margin params count as 0.
     */
    private val margin = (content.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
    /**
     * 48dp in pixels, for example 96 at density 2.
     */
    private val checkWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, content.resources.displayMetrics).toInt()

    fun setChecked(checked: Boolean, animated: Boolean) {
        checkBox.isChecked = checked
        if (!animated) checkBox.jumpDrawablesToCurrentState()
    }

    fun setExpanded(expanded: Boolean, animated: Boolean) {
        container.expanded = expanded
        // Unlike the margin read at construction, this cast has no fallback, so the content must
        // have margin params by now.
        val params = content.layoutParams as ViewGroup.MarginLayoutParams
        val target = margin + if (expanded) checkWidth else 0
        if (animated) {
            ValueAnimator.ofInt(params.leftMargin, target).apply {
                duration = 200
                addUpdateListener {
                    params.leftMargin = it.animatedValue as Int
                    content.requestLayout()
                }
            }.start()
        } else {
            params.leftMargin = target
            content.requestLayout()
        }
        checkBox.animate().alpha(if (expanded) 1f else 0f).setDuration(if (animated) 200 else 0).start()
    }

    companion object {
        fun create(content: DeckItemView): ProjectItemHolder {
            val row = Row(content.context)
            row.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            val checkBox = CheckBox(content.context)
            // Not clickable, so taps pass on and the state only changes through setChecked.
            checkBox.isClickable = false
            checkBox.alpha = 0f
            row.addView(checkBox, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL))
            row.addView(content)
            return ProjectItemHolder(row, content, checkBox)
        }
    }
}
