/*
 * Tests the projects screens under Robolectric against the database. It covers the paged slide
 * with its side list, creating and deleting projects, and the project detail with its item rows,
 * selection and navigation. Before each test, signIn waits for the anonymous user and wipes the
 * database root, so every test starts with no projects. Helpers save projects and items for that
 * owner, attach a fragment to a bare FragmentActivity and read stored data back. idle advances the
 * main looper two seconds so database callbacks and layout can run.
 */
package com.bratavan.projects

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import com.bratavan.colorimetry.Illuminant
import com.bratavan.colorimetry.LabColor
import com.bratavan.deck.MatchDetailFragment
import com.bratavan.deck.color.ColorMatch
import com.bratavan.deck.data.DeckColor
import com.bratavan.firebase.FirebaseRepository
import com.bratavan.projects.ProjectsListFragment.ProjectViewHolder
import com.bratavan.projects.model.ColorDetail
import com.bratavan.projects.model.Project
import com.bratavan.projects.model.ProjectItem
import com.bratavan.projects.view.ProjectItemHolder
import com.bratavan.ui.NavigationFragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h600dp")
class ProjectsTest {
    private lateinit var owner: String
    private val root get() = FirebaseRepository.instance.root()
    /**
     * One Lab colour is shared by projects and items, so the swatch colour can be checked against
     * it.
     */
    private val lab = LabColor(50.0, 60.0, 30.0, Illuminant.D50)

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @Before
    fun signIn() {
        FirebaseRepository.instance.authPromise.done { owner = it.uid }
        idle()
        // Clearing the root after sign-in keeps each test free of data saved by the one before.
        root.removeValue()
    }

    /**
     * Saves a project whose location is At plus its name, with updated given in epoch milliseconds
     * and a single colour.
     */
    private fun project(name: String, updated: Long, owner: String = this.owner) = Project(owner).apply {
        this.name = name
        this.updated = Date(updated)
        location = "At $name"
        colors = arrayListOf(lab)
        save()
    }

    /**
     * Saves one colour item in the project. Its match has no observed colour, only a deck colour
     * built from the shared Lab value.
     */
    private fun item(project: Project) = ProjectItem(project.key!!, owner,
            ColorDetail(ColorMatch(null, DeckColor(1, "Deck", "C1", "Red", 0, lab)))).apply { save() }

    private fun <F : Fragment> show(fragment: F): F {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        idle()
        return fragment
    }

