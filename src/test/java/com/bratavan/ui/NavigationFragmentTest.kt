/*
 * Robolectric test walking one NavigationFragment through push, back, up and selection mode. The
 * toolbar is expected to show only the current page's title, a navigation icon only above the
 * root, and the normal or selection menu. Back is expected to pop first, then leave selection
 * mode, and to reach the listener's handleBack only at the root in normal mode.
 */
package com.bratavan.ui

import android.widget.ImageButton
import android.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationFragmentTest {

    @Test
    fun pushesPopsAndHandsBackOn() {
        val root = page("Root")
        val navigation = NavigationFragment.create(root, 10)
        var upstream = 0
        navigation.listener = object : NavigationFragment.NavigationListener {
            override fun onNavigateUp(fragment: NavigationFragment) {}
            // Counts the calls and claims back by returning true, so the last back is expected to
            // leave the activity running.
            override fun handleBack(fragment: NavigationFragment): Boolean { upstream++; return true }
        }
        val activity = hostActivity(navigation)
        val toolbar = navigation.view!!.findViewById<Toolbar>(R.id.fragment_navigation_toolbar)
        val content = navigation.view!!.findViewById<android.view.ViewGroup>(R.id.fragment_navigation_content)
        fun menuTitle() = toolbar.menu.getItem(0).title.toString()

        assertSame(content, root.view!!.parent)
        assertTrue(toolbar.hasText("Root"))
        assertNull(toolbar.navigationIcon)

        val child = page("Child")
        navigation.pushFragment(child)
        idle()
        assertSame(content, child.view!!.parent)
        assertTrue(toolbar.hasText("Child"))
        assertNotNull(toolbar.navigationIcon)

        activity.onBackPressed()
        idle()
        assertSame(root, navigation.navigator!!.currentFragment())
        assertTrue(toolbar.hasText("Root"))

        navigation.pushFragment(page("Other"))
        idle()
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        idle()
        assertSame(root, navigation.navigator!!.currentFragment())

        // Page adds "Selection" as MenuProvider and "Normal" as its options menu, so the first
        // item's title tells which menu is up.
        navigation.setSelectedItemId(1)
        assertEquals("Selection", menuTitle())
        activity.onBackPressed()
        assertEquals("Normal", menuTitle())
        // That back only left selection mode, so handleBack has not been called yet.
        assertEquals(0, upstream)

        activity.onBackPressed()
        assertEquals(1, upstream)
        assertFalse(activity.isFinishing)
    }
}
