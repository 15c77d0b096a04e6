/*
 * Runs the app's main activity: a CoordinatorLayout holding three stacked InteractionLockLayouts
 * for the projects root, a bottom sheet and a full-screen overlay. The projects fragment's
 * add-color action locks the root layer and opens a sheet with scan and collections tabs; picking
 * a match saves a project item, prepends its color to the project and collapses the sheet. Sheet
 * callbacks feed sheetProgress, which darkens the background and status bar and switches status
 * icon contrast. setFragment and clearFragment pair up through fullScreenShown, and the
 * DeviceScanner service is bound from onStart to onStop.
 */
package com.bratavan.prisma

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import com.bratavan.deck.CollectionsFragment
import com.bratavan.deck.data.ColorCollection
import com.bratavan.firebase.Analytics
import com.bratavan.firebase.AuthBootstrap
import com.bratavan.firebase.FirebaseRepository
import com.bratavan.projects.ProjectsSlideFragment
import com.bratavan.projects.model.ColorDetail
import com.bratavan.projects.model.Project
import com.bratavan.projects.model.ProjectItem
import com.bratavan.scan.ScanFragment
import com.bratavan.scan.device.DeviceScanner
import com.bratavan.ui.BackAwareActivity
import com.bratavan.ui.BottomSheetContainer
import com.bratavan.ui.FragmentHost
import com.bratavan.ui.InteractionLockLayout
import com.bratavan.ui.NavigationFragment
import com.bratavan.ui.TabBarFragment
import com.bratavan.udo.android.R
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.FirebaseApiNotAvailableException
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback
import org.jdeferred.multiple.MultipleResults
import java.util.ArrayList
import java.util.Date

class MainActivity : BackAwareActivity(), FragmentHost, BottomSheetContainer.BottomSheetListener {