    /**
     * A missing or non-map value reads as an empty map, so counts of zero can be asserted.
     */
    private fun stored(path: String): Map<*, *> {
        var value: Map<*, *>? = null
        root.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value as? Map<*, *> ?: emptyMap<Any, Any>() }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value!!
    }

    private fun Fragment.list(id: Int) = view!!.findViewById<RecyclerView>(id)
    /**
     * Only rows currently attached as children are listed, so rows scrolled out of view are not
     * counted.
     */
    private fun Fragment.rows(id: Int) = list(id).let { r -> (0 until r.childCount).map { r.getChildViewHolder(r.getChildAt(it)) } }

    private fun Fragment.summaries() = rows(R.id.fragment_projects_list_recyclerview).filterIsInstance<ProjectViewHolder>()

    @Test
    fun pagesAndSideListShowOwnersProjectsNewestFirst() {
        project("Old", 1000)
        val new = project("New", 2000)
        project("Other", 3000, owner = "someone-else")
        val slide = show(ProjectsSlideFragment())

        val pages = slide.list(R.id.fragment_projects_slide_recyclerview)
        assertEquals(2, pages.adapter!!.itemCount)
        // Labels are the upper-cased name and the location on two lines. Other belongs to another
        // owner and is left out, and New (2000) comes before Old (1000).
        assertEquals(listOf("NEW\nAt New", "OLD\nAt Old"), slide.summaries().map { it.summaryLabel.text.toString() })
        assertEquals(lab.toRgb().toColorInt(), (slide.summaries()[0].colorsView.getChildAt(0).background as ColorDrawable).color)
        // The page under the pager's centre is the newest project, and that project is also
        // recorded as ActiveProject.
        val centre = pages.getChildViewHolder(pages.findChildViewUnder(pages.width / 2f, pages.height / 2f)!!)
        assertEquals(new, (centre as ProjectsSlideFragment.PageHolder).project)
        assertEquals(new.key, ProjectPreferences.getPreferences(slide.context!!).getString("ActiveProject", null))
    }

    @Test
    fun createsProjectWhenThereIsNoneAndOnNewItem() {
        val slide = show(ProjectsSlideFragment())
        // Showing the slide with no projects stores one.
        assertEquals(1, stored(Project.TYPE_NAME).size)

        // Clicking the row at adapter position 1 adds a second project for the same owner, after
        // which the side list has two summaries.
        slide.list(R.id.fragment_projects_list_recyclerview).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertEquals(listOf(owner, owner), stored(Project.TYPE_NAME).values.map { (it as Map<*, *>)["owner"] })
        assertEquals(2, slide.summaries().size)
    }

    @Test
    fun deleteButtonRemovesProject() {
        project("Gone", 1000)
        val slide = show(ProjectsSlideFragment())

        slide.summaries().single().itemView.findViewById<View>(R.id.view_project_summary_delete).performClick()
        idle()
        assertEquals(0, stored(Project.TYPE_NAME).size)
        assertEquals(0, slide.summaries().size)
    }

    /**
     * Wraps the project fragment in a NavigationFragment and returns the inner fragment.
     */
    private fun showProject(project: Project) = ProjectFragment().also {
        it.setProject(project)
        show(NavigationFragment.create(it, 0))
    }

    @Test
    fun projectListsItemsAndOpensMatch() {
        val empty = showProject(project("Empty", 1000))
        // A project without items shows the empty view.
        assertEquals(View.VISIBLE, empty.view!!.findViewById<View>(R.id.fragment_project_empty).visibility)

        val full = project("Full", 2000)
        item(full)
        val detail = showProject(full)
        val rows = detail.rows(R.id.fragment_project_recyclerview)
        // Rows are the project header followed by one row per item.
        assertEquals(listOf(ProjectFragment.ProjectHolder::class, ProjectItemHolder::class), rows.map { it::class })
        assertEquals(View.GONE, detail.view!!.findViewById<View>(R.id.fragment_project_empty).visibility)
        (rows[1] as ProjectItemHolder).content.performClick()
        idle()
        // Tapping an item pushes a MatchDetailFragment into the parent fragment's navigation
        // content.
        assertEquals(MatchDetailFragment::class, detail.parentFragment!!.childFragmentManager.findFragmentById(R.id.fragment_navigation_content)!!::class)
    }

    @Test
    fun selectionTrashDeletesCheckedItems() {
        val project = project("Sel", 1000)
        val kept = item(project)
        item(project)
        item(project)
        val detail = showProject(project)
        val menu = detail.parentFragment!!.view!!.findViewById<android.widget.Toolbar>(R.id.fragment_navigation_toolbar).menu

        // Enters selection mode, ticks every item row except the first and trashes them. Only the
        // first item saved should remain stored.
        menu.performIdentifierAction(R.id.fragment_project_actions_select, 0)
        detail.rows(R.id.fragment_project_recyclerview).filterIsInstance<ProjectItemHolder>().drop(1).forEach { it.container.performClick() }
        menu.performIdentifierAction(R.id.fragment_project_select_actions_trash, 0)
        assertEquals(setOf(kept.key), stored(ProjectItem.KIND).keys)
    }

    /**
     * Returns the class of the fragment shown in the navigation content.
     */
    private fun ProjectFragment.shown() = parentFragment!!.childFragmentManager.findFragmentById(R.id.fragment_navigation_content)!!::class

    @Test
    fun rowReboundToAnItemWithoutAMatchOpensNothing() {
        val project = project("Changed", 1000)
        val changed = item(project)
        val detail = showProject(project)
        // Changing the stored item's type makes the row rebind to an item with no colour match, so
        // tapping it must leave the project fragment in place.
        root.child(ProjectItem.KIND).child(changed.key).child("type").setValue("other")
        idle()
        (detail.rows(R.id.fragment_project_recyclerview)[1] as ProjectItemHolder).content.performClick()
        idle()
        assertEquals(ProjectFragment::class, detail.shown())
    }

    @Test
    fun switchingTheShownProjectListsItsItems() {
        // A page without a view yet may be cleared.
        ProjectFragment().setProject(null)
        val first = project("First", 1000)
        item(first)
        val second = project("Second", 2000)
        item(second)
        item(second)
        val detail = showProject(first)
        // Switching to the second project must replace the rows: its header plus its two items
        // makes three.
        detail.setProject(second)
        idle()
        assertEquals(3, detail.rows(R.id.fragment_project_recyclerview).size)
    }
}
