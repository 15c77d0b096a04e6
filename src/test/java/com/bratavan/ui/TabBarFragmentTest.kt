/*
 * Robolectric tests of TabBarFragment. In the first, a NavigationFragment tab with a pushed child
 * and a plain page tab are switched: the hidden tab's fragment is expected to lose its view yet
 * keep its stack, and selecting the current tab again pops its stack to the root. In the second,
 * Counter, a tab that saves its count, is recreated with the activity and is expected to come back
 * with both its arguments and that count.
 */
package com.bratavan.ui

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A tab that keeps a count in its saved state. */
class Counter : Fragment() {
    var count = 0

    /**
     * A null bundle on first creation gives 0; after recreation it holds what onSaveInstanceState
     * wrote, 3 in the test.
     */
    override fun onCreate(savedInstanceState: Bundle?) { count = savedInstanceState?.getInt("count") ?: 0 }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = FrameLayout(context!!)
    override fun onSaveInstanceState(outState: Bundle) { outState.putInt("count", count) }
}

@RunWith(RobolectricTestRunner::class)
class TabBarFragmentTest {

    @Test
    fun switchesTabsKeepingTheirStateAndPopsToRootOnReselect() {
        val root = page("Root")
        val navigation = NavigationFragment.create(root, 10)
        val other = page("Other")
        val tabs = TabBarFragment()
        tabs.tabs = listOf(
            TabBarFragment.TabItem(navigation, R.drawable.arrow_back, R.drawable.ic_cross),
            TabBarFragment.TabItem(other, R.drawable.arrow_back, R.drawable.ic_cross)
        )
        hostActivity(tabs)
        val bar = tabs.view!!.findViewById<TabLayout>(R.id.fragment_tab_bar_bar)
        assertTrue(navigation.view!!.isShown)

        val child = page("Child")
        navigation.pushFragment(child)
        idle()

        bar.getTabAt(1)!!.select()
        idle()
        assertTrue(other.view!!.isShown)
        // Passes if the fragment is removed or has only lost its view, without telling which.
        assertFalse(navigation.isAdded && navigation.view != null)

        bar.getTabAt(0)!!.select()
        idle()
        assertTrue(navigation.view!!.isShown)
        // The child pushed before switching away is still on top, so the stack survived the
        // switch.
        assertSame(child, navigation.navigator!!.currentFragment())

        // Tab 0 is already selected, so this is a reselect.
        bar.getTabAt(0)!!.select()
        idle()
        assertSame(root, navigation.navigator!!.currentFragment())
        assertTrue(root.view!!.isShown)
    }

    @Test
    fun recreatedTabsKeepTheirArgumentsAndSavedState() {
        val controller = Robolectric.buildActivity(BackAwareActivity::class.java).setup()
        val counter = Counter().apply { arguments = Bundle().apply { putString("name", "first") } }
        val tabs = TabBarFragment()
        tabs.tabs = listOf(TabBarFragment.TabItem(counter, R.drawable.arrow_back, R.drawable.ic_cross))
        // commitNow adds the tabs at once, so the counter is in place before count is set and
        // later saved.
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, tabs).commitNow()
        counter.count = 3

        controller.recreate()
        idle()
        // A new Counter reached through the recreated TabBarFragment's tabs, so that list is
        // expected to be rebuilt from saved state.
        val restored = (controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as TabBarFragment).tabs[0].fragment as Counter
        assertEquals("first", restored.arguments!!.getString("name"))
        assertEquals(3, restored.count)
    }
}
