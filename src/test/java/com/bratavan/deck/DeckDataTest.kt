/*
 * Robolectric tests of the deck's data and image code, using await to block on promises while
 * running the main looper so their callbacks can fire. They check that delta E search returns the
 * ten nearest colours, optionally limited to collection ids. They also check that impressions are
 * recoloured only inside their masks, that an empty collection list searches like null, and that
 * the zoom view accepts a null image.
 */
package com.bratavan.deck

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import com.bratavan.colorimetry.Illuminant
import com.bratavan.colorimetry.LabColor
import com.bratavan.colorimetry.Observation
import com.bratavan.colorimetry.ObservationSource
import com.bratavan.deck.color.ColorMatch
import com.bratavan.deck.data.DeckColor
import com.bratavan.deck.data.ColorCollection
import com.bratavan.firebase.CustomAssets
import org.jdeferred.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import kotlin.math.abs

/** Waits for a promise, running the main looper meanwhile. */
fun <D> await(promise: Promise<D, *, *>): D {
    // The promise itself marks "no value yet", so a result that is itself null still ends the
    // wait.
    var result: Any? = promise
    promise.done { result = it }
    val end = System.currentTimeMillis() + 30000
    // Polls for at most 30 seconds; a rejected promise never sets result and fails the assertion
    // below.
    while (result === promise && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    assertTrue("promise not resolved", result !== promise)
    @Suppress("UNCHECKED_CAST")
    return result as D
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeckDataTest {
    @Test
    fun closestColorsByCiede2000() {
        val observation = Observation(ObservationSource.Manual, LabColor(45.0, 50.0, 35.0, Illuminant.D50), null, null)
        val all = await(DeckColor.searchByDeltaE(observation, null, null))
        // The reference order matches every colour of every collection against the observation and
        // sorts by deltaE, so the search's ten must equal its first ten codes.
        val expected = ColorCollection.all.flatMap { await(it.loadColors()) }.map { ColorMatch(observation, it) }.sortedBy { it.deltaE }
        assertEquals(expected.take(10).map { it.secondaryColor!!.code }, all.map { it.secondaryColor!!.code })

        val one = await(DeckColor.searchByDeltaE(observation, null, listOf(2)))
        // Collection id 2 limits results to "FA", and its best match is the nearest FA colour
        // overall.
        assertTrue(one.isNotEmpty() && one.size <= 10 && one.all { it.secondaryColor!!.collection == "FA" })
        assertEquals(expected.first { it.secondaryColor!!.collection == "FA" }.secondaryColor!!.code, one[0].secondaryColor!!.code)

        val several = await(DeckColor.searchByDeltaE(observation, null, listOf(1, 2, 3)))
        // Three ids give exactly three results, the nearest colour of CI, FA and NT each, compared
        // as sorted code lists because their order is checked separately.
        assertEquals(listOf("CI", "FA", "NT").map { c -> expected.first { it.secondaryColor!!.collection == c }.secondaryColor!!.code }.sorted(),
            several.map { it.secondaryColor!!.code }.sorted())
        assertTrue(several.zipWithNext().all { (a, b) -> a.deltaE!! <= b.deltaE!! })
    }

    @Test
    fun impressionsRecolouredWhereMasked() {
        val tint = LabColor(50.0, 45.0, 30.0, Illuminant.D50)
        val gallery = ImpressionGallery(RuntimeEnvironment.getApplication())
        gallery.setColor(tint)
        for ((index, name) in listOf("livingroom", "facade").withIndex()) {
            var view: ImpressionView? = null
            val end = System.currentTimeMillis() + 30000
            // Repeats layout and 100ms of looper time until the gallery has a child for this
            // impression with its bitmap loaded, for at most 30 seconds.
            while ((view?.bitmap == null || view.impression?.name != name) && System.currentTimeMillis() < end) {
                gallery.activeIndex = index
                gallery.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY))
                gallery.layout(0, 0, 64, 48)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                view = (0 until gallery.childCount).map { gallery.getChildAt(it) as ImpressionView }.firstOrNull { it.impression?.name == name }
            }
            assertEquals(name, view!!.impression!!.name)
            val result = view.bitmap!!
            val photo = BitmapFactory.decodeStream(CustomAssets.openCustomAsset("$name.jpg"))
            val mask = BitmapFactory.decodeStream(CustomAssets.openCustomAsset("${name}_mask.png"))
            // Checks every fifth pixel in each direction; the result bitmap must be at least the
            // photo's size or getPixel throws.
            for (x in 0 until photo.width step 5) for (y in 0 until photo.height step 5) {
                val before = photo.getPixel(x, y)
                val after = result.getPixel(x, y)
                // Mask values between 0 and 255 are not checked.
                if (Color.red(mask.getPixel(x, y)) == 0) {
                    assertEquals(before, after)
                } else if (Color.red(mask.getPixel(x, y)) == 255) {
                    // the wall, close to the base colour, turns toward the reddish tint
                    assertTrue(Color.red(after) - Color.green(after) > 60 && abs(Color.red(before) - Color.green(before)) < 20)
                }
            }
        }
    }

    @Test
    fun searchWithAnEmptyCollectionListSearchesAll() {
        val all = await(DeckColor.search(DeckColor.toFtsQuery("red"), null)).map { it.code }
        val unfiltered = DeckColor.search(DeckColor.toFtsQuery("red"), emptyList())
        // waitSafely blocks without running the main looper, unlike await, so this only passes if
        // the empty-list search resolves without main-looper work.
        unfiltered.waitSafely(10000)
        assertTrue(unfiltered.isResolved)
        assertEquals(all, await(unfiltered).map { it.code })
    }

    @Test
    fun zoomViewWithoutAnImage() {
        val view = ZoomImageView(RuntimeEnvironment.getApplication())
        view.layout(0, 0, 64, 48)
        // Passes if setting no drawable after layout throws nothing.
        view.setImageDrawable(null)
    }
}
