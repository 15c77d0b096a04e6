/*
 * Robolectric tests that drive the scan screen, shown inside a navigation fragment, against a
 * DeviceScanner service built by Robolectric: no device, connecting the demo device and scanning,
 * accepting a match, the device details screen, limiting the active collections, and a faked
 * Bluetooth LE device that connects, drops or times out. setUp creates the service and registers
 * its binder for any bindService naming DeviceScanner, so binding reaches the instance the tests
 * inspect. Tests click views, then call idle so posted work and timers run before anything is
 * asserted. pickBluetoothDevice gives the shadow LE scanner a fake advertisement for the devices
 * screen to find.
 */
package com.bratavan.scan

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.ComponentName
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.bratavan.colorimetry.ObservationSource
import com.bratavan.deck.CollectionSelectionFragment
import com.bratavan.deck.rows
import com.bratavan.deck.showInNavigation
import com.bratavan.deck.text
import com.bratavan.deck.color.ColorMatch
import com.bratavan.deck.data.ColorCollection
import com.bratavan.scan.device.DeviceScanner
import com.bratavan.scan.device.DeviceState
import com.bratavan.scan.device.ble.BleDevice
import com.bratavan.ui.NavigationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private lateinit var scanner: DeviceScanner
    private lateinit var nav: NavigationFragment
    /**
     * A new fragment for each test, since JUnit builds a fresh instance of the test class for
     * every test method.
     */
    private val scan = ScanFragment()
    /**
     * Filled through onMatchSelected; demoScan expects it to hold exactly the first match after
     * Accept.
     */
    private val chosen = ArrayList<ColorMatch>()

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // Bound as Android would: the started service's binder answers bindService.
        scanner = Robolectric.buildService(DeviceScanner::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DeviceScanner::class.java), scanner.onBind(null))
        scan.onMatchSelected = { chosen.add(it) }
        nav = showInNavigation(scan)
        idle()
    }

    /**
     * Advances the paused main looper 30 times by 100 ms, 3 s of virtual time in all, and sleeps
     * 20 ms of wall-clock time after each step, 600 ms per call, which the virtual clock alone
     * never provides.
     */
    private fun idle() = repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
    /**
     * The top screen of the navigation stack; the double-bang fails with a NullPointerException if
     * there is no navigator or no current fragment.
     */
    private fun current(): Fragment = nav.navigator!!.currentFragment()!!
    /**
     * Looks a view up in the fragment's own view, which must already exist; T is chosen at the
     * call site and is not checked here.
     */
    private fun <T : View> find(f: Fragment, id: Int): T = f.view!!.findViewById(id)

    /** Finds the demo device in the devices screen and connects it. */
    private fun connectDemo() {
        find<View>(scan, R.id.fragment_scan_nodevice_find_device).performClick()
        idle()
        // Takes the first row as the demo device; the tests calling this advertise no Bluetooth
        // device, and demoScan then checks that the connected source is Demo.
        rows(current(), R.id.fragment_devices_list).first().performClick()
        idle()
    }

    private fun matches(): List<ColorMatch> {
        find<View>(scan, R.id.fragment_scan_button_scan).performClick()
        idle()
        val list = find<RecyclerView>(scan, R.id.fragment_scan_matches)
        rows(scan, R.id.fragment_scan_matches)
        // Reads only the rows the RecyclerView has laid out as child views, not every adapter
        // item, and drops holders whose match is null, so an empty list means no shown row held a
        // match.
        return (0 until list.childCount).mapNotNull { (list.getChildViewHolder(list.getChildAt(it)) as ScanFragment.MatchHolder).match }
    }

    @Test
    fun demoScan() {
        connectDemo()
        assertEquals(ObservationSource.Demo, scanner.currentDevice!!.sourceType)
        assertEquals(DeviceState.Ready, scanner.currentDevice!!.state)
        assertEquals(View.GONE, find<View>(scan, R.id.fragment_scan_nodevice).visibility)

        val matches = matches()
        assertTrue(matches.isNotEmpty())
        assertEquals(ObservationSource.Demo, matches.first().primaryColor!!.source)
        // The picked deck colour is its own closest match.
        assertEquals(0.0, matches.first().deltaE!!, 0.01)

        find<View>(scan, R.id.fragment_scan_button_accept).performClick()
        // Accept is pressed without picking a row, and onMatchSelected is expected to have
        // received only the first match.
        assertEquals(listOf(matches.first()), chosen)
    }

    @Test
    fun noDevice() {
        assertEquals(View.VISIBLE, find<View>(scan, R.id.fragment_scan_nodevice).visibility)
        val buttons = listOf(R.id.fragment_scan_nodevice_find_device, R.id.fragment_scan_button_scan, R.id.fragment_scan_button_accept)
        assertEquals(listOf("Find device", "Scan", "Accept"), buttons.map { find<TextView>(scan, it).text.toString() })
        val button = find<View>(scan, R.id.fragment_scan_button_scan)
        assertFalse(button.isEnabled)
        // performClick runs the click listener even on a disabled view, so this checks that a scan
        // with no device still lists nothing.
        button.performClick()
        idle()
        assertEquals(0, find<RecyclerView>(scan, R.id.fragment_scan_matches).adapter!!.itemCount)
    }

    @Test
    fun deviceScreen() {
        connectDemo()
        find<View>(scan, R.id.fragment_scan_device_bar).performClick()
        idle()
        val device = current() as DeviceFragment
        val shown = rows(device, R.id.fragment_device_keyvalues).map { text(it) }
        // Expects exactly two rows, type then state, each as the text helper renders it.
        assertEquals(listOf("Type\nDemo\n", "State\nReady\n"), shown)
    }

    @Test
    fun scanningStopsWhenNoLongerWanted() {
        // The devices screen, left without a location permission, keeps no Bluetooth receiver.
        find<View>(scan, R.id.fragment_scan_nodevice_find_device).performClick()
        idle()
        nav.popFragment()
        idle()
        // Looks at every receiver registered on the application, so one for adapter state changes
        // left behind by any screen fails this.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.none { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) })

        // A preferred device dropped before it is ready is no longer looked for.
        val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // The address differs from the one pickBluetoothDevice uses, and no connection is notified
        // for it in this test.
        scanner.connect(BleDevice(scanner, adapter.getRemoteDevice("00:11:22:33:44:66"), ObservationSource.NixPro, -60), true)
        // A non-null scan duration is read here as the scanner still looking for the device.
        assertTrue(scanner.getScanDuration() != null)
        scanner.disconnect(true)
        idle()
        assertNull(scanner.getScanDuration())
    }

    @Test
    fun activeCollections() {
        connectDemo()
        // Calls the options handler directly with a fake menu item instead of opening the menu.
        scan.onOptionsItemSelected(RoboMenuItem(R.id.fragment_scan_action_active_collections))
        idle()
        val selection = current() as CollectionSelectionFragment
        // Leaves only the second collection chosen.
        val rows = rows(selection, R.id.fragment_collections_list)
        val all = ColorCollection.all
        // Each click is taken to toggle a row, and row i to stand for ColorCollection.all[i].
        // Choosing the second row before clearing the rest keeps at least one collection chosen at
        // each step: with the first and third chosen, the second is clicked, then the first and
        // third, leaving only FA.
        if (!selection.selected.contains(all[1])) rows[1].performClick()
        all.forEachIndexed { i, c -> if (i != 1 && selection.selected.contains(c)) rows[i].performClick() }
        assertEquals(listOf("FA"), selection.selected.map { it.code })
        nav.popFragment()
        idle()

        val matches = matches()
        assertTrue(matches.isNotEmpty())
        // Every match is expected to have a secondary colour, and each to come from FA, the one
        // collection left active.
        assertTrue(matches.all { it.secondaryColor!!.collection == "FA" })
    }

    /** Advertises a Nix Pro, finds it in the devices screen and picks it. */
    private fun pickBluetoothDevice(): BluetoothDevice {
        val app = RuntimeEnvironment.getApplication()
        // Granted here, where scanningStopsWhenNoLongerWanted leaves it denied.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Nix Pro")
        // Advertised by name; the devices screen's scan finds it.
        val name = "Nix Pro".toByteArray()
        // One advertising data structure: a length byte counting the type byte plus the name, 8
        // for the 7 bytes of "Nix Pro", then type 9, the Bluetooth complete local name, then the
        // name itself.
        val record = android.bluetooth.le.ScanRecord.parseFromBytes(byteArrayOf((name.size + 1).toByte(), 9) + name)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -60, 0))
        find<View>(scan, R.id.fragment_scan_nodevice_find_device).performClick()
        idle()
        val found = scanner.devices.indexOfFirst { it.address == device.address }
        // indexOfFirst gives -1 if the address is missing, and indexing with -1 then throws rather
        // than failing the assertion.
        assertEquals(ObservationSource.NixPro, scanner.devices[found].sourceType)

        // Uses the index from scanner.devices, so the list rows are expected in the scanner's
        // order.
        rows(current(), R.id.fragment_devices_list)[found].performClick()
        idle()
        return device
    }

    @Test
    fun bluetoothDevice() {
        val device = pickBluetoothDevice()
        // The GATT handle opened when the device was picked; notifyConnection plays the link
        // coming up.
        val gatt = shadowOf(device).bluetoothGatts.first()
        shadowOf(gatt).notifyConnection(device.address)
        idle()
        assertEquals(DeviceState.Ready, scanner.currentDevice!!.state)
        // Once connected it is no longer advertised, but counts as seen, so it is not purged as stale.
        val connected = Date()
        // Date has millisecond resolution, so a time read after this pause is strictly later than
        // connected.
        Thread.sleep(10)
        assertTrue(scanner.currentDevice!!.lastSeen.after(connected))
        assertTrue(find<View>(scan, R.id.fragment_scan_button_scan).isEnabled)
        // The measuring protocol is not in the code: the scan fails and lists nothing.
        assertTrue(matches().isEmpty())

        // The link drops: the device reads as disconnected and its handle is closed.
        shadowOf(gatt).notifyDisconnection(device.address)
        idle()
        assertEquals(DeviceState.Disconnected, scanner.currentDevice!!.state)
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun bluetoothConnectTimesOut() {
        val device = pickBluetoothDevice()
        // Advances 20 s of virtual time with no connection notified; the attempt is expected to
        // have given up by then, clearing the current device and closing every GATT handle opened
        // for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertNull(scanner.currentDevice)
        assertTrue(shadowOf(device).bluetoothGatts.all { shadowOf(it).isClosed })
    }
}
