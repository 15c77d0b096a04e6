package com.bratavan.ui

import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.util.Collections

/**
 * Standard tab bar embeddable in root hierarchy.
 */
class TabBarFragment : Fragment() {
    class TabItem(val fragment: Fragment, val enabledIcon: Int, val selectedIcon: Int) {
        companion object {
            internal const val fragmentKey = "F"
            internal const val classKey = "C"
            internal const val enabledKey = "N"
            internal const val selectedKey = "H"
            internal const val argumentsKey = "A"
        }
        var added = false
    }

    /**
     * These keys live in this fragment's own bundle, so sharing "C" with TabItem.classKey does not
     * collide.
     */
    private val tabsKey = "T"
    private val currentIndexKey = "C"
    private lateinit var contentView: View
    private lateinit var tabBar: TabLayout
    private var currentTab: TabItem? = null
    var tabs: List<TabItem> = Collections.emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            showTab(0)
        } else {
            // Each entry is a Bundle written by onSaveInstanceState; the fragment is rebuilt from
            // its class name and arguments and gets its saved state back, so tab fragments need a
            // public no-argument constructor.
            tabs = savedInstanceState.getParcelableArray(tabsKey)!!.map {
                val tabBundle = it as Bundle
                TabItem(
                    Fragment.instantiate(context!!, tabBundle.getString(TabItem.classKey), tabBundle.getBundle(TabItem.argumentsKey))
                        .apply { setInitialSavedState(tabBundle.getParcelable(TabItem.fragmentKey)) },
                    tabBundle.getInt(TabItem.enabledKey),
                    tabBundle.getInt(TabItem.selectedKey)
                )
            }
            showTab(savedInstanceState.getInt(currentIndexKey))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.fragment_tab_bar, container, false)
        tabBar = contentView.findViewById(R.id.fragment_tab_bar_bar)

        for ((index, tabItem) in tabs.withIndex()) {
            val iconDrawable = StateListDrawable()
            // The selected state is added before enabled because a StateListDrawable picks the
            // first matching state, and a selected tab is also enabled.
            iconDrawable.addState(intArrayOf(android.R.attr.state_selected), ContextCompat.getDrawable(context!!, tabItem.selectedIcon))
            iconDrawable.addState(intArrayOf(android.R.attr.state_enabled), ContextCompat.getDrawable(context!!, tabItem.enabledIcon))

            val imageView = AppCompatImageView(context)
            imageView.scaleType = ImageView.ScaleType.CENTER
            imageView.setColorFilter(Color.WHITE)
            imageView.setImageDrawable(iconDrawable)
            imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The tag holds the tab position; selection handlers use tab.position instead.
            imageView.tag = index

            val tab = tabBar.newTab()
            tab.customView = imageView
            tabBar.addTab(tab)

        }
        // A rebuilt view highlights the tab already shown; the listener is not added yet.
        tabBar.getTabAt(tabs.indexOf(currentTab))?.select()
        tabBar.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) { showTab(tab.position) }
            override fun onTabUnselected(tab: TabLayout.Tab) { }
            // Tapping the current tab again pops a NavigationFragment back to its root screen.
            override fun onTabReselected(tab: TabLayout.Tab) {
                val fragment = tabs[tab.position].fragment
                if (fragment is NavigationFragment) {
                    fragment.navigator?.popToRoot()
                }
            }
        })
        return contentView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArray(tabsKey, tabs.map{
            val tabBundle = Bundle()
            // The fragment's saved state and its arguments are kept per tab so both can be handed
            // back to the rebuilt fragment; a tab never shown has no state in the manager.
            if (it.added) tabBundle.putParcelable(TabItem.fragmentKey, childFragmentManager.saveFragmentInstanceState(it.fragment))
            tabBundle.putBundle(TabItem.argumentsKey, it.fragment.arguments)
            tabBundle.putString(TabItem.classKey, it.fragment.javaClass.name)
            tabBundle.putInt(TabItem.enabledKey, it.enabledIcon)
            tabBundle.putInt(TabItem.selectedKey, it.selectedIcon)
            tabBundle
        }.toTypedArray<Parcelable>())
        // The tab bar re-selects its first tab when rebuilt, so the restored tab is always the first one
        outState.putInt(currentIndexKey, 0)
    }

    /**
     * Selects a tab item
     * @param index Tab index
     */
    private fun showTab(index: Int) {
        // Throws if index is outside tabs, so an empty tab list fails on the first call from
        // onCreate.
        val tab = tabs[index]
        childFragmentManager.beginTransaction().apply {
            // Detaching keeps the previous fragment in the manager so its state survives; only the
            // first showing of a tab uses replace.
            currentTab?.let {
                detach(it.fragment)
            }
            // The added flag is not saved, so after restore every tab is replaced again on first
            // selection.
            if (tab.added) {
                attach(tab.fragment).setCustomAnimations(0, 0)
            } else {
                tab.added = true
                replace(R.id.fragment_tab_bar_content, tab.fragment)
            }
            currentTab = tab
            commit()
        }
    }
}
