package com.bratavan.ui

import android.support.design.widget.TabLayout
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        assertFalse(navigation.isAdded && navigation.view != null)

        bar.getTabAt(0)!!.select()
        idle()
        assertTrue(navigation.view!!.isShown)
        assertSame(child, navigation.navigator!!.currentFragment())

        bar.getTabAt(0)!!.select()
        idle()
        assertSame(root, navigation.navigator!!.currentFragment())
        assertTrue(root.view!!.isShown)
    }
}
