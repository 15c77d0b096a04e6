/*
 * Hosts a stack of child fragments in its own content pane under a toolbar, and drives the toolbar
 * from whichever child is current. onCreate builds a FragmentNavigator over the child fragment
 * manager with this fragment as its back-stack and content listener. Those callbacks, the
 * navigationIcon setter and selection changes all lead to refreshToolbar, which sets the title,
 * tint, menu and navigation icon. A selection mode can be entered only while the current child is
 * a MenuProvider. It tints the toolbar and swaps in the provider's menu, and both back and the
 * navigation button leave it first. Back handling is registered only while the fragment is resumed
 * and navigationEnabled is true.
 */
package com.bratavan.ui

import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.bratavan.firebase.TranslationStore

class NavigationFragment : Fragment(), BackListener, FragmentNavigator.ContentListener,
    FragmentNavigator.BackStackListener {

    interface NavigationListener {
        fun onNavigateUp(fragment: NavigationFragment)
        fun handleBack(fragment: NavigationFragment): Boolean
    }

    interface TitleProvider {
        val title: CharSequence?
    }

    interface MenuProvider {
        fun inflateMenu(menu: Menu, menuInflater: MenuInflater)

        fun refreshMenu()
    }

    companion object {

        /**
         * The values are set as plain fields on the new instance. containerId also serves as
         * priority.
         */
        fun create(rootFragment: Fragment, containerId: Int): NavigationFragment {
            val fragment = NavigationFragment()
            fragment.containerId = containerId
            fragment.contentFragment = rootFragment
            return fragment
        }

        /**
         * The search starts at the parent, so from itself is never returned. It yields the nearest
         * NavigationFragment ancestor.
         */
        fun find(from: Fragment): NavigationFragment? {
            var parent: Fragment? = from.parentFragment
            while (parent != null) {
                if (parent is NavigationFragment) {
                    return parent
                }
                parent = parent.parentFragment
            }
            return null
        }
    }

    override val priority: Int
        get() = containerId

    var containerId: Int = 0
    /**
     * A blank Fragment until create replaces it.
     */
    override var contentFragment: Fragment = Fragment()
    var listener: NavigationListener? = null
    private var toolbar: Toolbar? = null
    private var titleView: NavTitleView? = null
    private val contentId = View.generateViewId()
    /**
     * Read only in onCreateView to choose the toolbar's visibility.
     */
    private var visible = true
    private var enabled = true
    var navigator: FragmentNavigator? = null
        private set
    private var started = false
    private var listening = false
    var navigationIcon: Int? = null
        set(value) {
            field = value
            refreshToolbar()
        }
    /**
     * A non-null value means selection mode is active.
     */
    private var selectedItemId: Int? = null
    /**
     * Tracks which way the toolbar's TransitionDrawable last ran, so a transition starts only when
     * the target state changes.
     */
    private var toolbarTinted = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val contentView: View = inflater.inflate(R.layout.fragment_navigation, container, false)
        toolbar = contentView.findViewById(R.id.fragment_navigation_toolbar)
        // Order of cases: leave selection, else at the root defer to the listener, else pop one
        // level.
        toolbar!!.setNavigationOnClickListener {
            val currentSelectedItemId = selectedItemId
            if (currentSelectedItemId != null) {
                setSelectedItemId(null)
            } else {
                val navigator = navigator
                if (navigator != null && navigator.isRoot) {
                    listener?.onNavigateUp(this)
                } else {
                    popFragment()
                }
            }
        }

        titleView = NavTitleView.create(context!!)
        toolbar!!.addView(titleView, Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Menu clicks go to the current child's onOptionsItemSelected, and its result is returned
        // as handled or not. This requires a navigator with a current child.
        toolbar!!.setOnMenuItemClickListener { item ->
            val navigator = navigator!!
            val currentChild = navigator.currentFragment()!!
            currentChild.onOptionsItemSelected(item)
        }

        toolbar?.visibility = if (visible) View.VISIBLE else View.GONE

        val contentPane = contentView.findViewById<View>(R.id.fragment_navigation_content)
        contentPane.setBackgroundColor(UIConfiguration.instance.lightTintColor)

        refreshToolbar()

        return contentView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered with false, so only direct children get the shared contentId on their views.
        childFragmentManager.registerFragmentLifecycleCallbacks(contentIdCallback, false)

        navigator = FragmentNavigator.builder(savedInstanceState, childFragmentManager, R.id.fragment_navigation_content)
            .setBackStackListener(this)
            .setContentListener(this)
            .build()

        updateListening()
    }

    override fun onDestroy() {
        childFragmentManager.unregisterFragmentLifecycleCallbacks(contentIdCallback)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val superResult = super.onOptionsItemSelected(item)
        // super runs first either way. Home is reported as handled only if handleBack handled it.
        return if (item != null && item.itemId == android.R.id.home && handleBack()) {
            true
        } else {
            superResult
        }
    }

    private fun refreshToolbar() {
        // Without a context, nothing is updated. This covers calls from the navigationIcon setter
        // before attach.
        context ?: return

        val currentFragment = navigator?.currentFragment()
        val titleProvider = currentFragment as? TitleProvider
        setTitle(titleProvider?.title)

        val targetToolbarTinted = selectedItemId != null
        if (targetToolbarTinted != toolbarTinted) {
            toolbarTinted = targetToolbarTinted
            // Transitions run for 200 ms. A toolbar background that is not a TransitionDrawable is
            // left untinted.
            val drawable = toolbar?.background as? TransitionDrawable
            if (targetToolbarTinted) {
                drawable?.startTransition(200)
            } else {
                drawable?.reverseTransition(200)
            }
        }

        val menu = toolbar?.menu
        if (menu != null) {
            menu.clear()

            // In selection mode a MenuProvider child supplies its own menu. Otherwise the child's
            // normal options menu is used.
            if (selectedItemId != null && currentFragment is MenuProvider) {
                currentFragment.inflateMenu(menu, activity!!.menuInflater)
            } else {
                currentFragment?.onCreateOptionsMenu(menu, activity!!.menuInflater)
            }

            translateMenuItems(menu)
        }

        // Only at the root and outside selection does navigationIcon apply, and a null value
        // removes the icon. Everywhere else the back arrow is shown.
        if (navigator?.isRoot == true && selectedItemId == null) {
            val navigationIcon = navigationIcon
            if (navigationIcon != null) {
                toolbar?.setNavigationIcon(navigationIcon)
            } else {
                toolbar?.setNavigationIcon(null)
            }
        } else {
            toolbar?.setNavigationIcon(R.drawable.arrow_back)
        }
    }

    fun pushFragment(fragment: Fragment) {
        navigator?.show(
            fragment,
            FragmentTransactionHelper.builder()
                .setAnimations(R.anim.navigation_appear_enter, R.anim.navigation_appear_exit)
                .build()
        )

        // Enables the options menu on every pushed fragment so refreshToolbar can populate the
        // toolbar from it.
        fragment.setHasOptionsMenu(true)
    }

    fun popFragment(): Boolean {
        val navigator = navigator
        // Returns false with no navigator or at the root, so handleBack falls through to the
        // listener.
        if (navigator == null || navigator.isRoot) {
            return false
        }

        navigator.pop(
            FragmentTransactionHelper.builder()
                .setPopAnimations(R.anim.navigation_disappear_enter, R.anim.navigation_disappear_exit)
                .build()
        )

        return true
    }

    /**
     * Handles back press.
     * @return `true` if the back press was handled, `false` otherwise.
     */
    override fun handleBack(): Boolean {
        if (selectedItemId != null) {
            setSelectedItemId(null)
            return true
        }

        if (popFragment()) {
            return true
        }

        val listener = listener
        return if (listener != null) {
            listener.handleBack(this)
        } else {
            false
        }
    }

    override fun onResume() {
        super.onResume()

        started = true
        updateListening()
    }

    override fun onPause() {
        super.onPause()

        started = false
        updateListening()
    }

    /**
     * Acts only when the combined state flips, so each add is paired with one remove. For example,
     * disabling while resumed removes once, and the later onPause finds nothing to remove.
     */
    private fun updateListening() {
        val currentlyListening = enabled && started
        if (currentlyListening != listening) {
            listening = currentlyListening
            if (listening) {
                addBackListener(this, this)
            } else {
                removeBackListener(this, this)
            }
        }
    }

    override fun onContentChanged() {
        // This leaves selection silently, without calling the provider's refreshMenu, unlike
        // setSelectedItemId(null).
        selectedItemId = null
        refreshToolbar()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onBackStackChanged() {
        selectedItemId = null
        refreshToolbar()

        // After any back-stack change, the focused view loses focus and the soft keyboard is
        // hidden for its window.
        val currentFocus = activity?.currentFocus

        if (currentFocus != null) {
            currentFocus.clearFocus()

            val inputMethodManager = context!!.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    private fun setTitle(title: CharSequence?) {
        titleView?.setTitle(title)
    }

    /**
     * Property initializers run at construction, so this exists before onCreate registers it
     * despite being declared later.
     */
    private val contentIdCallback = ContentIdCallback()

    var navigationEnabled: Boolean
        get() = enabled
        set(navigationEnabled) {
            enabled = navigationEnabled
            updateListening()
        }

    /**
     * Does nothing if the value is unchanged or the current child is not a MenuProvider. On
     * leaving, the provider's refreshMenu runs after the toolbar refresh.
     */
    fun setSelectedItemId(selectedItemId: Int?) {
        val currentSelectedItemId = this.selectedItemId
        if (currentSelectedItemId == selectedItemId) {
            return
        }

        val currentFragment = navigator?.currentFragment()
        if (currentFragment is MenuProvider) {
            this.selectedItemId = selectedItemId
            refreshToolbar()

            if (selectedItemId == null) {
                currentFragment.refreshMenu()
            }
        }
    }

    private fun translateMenuItems(menu: Menu) {
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // Recurses into submenus.
            item.title = TranslationStore.translate(item.title.toString())

            if (item.hasSubMenu()) {
                translateMenuItems(item.subMenu)
            }
        }
    }

    /**
     * Inner class so it can read contentId. The id is set on the root view of every direct child,
     * so all children share one id.
     */
    inner class ContentIdCallback : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, view: View, savedInstanceState: Bundle?) {
            view.setId(contentId)
        }
    }
}
