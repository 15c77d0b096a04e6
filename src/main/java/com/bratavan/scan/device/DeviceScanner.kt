/*
 * Runs as a bound Android service that merges devices found by one or more scan backends into a
 * list sorted nearest first. It tracks the single current device and the preferred device's
 * address, and forwards each change to registered ScanListeners. Backends report through
 * onDeviceFound and onStateChanged, and devices report through onDeviceChanged, so discovery flows
 * into addDevice and state changes into updateScanState. Scanning is reference-counted through
 * startScan and stopScan, and while a preferred device is not Ready the service holds one
 * reference itself. A main-looper handler purges stale entries every five seconds, and
 * pendingDevice carries the current device across an onDestroy/onCreate cycle.
 */
package com.bratavan.scan.device

import android.Manifest
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.bratavan.firebase.DeferredTask
import com.bratavan.colorimetry.ObservationSource
import com.bratavan.firebase.resolveAfterDelay
import com.bratavan.scan.ScanConfiguration
import com.bratavan.scan.ScanPreferences
import com.bratavan.scan.device.ble.BluetoothScanner
import com.bratavan.scan.device.demo.DemoDevice
import com.bratavan.scan.device.demo.DemoScanner
import org.jdeferred.AlwaysCallback
import org.jdeferred.DoneCallback
import org.jdeferred.DonePipe
import org.jdeferred.FailCallback
import org.jdeferred.FailPipe
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject
import java.util.Date
import java.util.LinkedList

class DeviceScanner : Service(), DeviceListener, com.bratavan.scan.device.ScanListener {

    private val TAG = "DeviceScanner"
    private val PREFERENCE_KEY = "preferred_device"
    private val MSG_PURGE = 1
    /**
     * A newly found device estimated farther than this many meters is not listed.
     */
    private val WEAK_SIGNAL_METERS = 6f
    /**
     * A listed device farther than this is purged, however recently it was seen.
     */
    private val STALE_METERS = 10f

    /**
     * Kept sorted nearest first; listener callbacks carry indexes into this list.
     */
    val devices = LinkedList<ScanDevice>()
    private var preferredAddress: String? = null
    /**
     * Parent task: each connect derives a child task from it, and disconnect hands it to the
     * backends.
     */
    private val store = DeferredTask.create()

    /**
     * Set as soon as connect starts, so it also names a device still connecting; a failed connect
     * clears it again.
     */
    var currentDevice: ScanDevice? = null
        private set
    /**
     * Cancels the child task of the latest connect; disconnect invokes it to abandon an attempt in
     * progress.
     */
    private var pendingConnection: (()->Unit)? = null

    /**
     * Milliseconds when the backends last started, null while they are stopped.
     */
    private var startedAt: Long? = null

