/*
 * Simulated scanning device that moves through the same Disconnected, Connecting and Ready states
 * as a real one and returns fake colour observations. DemoScanner drives the connection: it stores
 * connectPromise and later calls completeConnect. scan keeps at most one in-flight promise in
 * scanPromise, which clearScan empties once it resolves. When demo mode is enabled in
 * ScanConfiguration, scans pick a random colour from the first active collection; otherwise a
 * white reading arrives after a delay. State changes reach the single DeviceListener held in
 * owner.
 */
package com.bratavan.scan.device.demo

import android.os.Handler
import android.os.Looper
import com.bratavan.deck.data.DeckColor
import com.bratavan.firebase.DeferredTask
import com.bratavan.colorimetry.ColorPalette
import com.bratavan.colorimetry.Illuminant
import com.bratavan.colorimetry.Observation
import com.bratavan.colorimetry.ObservationSource
import com.bratavan.scan.ScanFragment
import com.bratavan.scan.device.DeviceError
import com.bratavan.scan.device.DeviceListener
import com.bratavan.scan.device.DeviceState
import com.bratavan.scan.device.ScanDevice
import com.bratavan.scan.ScanConfiguration
import org.jdeferred.Deferred
import org.jdeferred.DoneCallback
import org.jdeferred.DoneFilter
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import java.util.Date
import java.util.Random

class DemoDevice(private val identifier: String) : ScanDevice {
    override val distance = 0f
    override val address get() = identifier
    /**
     * A new listener replaces the previous one; only one owner is notified.
     */
    override fun registerListener(listener: DeviceListener) {
        owner = listener
    }

    override val sourceType = ObservationSource.Demo
    /**
     * 0.8 while demo mode is on, null otherwise.
     */
    override val txPower get() = takeIf { isDemoActive() }?.let { 0.8f }
    override val info: List<Pair<String,String>> get() = listOf(
        "Scan_Device_Type" to sourceType.label,
        "Scan_Device_State" to state.label)

    override var state = DeviceState.Disconnected
        private set
    internal val scanName = "TEST"
    /**
     * Main-looper handler used for the simulated delays in scan and connect.
     */
    internal val handler = Handler(Looper.getMainLooper())
    internal var connectPromise: Deferred<Unit,DeviceError,Unit>? = null
    internal var scanPromise: Deferred<Observation,DeviceError,Unit>? = null
    internal var owner: DeviceListener? = null
    override val lastSeen: Date get() = Date()
    override fun mergeFrom(device: ScanDevice) {
        // do nothing
    }

    override fun release() {
    }

    /**
     * Notifies the owner only when the state actually changes, so repeated calls with the same
     * state are silent.
     */
    internal fun setState(newState: DeviceState) {
        if (newState != state) {
            state = newState
            owner?.onDeviceChanged(this)
        }
    }

    override fun scan(ectx: DeferredTask): Promise<Observation,DeviceError,Unit> {
        val p = DeferredObject<Observation,DeviceError,Unit>()
        when {
            // Scanning needs Ready; a second scan while one is pending gets the pending promise
            // instead of starting another.
            state != DeviceState.Ready -> return p.reject(DeviceError.NotConnected).promise()
            scanPromise != null -> return scanPromise!!.promise()
            else -> {
                scanPromise = p
                when {
                    // Colours are converted to D50 Lab before being wrapped in an Observation
                    // tagged with scanName.
                    isDemoActive() -> ScanFragment.loadActiveCollections().first().loadColors()
                        .then<DeckColor, Unit, Unit>(RandomColorPicker)
                        .done(DoneCallback<DeckColor> {
                            val c = it.lab.withIlluminant(Illuminant.D50)
                            p.resolve(Observation(sourceType, c, null, scanName))
                            clearScan(this)
                        })
                    else -> {
                        // Without demo mode, the observation is white and is delivered 1000 ms
                        // later on the main thread.
                        handler.postDelayed({
                            val c = ColorPalette.white().lab.withIlluminant(Illuminant.D50)
                            p.resolve(Observation(sourceType, c, null, scanName))
                            clearScan(this)
                        }, 1000L)
                    }
                }
            }
        }
        return p
    }

    override fun reset(ectx: DeferredTask) = DeferredObject<Unit,DeviceError,Unit>().resolve(Unit).promise()

    companion object {
        object RandomColorPicker: DoneFilter<List<DeckColor>, DeckColor> {
            /**
             * Uniform random pick; an empty list makes nextInt throw, so the collection must have
             * colours.
             */
            override fun filterDone(colors: List<DeckColor>): DeckColor {
                return colors.get(Random().nextInt(colors.size))
            }
        }

        // Read once when the companion is initialised, so later changes to the configuration are
        // not seen.
        private var demoActive = ScanConfiguration.getInstance().demoDeviceEnabled
        fun isDemoActive() = demoActive
        fun clearScan(c: DemoDevice) {
            c.scanPromise = null
        }
        fun completeConnect(d: DemoDevice) {
            // Ignored unless the device is still Connecting, so a disconnect during the delay
            // leaves it Disconnected.
            if (d.state == DeviceState.Connecting) {
                d.connectPromise?.resolve(Unit)
                d.connectPromise = null
                d.setState(DeviceState.Ready)
            }
        }
    }
}
