/*
 * Shared Robolectric helpers for the ui tests: titled pages whose two menus, one item each, let a
 * test tell which menu a toolbar shows, a host activity that shows a fragment, a main-looper step
 * and a check for visible text.
 */
package com.bratavan.ui

import android.os.Bundle
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A child screen with a title, a normal menu item and, as MenuProvider, a selection menu item. */
class Page : Fragment(), NavigationFragment.TitleProvider, NavigationFragment.MenuProvider {
    override var title: CharSequence? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = FrameLayout(context!!)
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) { menu.add("Normal") }
    override fun inflateMenu(menu: Menu, menuInflater: MenuInflater) { menu.add("Selection") }
    override fun refreshMenu() {}
}

fun page(title: String) = Page().apply { this.title = title }

/**
 * Runs every task due within one second of virtual time on the paused main looper, without
 * ScanTest's wall-clock sleeps.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))

/** A BackAwareActivity showing the given fragment in a plain container. */
fun hostActivity(fragment: Fragment? = null): BackAwareActivity {
    val activity = Robolectric.buildActivity(BackAwareActivity::class.java).setup().get()
    val container = FrameLayout(activity).apply { id = View.generateViewId() }
    activity.setContentView(container)
    if (fragment != null) {
        // commit only schedules the transaction; the idle below runs it, so the fragment has its
        // view on return.
        activity.supportFragmentManager.beginTransaction().add(container.id, fragment).commit()
    }
    idle()
    return activity
}

fun View.hasText(text: String) = ArrayList<View>().also {
    // Matches TextViews whose text contains the string, ignoring case, and then counts only shown
    // ones, so a title left on a hidden screen does not pass.
    findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT)
}.any { it.isShown }
