/*
 * Saves a Project and a ProjectItem to the database, reads them back and checks which fields
 * survive and at what precision. It then checks that an Observation's time survives a trip through
 * a Parcel. Times are kept in whole seconds, so millisecond parts are dropped on the way through.
 */
package com.bratavan.projects.model

import android.location.Location
import android.os.Looper
import android.os.Parcel
import com.bratavan.colorimetry.Illuminant
import com.bratavan.colorimetry.LabColor
import com.bratavan.colorimetry.Observation
import com.bratavan.colorimetry.ObservationSource
import com.bratavan.deck.color.ColorMatch
import com.bratavan.deck.data.DeckColor
import com.bratavan.firebase.FirebaseRepository
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ModelJsonTest {
    @Test
    fun projectAndItemReadBack() {
        val project = Project("owner1")
        project.name = "Kitchen"
        project.location = "Lisbon"
        // This time is 500 ms past a whole second, which reading back must drop.
        project.updated = Date(1_600_000_000_500)
        project.colors.add(LabColor(50.0, 10.0, -20.0, Illuminant.D65))
        project.save()
        var loaded: Project? = null
        // load resolves once the main looper is idled.
        Project.load(project.key!!).done { loaded = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Kitchen", loaded!!.displayName)
        assertEquals("Lisbon", loaded!!.location)
        // The read date is truncated to the second: 1_600_000_000_500 comes back as
        // 1_600_000_000_000.
        assertEquals(Date(1_600_000_000_000), loaded!!.updated)
        assertEquals(-20.0, loaded!!.colors[0].blueYellow, 0.0)
        assertEquals(Illuminant.D65, loaded!!.colors[0].illuminant)

        val observation = Observation(ObservationSource.Demo, LabColor(60.0, 5.0, 5.0, Illuminant.D50), null, "demo")
        // Giving the observation a location checks that coordinates are saved with the item's
        // match.
        observation.location = Location("").apply { latitude = 38.7; longitude = -9.1 }
        val color = DeckColor(7, "CI", "CI-007", "Sand", 3, LabColor(61.0, 4.0, 6.0, Illuminant.D50))
        val item = ProjectItem(project.key!!, "owner1", ColorDetail(ColorMatch(observation, color)))
        item.time = Date(1_600_000_123_999)
        item.save()
        var stored: DataSnapshot? = null
        FirebaseRepository.instance.root().child(ProjectItem.KIND).child(item.key).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { stored = snapshot }
            override fun onCancelled(error: DatabaseError) {}
        })
        shadowOf(Looper.getMainLooper()).idle()
        val value = stored!!.value as Map<*, *>
        // time is stored in seconds: 1_600_000_123_999 ms becomes 1_600_000_123, truncated rather
        // than rounded.
        assertEquals(1_600_000_123L, value["time"])
        // dborder joins the project key and the item key with an underscore.
        assertEquals("${project.key}_${item.key}", value["dborder"])
        // SNAPSHOT_PARSER rebuilds the item from the raw snapshot. The observation comes back as
        // the primary colour and the deck colour as the secondary.
        val read = ProjectItem.SNAPSHOT_PARSER.map(stored!!)!!
        assertEquals(ProjectItem.ProjectType.COLOR, read.type)
        val match = (read.detail as ColorDetail).match
        assertEquals("CI-007", match.secondaryColor!!.code)
        assertEquals(38.7, match.primaryColor!!.location!!.latitude, 1e-9)
        assertEquals(ObservationSource.Demo, match.primaryColor!!.source)
    }

    @Test
    fun observationKeepsItsTimeThroughAParcel() {
        val observation = Observation(ObservationSource.Demo, LabColor(60.0, 5.0, 5.0, Illuminant.D50), null, "demo")
        // Waiting more than a second before parcelling means a time taken afresh on unparcelling
        // would differ in whole seconds. Equal t fields therefore show that the copy keeps the
        // original time.
        Thread.sleep(1100)
        val parcel = Parcel.obtain()
        parcel.writeParcelable(observation, 0)
        parcel.setDataPosition(0)
        val copy = parcel.readParcelable<Observation>(Observation::class.java.classLoader)!!
        // t is compared in the JSON form written by ProjectItem.GSON.
        assertEquals(ProjectItem.GSON.toJsonTree(observation).asJsonObject["t"], ProjectItem.GSON.toJsonTree(copy).asJsonObject["t"])
    }
}