    /**
     * Ignores the binder; binding with BIND_AUTO_CREATE in onStart still creates DeviceScanner and
     * holds the binding until onStop unbinds it.
     */
    class DeviceServiceConnection : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }

    }

    companion object {

        /**
         * Blends color toward black; since black's channels are 0, each channel becomes channel *
         * (1 - amount), truncated by toInt. Example: a red of 200 with amount 0.25 gives 150;
         * amount 0 keeps the RGB and 1 gives black. Alpha is dropped because Color.rgb returns an
         * opaque color.
         */
        private fun darkenColor(color: Int, amount: Float): Int {
            val alpha = 1f - amount
            return Color.rgb(
                    (Color.red(Color.BLACK) * amount + Color.red(color) * alpha).toInt(),
                    (Color.green(Color.BLACK) * amount + Color.green(color) * alpha).toInt(),
                    (Color.blue(Color.BLACK) * amount + Color.blue(color) * alpha).toInt()
            )
        }

        /**
         * Returns early while a sheet is open, so repeated add-color taps don't stack sheets.
         * Otherwise it builds scan and collections tabs sharing one selection handler, shows
         * sheetView, presents the sheet and registers the activity as listener so onSheetHidden
         * can clear activity.sheet again.
         */
        fun openSheet(activity: MainActivity, projectId: String) {
            if (activity.sheet != null) {
                return
            }

            val collectionsFragment = CollectionsFragment()
            val scanFragment = ScanFragment()

            // Captured by the handler below and assigned only after present, so the handler reads
            // the presented sheet when a match is picked.
            var sheet: BottomSheetContainer? = null
            // Waits for both the signed-in user and the loaded project before saving; the sheet
            // collapse and the true result happen immediately, not after the saves finish.
            scanFragment.onMatchSelected = { match ->
                val manager = org.jdeferred.impl.DefaultDeferredManager()
                val authDeferred = FirebaseRepository.instance.authPromise
                val projectDeferred = Project.load(projectId)

                manager.`when`(authDeferred, projectDeferred).done(DoneCallback<MultipleResults> { results ->
                    val user = results.get(0).result as FirebaseUser
                    // Result indices follow the order of the when() arguments: 0 is the auth
                    // promise, 1 the project.
                    val project = results.get(1).result as Project

                    // The new item links the project id, the user's uid and the matched color.
                    val projectItem = ProjectItem(projectId, user.uid, ColorDetail(match))
                    projectItem.save()

                    // The timestamp is always bumped, but only a non-null secondary Lab color is
                    // inserted at index 0, creating the list if it is null, so the newest match
                    // comes first.
                    project.updated = Date()
                    match.secondaryColor?.lab?.let {
                        if (project.colors == null) {
                            project.colors = ArrayList()
                        }
                        project.colors?.add(0, it)
                    }
                    // Saved even when no color was added, so the new updated date is still stored.
                    project.save()
                })

                sheet?.setExpanded(false)
                true
            }
            // Both tabs share one handler, so picking a collection item takes the same
            // save-and-collapse path as a scan match.
            collectionsFragment.onItemSelected = scanFragment.onMatchSelected

            // Each tab gets its own navigation fragment, set up with the close icon and the
            // sheet-collapsing back handler.
            val scan = activity.configureNavigation(NavigationFragment.create(scanFragment, 10))
            val collections = activity.configureNavigation(NavigationFragment.create(collectionsFragment, 10))

            val tabFragment = TabBarFragment()
            tabFragment.tabs = listOf(
                    TabBarFragment.TabItem(scan, R.drawable.tab_scan_neutral, R.drawable.tab_scan_highlighted),
                    TabBarFragment.TabItem(collections, R.drawable.tab_fandeck_neutral, R.drawable.tab_fandeck_highlighted)
            )

            // Made visible before the sheet is presented into it; onSheetHidden hides it
            // again.
            activity.sheetView.visibility = View.VISIBLE

            // Creates the sheet and shows it on the main looper
            sheet = BottomSheetContainer.present(activity, activity.sheetView, activity.fragmentView, tabFragment)

            // The listener routes slide and hide events to onSheetSlide and onSheetHidden; storing
            // the sheet makes the early return above and the back handler treat it as open.
            sheet!!.listener = activity
            activity.sheet = sheet

        }

    }

    private lateinit var view: CoordinatorLayout
    private lateinit var fragmentView: InteractionLockLayout
    private lateinit var sheetView: InteractionLockLayout
    private lateinit var fullScreenView: InteractionLockLayout
    /**
     * Non-null while a sheet is open; cleared by onSheetHidden.
     */
    private var sheet: BottomSheetContainer? = null
    /**
     * Last slide progress the sheet reported, reset to 0 on hide; drives updateSystemBars.
     */
    private var sheetProgress = 0f
    /**
     * Makes setFragment and clearFragment act once per show/hide cycle.
     */
    private var fullScreenShown = false

    private val serviceConnection = DeviceServiceConnection()

    /**
     * Up navigation and back both collapse the open sheet; back returns true to mark the press
     * handled, or false when no sheet is open, leaving it unhandled here.
     */
    private fun configureNavigation(navigation: NavigationFragment): NavigationFragment {
        navigation.navigationIcon = R.drawable.ic_cross
        navigation.listener = object : NavigationFragment.NavigationListener {
            override fun onNavigateUp(navigationFragment: NavigationFragment) {
                handleBack(navigationFragment);
            }
            override fun handleBack(navigationFragment: NavigationFragment): Boolean {
                if (sheet != null) {
                    sheet?.setExpanded(false);
                    return true;
                }

                return false;
            }
        }

        return navigation;
    }

    /**
     * Builds the layers in code; add order sets the z-order, so the full-screen layer sits above
     * the sheet layer, which sits above the root fragments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setBackgroundDrawable(ColorDrawable(Color.BLACK))

        view = CoordinatorLayout(this)
        view.setBackgroundColor(Color.BLACK)
        setContentView(view)

        fragmentView = InteractionLockLayout(this)
        // Fragment transactions target containers by id; sheetView gets none because it is passed
        // to BottomSheetContainer.present as a view.
        fragmentView.id = View.generateViewId()
        fragmentView.fitsSystemWindows = true
        view.addView(fragmentView, CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.MATCH_PARENT
        ))

        sheetView = InteractionLockLayout(this)
        sheetView.fitsSystemWindows = true
        sheetView.visibility = View.GONE
        view.addView(sheetView, CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.MATCH_PARENT
        ))

        fullScreenView = InteractionLockLayout(this)
        fullScreenView.id = View.generateViewId()
        fullScreenView.visibility = View.GONE
        view.addView(fullScreenView, CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.MATCH_PARENT
        ))

        // The value is discarded; the line is kept only for the property access itself.
        ColorCollection.all

        val rootFragment = ProjectsSlideFragment()
        // Returns false when the project has no key, so no sheet opens; otherwise root-layer input
        // is locked until onSheetHidden unlocks it.
        rootFragment.onAddColor = { project ->
            var result = false
            project.key?.let { projectId ->
                fragmentView.isUserInteractionEnabled = false
                openSheet(this, projectId)
                result = true
            }
            result
        }
        supportFragmentManager.beginTransaction().apply {
            add(fragmentView.id, rootFragment, "root")
            commit()
        }

        AuthBootstrap.prepare()
        // On a failed start the root fragment is replaced under the same "root" tag by
        // ExpiredFragment.
        AuthBootstrap.start().fail(FailCallback<Any?> {
            val fragment = ExpiredFragment();
            supportFragmentManager.beginTransaction().apply {
                replace(fragmentView.id, fragment, "root")
                commit()
            }
        })
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets statusBarColor take effect, so it is set before the
     * first updateSystemBars call.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }

        updateSystemBars()
    }

    /**
     * Binding here pairs with the unbind in onStop.
     */
    override fun onStart() {
        super.onStart()

        // Bind to service
        Intent(this, DeviceScanner::class.java).also { intent ->
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }

        Analytics.sendEvent("launch")

        // Only FirebaseApiNotAvailableException shows a dialog; other failures are ignored here.
        // Since jdeferred runs callbacks added after rejection immediately, the dialog can appear
        // again on each start.
        FirebaseRepository.instance.authPromise.fail(FailCallback<Exception> { exception ->
            if (exception is FirebaseApiNotAvailableException) {
                AlertDialog.Builder(this)
                        .setTitle("Device Not Supported")
                        .setMessage("This app requires Google Play Services to be available on your Android device.")
                        .setPositiveButton("OK", null)
                        .create()
                        .show()
            }
        })
    }

    override fun onStop() {
        super.onStop()
        // Unbind service
        unbindService(serviceConnection)
    }

    /**
     * Undoes openSheet: clearing sheet re-enables openSheet and lets back fall through, progress 0
     * restores the undarkened color, and the root layer accepts touches again.
     */
    override fun onSheetHidden(sheet: BottomSheetContainer) {
        this.sheet = null
        sheetProgress = 0f
        updateSystemBars()
        fragmentView.isUserInteractionEnabled = true
        sheetView.visibility = View.GONE

    }

    /**
     * Called as the sheet moves; each call recolors the bars right away.
     */
    override fun onSheetSlide(sheet: BottomSheetContainer, progress: Float) {
        sheetProgress = progress
        updateSystemBars()
    }

    /**
     * Reads colorPrimary from the theme and darkens it by sheetProgress; e.g. progress 0.5 turns a
     * channel of 200 into 100. Below 0.5 the light-status flag gives dark icons on the lighter
     * color; from 0.5 on it is cleared for light icons.
     */
    private fun updateSystemBars() {
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
        val colorPrimary = typedValue.data

        val color = darkenColor(colorPrimary, sheetProgress)
        view.setBackgroundColor(color)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = color

            val decorView = window.decorView
            val flags = decorView.systemUiVisibility
            decorView.systemUiVisibility = if (sheetProgress < 0.5f) {
                flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    /**
     * Ignored while an overlay is already shown. The status bar goes transparent with light icons,
     * and the fragment is added to the top layer and pushed onto the back stack as "fullscreen".
     */
    override fun setFragment(fragment: Fragment) {
        if (fullScreenShown) {
            return
        }

        fullScreenShown = true
        window.statusBarColor = Color.TRANSPARENT

        val decorView = window.decorView
        val flags = decorView.systemUiVisibility
        decorView.systemUiVisibility = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        fullScreenView.visibility = View.VISIBLE
        fullScreenView.let { view ->
            supportFragmentManager.beginTransaction().apply {
                add(view.id, fragment)
                addToBackStack("fullscreen")
                commit()
            }
        }
    }

    /**
     * Resets only the flag, the bar colors and the overlay visibility; it does not remove the
     * fragment or pop the "fullscreen" back stack entry itself.
     */
    override fun clearFragment() {
        if (!fullScreenShown) {
            return
        }

        fullScreenShown = false
        updateSystemBars()
        fullScreenView.visibility = View.GONE
    }

}
