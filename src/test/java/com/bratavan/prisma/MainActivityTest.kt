/*
 * Drives MainActivity through startMainActivity under Robolectric. It covers sign-in, the expired
 * screen for a blocked build, adding a colour found through the sheet's search, the full-screen
 * impression gallery, and rotation. Database work and image loading finish off the main thread, so
 * every step is followed by idle, which advances the main looper and sleeps briefly so that work
 * can post back. Data written to the database is read back with stored, and screen state is
 * checked through view ids and shown flags.
 */
package com.bratavan.prisma

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.bratavan.deck.ImpressionGallery
import com.bratavan.firebase.AppConfig
import com.bratavan.firebase.FirebaseRepository
import com.bratavan.projects.ProjectPreferences
import com.bratavan.projects.ProjectsListFragment
import com.bratavan.projects.model.Project
import com.bratavan.projects.model.ProjectItem
import com.bratavan.ui.hasText
import com.bratavan.udo.android.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Twenty rounds of 100 ms looper time plus a 5 ms real sleep each, about two virtual seconds
     * in all.
     */
    private fun idle() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(5) }

    /**
     * Reads one path once. The result stays null if nothing arrives during idle or if the data at
     * the path is not a map.
     */
    private fun stored(path: String): Map<*, *>? {
        var value: Map<*, *>? = null
        FirebaseRepository.instance.root().child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value as? Map<*, *> }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    @Test
    fun startsSignedInOnTheProjectsScreen() {
        val activity = startMainActivity().get()
        idle()
        assertTrue(FirebaseRepository.instance.authPromise.isResolved)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fragment_projects_slide_recyclerview).visibility)
        assertNotNull(activity.findViewById<View>(R.id.fragment_project_add))
    }

    @Test
    fun blockedBuildShowsTheExpiredScreen() {
        // Blocked before, and the week is over: the check runs again and its request fails here.
        AppConfig.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("b", true).commit()
        val activity = startMainActivity().get()
        val expired = activity.getString(R.string.expired_message)
        // The expired message can appear only after the failed request is delivered, so this polls
        // up to 100 idle rounds before asserting.
        for (i in 0 until 100) {
            if (activity.window.decorView.hasText(expired)) break
            idle()
        }
        assertTrue(activity.window.decorView.hasText(expired))
        assertNull(activity.findViewById<View>(R.id.fragment_projects_slide_recyclerview))
    }

    /** Opens the sheet's Collections tab and the detail of the colour found for "brick". */
    private fun showBrickDetail(activity: MainActivity): View {
        activity.findViewById<View>(R.id.fragment_project_add).performClick()
        idle()
        val sheet = activity.findViewById<View>(R.id.sheet_content)
        assertNotNull(sheet)
        val tabs = sheet.findViewById<TabLayout>(R.id.fragment_tab_bar_bar)
        tabs.getTabAt(1)!!.select()
        idle()

        val toolbar = sheet.findViewById<Toolbar>(R.id.fragment_navigation_toolbar)
        (toolbar.menu.findItem(R.id.action_search).actionView as SearchView).setQuery("brick", false)
        idle()
        // Opens the first search result, which the tests treat as the colour for brick.
        sheet.findViewById<RecyclerView>(R.id.fragment_collections_list).getChildAt(0).performClick()
        idle()
        return sheet
    }

    @Test
    fun addsAColourPickedInTheCollectionsTab() {
        val activity = startMainActivity().get()
        idle()
        val sheet = showBrickDetail(activity)
        sheet.findViewById<View>(R.id.fragment_match_detail_accept).performClick()
        idle()

        var uid: String? = null
        FirebaseRepository.instance.authPromise.done { uid = it.uid }
        // The auth promise is already resolved, so done runs at once and uid is set before the
        // lookup. single fails if the signed-in user owns no project or more than one.
        val (projectKey, project) = stored(Project.TYPE_NAME)!!.entries.single { (it.value as Map<*, *>)["owner"] == uid }
        val items = stored(ProjectItem.KIND)!!.values.map { it as Map<*, *> }
        // Accepting the match must have saved exactly one item pointing at that project, added one
        // colour to the project and set its updated time.
        assertEquals(1, items.count { it["project"] == projectKey })
        project as Map<*, *>
        assertEquals(1, (project["colors"] as List<*>).size)
        assertNotNull(project["updated"])
        // Accepting also closes the sheet.
        assertNull(activity.findViewById<View>(R.id.sheet_content))
    }

    @Test
    fun fullScreenImpressionZoomsSharesAndCloses() {
        val activity = startMainActivity().get()
        idle()
        val sheet = showBrickDetail(activity)
        // Tapping the centred impression opens the full-screen gallery.
        sheet.findViewById<ImpressionGallery>(R.id.fragment_match_detail_impressions).getCenterImpressionView()!!.imageView.performClick()
        // The pictures load in the background.
        val gallery = { activity.findViewById<ImpressionGallery>(R.id.fragment_impression_gallery) }
        // Polls up to 50 idle rounds until the gallery exists and its centre image has a drawable.
        for (i in 0 until 50) if (gallery()?.getCenterImpressionView()?.imageView?.drawable == null) idle()
        val image = gallery().getCenterImpressionView()!!.imageView
        // The scale before any touch is the fitted one that the zoom is compared against.
        val fit = scale(image)
        // A double tap zooms in.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            image.dispatchTouchEvent(MotionEvent.obtain(0, 100L * i, action, 100f, 100f, 0))
        }
        // The four events, 100 ms apart at the same point, form a double tap. The zoom must more
        // than double the fitted scale.
        idle()
        assertTrue(scale(image) > fit * 2)

        activity.findViewById<View>(R.id.fragment_impression_share).performClick()
        // Sharing first asks for permission to write to storage. The following lines check that
        // the app's manifest declares that permission, because Android cannot grant a permission
        // the manifest does not declare.
        val requested = shadowOf(activity).lastRequestedPermission.requestedPermissions.single()
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, requested)
        val info = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
        assertTrue(info.requestedPermissions!!.contains(requested))

        // Closing shows the colour's detail again, still in the open sheet.
        activity.findViewById<View>(R.id.fragment_impression_close).performClick()
        // After closing, the gallery view must be gone and the match detail's accept button
        // visible again in the sheet.
        idle()
        assertNull(activity.findViewById<View>(R.id.fragment_impression_gallery))
        assertTrue(sheet.findViewById<View>(R.id.fragment_match_detail_accept).isShown)
    }

    @Test
    fun rotationKeepsTheActiveProjectCentredAndRecreatingRestoresTheScreen() {
        val controller = startMainActivity()
        idle()
        // Switching to landscape qualifiers and then applying the configuration change reproduces
        // a rotation.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        idle()
        val list = controller.get().findViewById<RecyclerView>(R.id.fragment_projects_list_recyclerview)
        // Takes the project row under the list's centre point, which must be the project stored as
        // ActiveProject.
        val centre = list.getChildViewHolder(list.findChildViewUnder(list.width / 2f, list.height / 2f)!!)
        val active = ProjectPreferences.getPreferences(controller.get()).getString("ActiveProject", null)
        assertEquals(active, (centre as ProjectsListFragment.ProjectViewHolder).project!!.key)

        // recreate destroys and rebuilds the activity, after which the projects pager must be
        // visible again.
        controller.recreate()
        idle()
        assertTrue(controller.get().findViewById<View>(R.id.fragment_projects_slide_recyclerview).isShown)
    }

    /**
     * MSCALE_X is the horizontal scale among the nine values of the 3x3 image matrix, which is
     * enough to compare zoom levels.
     */
    private fun scale(view: ImageView) = FloatArray(9).also { view.imageMatrix.getValues(it) }[Matrix.MSCALE_X]
}
