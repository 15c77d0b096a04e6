/*
 * Robolectric UI tests that drive the deck's screens inside a NavigationFragment on a fixed-size
 * screen. Each test starts from CollectionsFragment as the root, feeds queries through the
 * toolbar's SearchView, taps rows and reads back what they show as newline-joined text. idle gives
 * background work and the main looper time to settle after each step.
 */
package com.bratavan.deck

import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bratavan.colorimetry.Illuminant
import com.bratavan.colorimetry.LabColor
import com.bratavan.colorimetry.Observation
import com.bratavan.colorimetry.ObservationSource
import com.bratavan.deck.color.ColorMatch
import com.bratavan.ui.BackAwareActivity
import com.bratavan.ui.NavigationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Shows the fragment as the root screen of a NavigationFragment in a BackAwareActivity. */
fun showInNavigation(root: Fragment): NavigationFragment {
    // setup takes the activity through creation, start and resume, so the fragment can be added
    // and committed at once.
    val activity = Robolectric.buildActivity(BackAwareActivity::class.java).setup().get()
    val nav = NavigationFragment.create(root, 1)
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, nav).commitNow()
    return nav
}

/** The rows of the fragment's list with the given id, as the window laid them out. */
fun rows(f: Fragment, id: Int): List<View> {
    // Runs 100ms of main looper time first so pending results reach the list.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    val list = f.view!!.findViewById<ViewGroup>(id)
    // Counts the direct child views of the list, which is what the window has laid out.
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/**
 * Works depth-first, with each TextView's text followed by a newline: a row with a name and a
 * maker reads "Facade\nBratavan\n".
 */
fun text(v: View): String = when (v) {
    is TextView -> v.text.toString() + "\n"
    is ViewGroup -> (0 until v.childCount).joinToString("") { text(v.getChildAt(it)) }
    else -> ""
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DeckScreensTest {
    private val collections = CollectionsFragment()
    private lateinit var nav: NavigationFragment

    @Before
    fun setUp() {
        nav = showInNavigation(collections)
        idle()
    }

    /**
     * Twenty rounds of 50ms looper time with a short real sleep between, about a second of
     * simulated time.
     */
    private fun idle() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }

    /**
     * The fragment currently in the navigator's container, which is the top screen.
     */
    private fun current(): Fragment = nav.navigator!!.currentFragment()!!

    private fun search(query: String) {
        val toolbar = nav.view!!.findViewById<Toolbar>(R.id.fragment_navigation_toolbar)
        (toolbar.menu.findItem(R.id.action_search).actionView as SearchView).setQuery(query, false)
        idle()
    }

    @Test
    fun collectionsList() {
        val rows = rows(collections, R.id.fragment_collections_list).map { text(it) }
        assertEquals(listOf("Classic Interior\nBratavan\n", "Facade\nBratavan\n", "Nature Tones\nColorworks\n", "Wood Stains\nTimberline\n"), rows)
    }

    @Test
    fun searchAndBack() {
        search("wine r")
        assertTrue(rows(collections, R.id.fragment_collections_list).map { text(it) }.single().startsWith("FA 209"))
        search("red")
        assertEquals(5, rows(collections, R.id.fragment_collections_list).size)
        search("")
        // Clearing the query brings the four collection rows back.
        assertEquals(4, rows(collections, R.id.fragment_collections_list).size)
    }

    @Test
    fun oneCollection() {
        // Index 1 is the second row, which is Facade in the list above.
        rows(collections, R.id.fragment_collections_list)[1].performClick()
        idle()
        val collection = current() as CollectionFragment
        assertEquals("Facade", collection.title)
        assertEquals(9, rows(collection, R.id.fragment_collection_list).size)
        search("red")
        // take(6) keeps just the code, such as "FA 201", from each row's text.
        assertEquals(listOf("FA 201", "FA 209"), rows(collection, R.id.fragment_collection_list).map { text(it).take(6) }.sorted())
    }

    @Test
    fun colourDetail() {
        var accepted: ColorMatch? = null
        collections.onItemSelected = { accepted = it; true }
        search("brick")
        rows(collections, R.id.fragment_collections_list).single().performClick()
        idle()
        val detail = current() as MatchDetailFragment
        assertEquals("CI 101\n  1 / Brick Red / Classic Interior\n", text(detail.view!!.findViewById(R.id.fragment_match_detail_color)))
        detail.view!!.findViewById<View>(R.id.fragment_match_detail_accept).performClick()
        // Accept hands the shown match to onItemSelected.
        assertEquals("CI 101", accepted!!.secondaryColor!!.code)

        // with an observation the ΔE indicator dot follows the code
        val match = ColorMatch(Observation(ObservationSource.Manual, LabColor(40.0, 55.0, 40.0, Illuminant.D50), null, null), accepted!!.secondaryColor)
        nav.pushFragment(MatchDetailFragment.newInstance(match))
        idle()
        val label = text((current() as MatchDetailFragment).view!!.findViewById(R.id.fragment_match_detail_color))
        // With an observation, two spaces follow the code on its first line, and that text holds
        // two image spans.
        assertTrue(label.startsWith("CI 101  \n"))
        val spanned = ((current().view!!.findViewById<ViewGroup>(R.id.fragment_match_detail_color)).getChildAt(0) as TextView).text as Spanned
        assertEquals(2, spanned.getSpans(0, spanned.length, ImageSpan::class.java).size)
    }
}
