/*
 * Robolectric test of BottomSheetContainer.present in a CoordinatorLayout that holds content and
 * an InteractionLockLayout: the fragment is expected inside a wrapper child carrying an expanded
 * BottomSheetBehavior, with the content dimmed; setExpanded(false) is then expected to report the
 * hide, remove the fragment and empty the container.
 */
package com.bratavan.ui

import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BottomSheetContainerTest {

    @Test
    fun presentsExpandsAndTearsDownOnHide() {
        val activity = hostActivity()
        val root = CoordinatorLayout(activity)
        val content = View(activity)
        val container = InteractionLockLayout(activity)
        root.addView(content)
        root.addView(container)
        activity.setContentView(root)
        idle()

        val fragment = page("Sheet")
        val slides = ArrayList<Float>()
        var hidden: BottomSheetContainer? = null
        val sheet = BottomSheetContainer.present(activity, container, content, fragment)
        sheet.listener = object : BottomSheetContainer.BottomSheetListener {
            override fun onSheetSlide(sheet: BottomSheetContainer, factor: Float) { slides.add(factor) }
            override fun onSheetHidden(sheet: BottomSheetContainer) { hidden = sheet }
        }
        // The listener is attached after present returns, so the slide of 1 checked below comes
        // from work this idle runs; at the expanded top the slide formula (max − top)/(max − min)
        // gives exactly 1.
        idle()
        val wrapper = container.getChildAt(0)
        assertSame(wrapper, fragment.view!!.parent)
        // from throws unless the wrapper's layout params are CoordinatorLayout ones holding a
        // BottomSheetBehavior.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(wrapper).state)
        assertEquals(1f, slides.last(), 0.01f)
        assertTrue(content.alpha < 1f)

        sheet.setExpanded(false)
        idle()
        assertSame(sheet, hidden)
        assertFalse(fragment.isAdded)
        assertEquals(0, container.childCount)
    }
}