    private val handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        when (msg.what) {
            MSG_PURGE -> {
                purgeStaleDevices()
                true
            }
            else -> false
        }
    })

    private val listeners: HashSet<ScanListener> = HashSet<ScanListener>()

    private val scanners: Array<ScanBackend>
    /**
     * True between onCreate and onDestroy. While false, discoveries are ignored and connect
     * rejects.
     */
    private var running = false
    /**
     * Scan reference count: backends start when it goes from 0 to 1 and stop when it returns to 0.
     */
    private var startCount = 0
    /**
     * Whether updateScanState currently holds one of those references.
     */
    private var scanRequested = false

    private val binder = ScannerBinder()

    /**
     * The device that was current at onDestroy, re-added by the next onCreate.
     */
    private var pendingDevice: ScanDevice? = null

    /**
     * With demo enabled or active, the demo backend comes first, so connect and
     * startPreferredDevice ask it before Bluetooth.
     */
    init {
        val isDemoOn = ScanConfiguration.getInstance().demoDeviceEnabled
        scanners = when {
            !isDemoOn && !DemoDevice.isDemoActive() -> arrayOf<ScanBackend>(BluetoothScanner(this))
            else -> arrayOf<ScanBackend>(DemoScanner(), BluetoothScanner(this))
        }
        scanners.forEach { s -> s.setListener(this) }
        preferredAddress = ScanPreferences.getScanPreferences().getString(PREFERENCE_KEY, null)
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return Service.START_NOT_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        running = true

        // Backends restart only if scan references outlived the previous onDestroy.
        if (startCount > 0) startScanners()
        purgeStaleDevices()
        // Re-adding may reconnect it at once, since addDevice connects the preferred address when
        // nothing is current.
        pendingDevice?.let {
            it.release()
            addDevice(it)
            pendingDevice = null
        }
        updateScanState()
        // Delayed by 100 ms and skipped if the service stopped in between.
        handler.postDelayed({ if(running) startPreferredDevice() }, 100)
        schedulePurge()
    }

    /**
     * The current device is parked in pendingDevice and disconnected with its preference kept;
     * startCount is left unchanged so onCreate can restart the backends.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelPurge()
        running = false
        if (currentDevice != null) {
            pendingDevice = currentDevice
            disconnect(false)
        }
        if (startCount > 0) stopScanners()
    }

    interface ScanListener {
        fun onScanUpdated()
        fun onDeviceInserted(device: ScanDevice, index: Int)
        fun onDeviceUpdated(device: ScanDevice)
        fun onDevicesRemoved(indexes: List<Int>)
        fun onDeviceSelected(device: ScanDevice)
        fun onDeviceConnected(device: ScanDevice)
        fun onDeviceDisconnected(device: ScanDevice)
    }

    override fun onStateChanged() {
        listeners.forEach { l -> l.onScanUpdated() }
    }

    override fun onDeviceFound(scanner: ScanBackend, device: ScanDevice) {
        if (!running) return
        addDevice(device)
    }

    /**
     * Example: with devices at 1 m and 3 m, a new one at 2 m passes the first, stops before the
     * second and is inserted at index 1. A device at the same distance as a listed one goes after
     * it. An already listed device is merged into the listed instance instead.
     */
    private fun addDevice(t: ScanDevice) {
        var device = t
        var deviceIndex = devices.indexOf(device)
        if (deviceIndex == -1) {
            if (device.distance > WEAK_SIGNAL_METERS) {
                // signal too weak, the device is not listed
                return
            }

            // a device rediscovered while connected is merged into the connected instance
            if (device.address == currentDevice?.address) {
                val other = currentDevice!!
                other.mergeFrom(device)
                device = other
            }
            deviceIndex = 0
            for (it in devices) {
                if (device.distance < it.distance) {
                    break
                }
                deviceIndex++
            }

            devices.add(deviceIndex, device)
            // Lets the device's onDeviceChanged reach this service.
            device.registerListener(this)

            listeners.forEach { l -> l.onDeviceInserted(device, deviceIndex) }
        } else {
            val other = devices.get(deviceIndex)
            other.mergeFrom(device)
        }
        // Auto-connects the preferred device without rewriting the preference.
        if (device.address == preferredAddress && currentDevice == null) {
            connect(devices[deviceIndex], false)
        }
    }

    fun startScan() {
        startCount++
        if (startCount != 1) return
        startScanners()
    }

    private fun startScanners() {
        startedAt = System.currentTimeMillis()
        scanners.forEach { i ->
            i.startScan()
        }
    }

    fun stopScan() {
        // Only the call that brings the count back to zero stops the backends.
        startCount--
        if (startCount != 0) return
        stopScanners()
    }

    private fun stopScanners() {
        startedAt = null
        scanners.forEach { i ->
            i.stopScan()
        }
    }

    /**
     * Marks the device current and notifies onDeviceConnected immediately. The returned promise
     * then waits for any needed disconnect, then 500 ms on the child task, and then the first
     * backend that accepts the device.
     */
    fun connect(device: ScanDevice, storePreference: Boolean): Promise<Unit, DeviceError, Unit> {
        if (!running)
            return AndroidDeferredObject<Unit, DeviceError, Unit>().reject(DeviceError.ProtocolError)

        // Reconnecting the same device waits for its own disconnect. Switching devices disconnects
        // the old one without waiting and clears its preference when storePreference is set.
        val disconnectFirst: Promise<Unit, DeviceError, Unit> = if(device.address == currentDevice?.address) {
            disconnect(false) ?: AndroidDeferredObject<Unit, DeviceError, Unit>().resolve(Unit)
        } else {
            disconnect(storePreference)
            AndroidDeferredObject<Unit, DeviceError, Unit>().resolve(Unit)
        }

        // The cancel function becomes pendingConnection, so a later disconnect abandons this
        // attempt.
        val store: Pair<() -> Unit, DeferredTask> = DeferredTask.childOf(store)
        val cancel = store.first
        val delayedTask = store.second

        pendingConnection = cancel
        currentDevice = device
        if (storePreference)
            savePreference(device)
        updateScanState()
        listeners.forEach { l -> l.onDeviceConnected(device) }

        return disconnectFirst
            .then(DonePipe<Unit, Unit, DeviceError, Unit> { resolveAfterDelay(delayedTask, 500L, Unit) })
            .then(DonePipe<Unit, Unit, DeviceError, Unit> {
                var request: Promise<Unit, DeviceError, Unit>? = null
                // Backends are asked in order, and the first non-null promise is used. If none
                // answers, the result is Unreachable.
                for (scanner in scanners) {
                    request = scanner.connect(delayedTask, device)
                    if(request != null ) break
                }
                if (request == null) {
                    request = AndroidDeferredObject<Unit, DeviceError, Unit>()
                        .reject(DeviceError.Unreachable)
                        .promise()
                }

                // Any backend failure is passed on as Unreachable, whatever its own DeviceError
                // was.
                request.then(DoneCallback<Unit> {
                    listeners.forEach { l -> l.onDeviceSelected(device) }
                }).then(DonePipe<Unit, Unit, DeviceError, Unit> { result ->
                    AndroidDeferredObject<Unit, DeviceError, Unit>()
                        .resolve(result)
                        .promise()
                }, FailPipe<DeviceError, Unit, DeviceError, Unit> { error ->
                    AndroidDeferredObject<Unit, DeviceError, Unit>()
                        .reject(DeviceError.Unreachable)
                        .promise()
                })
            }).always(AlwaysCallback<Unit, DeviceError> { s, _, _ ->
                if(s == Promise.State.REJECTED) {
                    // Cleared only if still this device, so a newer connect started meanwhile is
                    // not undone.
                    if(this.currentDevice === device) {
                        this.currentDevice = null
                    }
                }
                // The child task is cancelled on success too, and scan references are
                // re-evaluated.
                cancel()
                updateScanState()
            })
    }

    fun disconnect(clearPref: Boolean): Promise<Unit, DeviceError, Unit>? {
        // With nothing current this resolves at once; otherwise the result is null when no backend
        // handles the device.
        val device = currentDevice ?: return AndroidDeferredObject<Unit, DeviceError, Unit>()
            .resolve(Unit)

        if (clearPref && (device.address == preferredAddress)) {
            savePreference(null)
        }
        pendingConnection?.invoke()
        currentDevice = null
        // With the preference kept, scan references are left for a later updateScanState.
        if (clearPref) updateScanState()
        // The sequence is lazy, so backends after the first non-null answer are not asked.
        // Listeners hear of the disconnect only on success.
        return scanners.asSequence().map { it.disconnect(store, device) }.firstOrNull { it != null }
            ?.then(DoneCallback<Unit> {
                listeners.forEach { l -> l.onDeviceDisconnected(device) }
            }, FailCallback<DeviceError> {
                // a failed disconnect is not reported to listeners
            })
    }

    /**
     * Holds one extra scan reference while a preferred device exists and is not Ready, and
     * releases it once the current device is Ready or no device is preferred any more;
     * scanRequested keeps the counter balanced.
     */
    private fun updateScanState() {
        if (running) {
            if (preferredAddress != null) {
                if(currentDevice?.state != DeviceState.Ready) {
                    if(!scanRequested) {
                        scanRequested = true
                        startScan()
                    }
                }
            }
        }
        // Release runs even when not running. Example: preferred device Connecting adds one
        // reference; when it turns Ready, onDeviceChanged leads here and stopScan returns it.
        if ((currentDevice?.state == DeviceState.Ready || preferredAddress == null) && scanRequested) {
            stopScan()
            scanRequested = false
        }
    }

    private fun schedulePurge() {
        // Replaces any queued purge, so only one is ever pending.
        cancelPurge()
        handler.sendEmptyMessageDelayed(MSG_PURGE, 5000)
    }
    private fun cancelPurge() {
        handler.removeMessages(MSG_PURGE)
    }

    /**
     * Ready devices expire after 20 s unseen, others after 60 s, and any beyond STALE_METERS at
     * once. Example: a device not Ready and last seen 61 s ago is purged.
     */
    private fun purgeStaleDevices() {
        val now = Date().time
        val purged = ArrayList<Int>()
        var update = false
        var i = 0
        for (device in devices) {
            val connected = device.state == DeviceState.Ready
            if( (!connected && now - device.lastSeen.time > 60*1000)
                || (connected && now - device.lastSeen.time > 20*1000)
                || (device.distance > STALE_METERS)){
                purged += i
                if (connected) {
                    update = true
                }
            }
            i++
        }
        if(purged.size > 0) {
            // Removing from the highest index down keeps the lower indexes valid. For purged [1,
            // 3], index 3 goes first; listeners receive the indexes as they were before removal.
            purged.reversed().forEach { m -> devices.removeAt(m) }
            listeners.forEach { l -> l.onDevicesRemoved(purged) }
        }
        if (update) {
            // This disconnects the current device while keeping the preference.
            disconnect(false)
            updateScanState()
        }
        // Rescheduling here makes the purge repeat until onDestroy cancels it.
        schedulePurge()
    }

    private fun savePreference(device: ScanDevice?) {
        // A demo device is preferred in memory only; null clears both memory and storage.
        preferredAddress = device?.address
        if (device == null) {
            ScanPreferences.getScanPreferences().edit().remove(PREFERENCE_KEY).apply()
        } else if(device.sourceType != ObservationSource.Demo) {
            ScanPreferences.getScanPreferences().edit()
                    .putString(PREFERENCE_KEY, device.address).apply()
        }
    }

    fun hasPreferredDevice(): Boolean {
        return preferredAddress != null
    }

    override fun onDeviceChanged(device: ScanDevice) {
        updateScanState()
        listeners.forEach { l -> l.onDeviceUpdated(device) }
    }
    fun addListener(listener: ScanListener) {
        listeners.add(listener)
    }
    fun removeListener(listener: ScanListener) {
        listeners.remove(listener)
    }

    object DeviceComparator : Comparator<ScanDevice> {
        /**
         * Nearer first; equal distances compare as 1.
         */
        override fun compare(o1: ScanDevice, o2: ScanDevice): Int {
            return if(o1.distance >= o2.distance) {
                1
            } else{
                -1
            }
        }
    }

    fun isBluetoothEnabled(): Boolean {
        val manager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter
        // True only when the adapter is on and offers a BLE scanner.
        return adapter?.isEnabled == true && adapter?.bluetoothLeScanner != null
    }

    fun hasLocationPermission(): Boolean {
        return android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Milliseconds since the backends started, or null while they are stopped.
     */
    fun getScanDuration(): Long? {
        return startedAt?.let {
            System.currentTimeMillis() - it
        }
    }

    /**
     * Returns true whenever a backend knows the preferred address, even if a current device means
     * no connect is started.
     */
    private fun startPreferredDevice():Boolean {
        val deviceId = preferredAddress?:return false
        val device = scanners.firstNotNullOfOrNull { it.findDevice(deviceId) }?: return false

        if(currentDevice == null) {
            device.registerListener(this)
            connect(device, false)
        }
        return true
    }

    inner class ScannerBinder : Binder() {
        /**
         * Bound clients reach the service instance through this.
         */
        val scanner: DeviceScanner get() = this@DeviceScanner
    }
}
