/*
 * Discovers supported Bluetooth LE devices by advertised name and turns them into BleDevice
 * objects for a ScanListener. Callers balance startScan and stopScan: a reference count keeps one
 * system scan running while any caller still wants it, and a non-null leScanner marks that a
 * system scan is active. An adapter state receiver, registered only while scanning is wanted,
 * restarts the scan when the adapter comes back on. The same receiver completes the
 * disable-then-enable recovery that follows a failed scan registration. Connecting and
 * disconnecting are delegated to BleDevice's queued actions and promise handlers.
 */
package com.bratavan.scan.device.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.util.Log
import com.bratavan.firebase.DeferredTask
import com.bratavan.colorimetry.ObservationSource
import com.bratavan.scan.device.DeviceError
import com.bratavan.scan.device.ScanBackend
import com.bratavan.scan.device.DeviceState
import com.bratavan.scan.device.ScanDevice
import com.bratavan.scan.device.ScanListener
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

class BluetoothScanner(internal val context: Context) : ScanBackend {
    internal var leScanner: BluetoothLeScanner? = null
    internal var listener: ScanListener? = null
    internal var adapterRestartNeeded = false

    /**
     * Every result, batched or single, is funnelled into onDeviceDiscovered on the main looper.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            for (result in results ?: emptyList()) {
                // Batched results reuse the single-result path; the callback type is not read
                // there, so 0 is passed.
                onScanResult(0, result)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e(serviceName, "Scan failed: $errorCode")
            // Only a registration failure triggers recovery: the flag is set before disabling so
            // the STATE_OFF broadcast knows to re-enable the adapter, and STATE_ON then resumes
            // scanning.
            if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                // registration failed, restart the adapter
                adapterRestartNeeded = true
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                bluetoothManager?.adapter?.disable()
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            assert(Looper.myLooper() == Looper.getMainLooper())
            onDeviceDiscovered(result.device, result.rssi)
        }
    }

    internal fun onDeviceDiscovered(device: BluetoothDevice, rssi: Int?) {
        // Devices whose name does not map to a source are dropped here, so the listener only sees
        // supported models.
        createDevice(device, rssi)?.also { listener?.onDeviceFound(this, it) }
    }

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            assert(Looper.myLooper() == Looper.getMainLooper())
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            when (state) {
                BluetoothAdapter.STATE_OFF -> {
                    // Clearing leScanner marks the system scan as gone, which is what lets
                    // startLeScan run again on STATE_ON.
                    leScanner = null
                    if (adapterRestartNeeded) {
                        adapterRestartNeeded = false
                        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                        bluetoothManager?.adapter?.enable()
                    }
                    listener?.onStateChanged()
                }
                BluetoothAdapter.STATE_ON -> {
                    // Does nothing unless scanRefCount is positive and no scanner is held, so an
                    // adapter turned on while nobody is scanning starts no scan.
                    resumeScanning(this@BluetoothScanner)
                }
            }
        }
    }

    /**
     * Number of startScan calls not yet balanced by stopScan; e.g. two starts and one stop leave
     * 1, and the system scan keeps running.
     */
    private var scanRefCount = 0
    private var receiverRegistered = false

    companion object {
        fun resumeScanning(scanner: BluetoothScanner) {
            scanner.startLeScan()
        }
    }

    internal val serviceName = "NitroNixService"

    private val nixProName = "Nix Pro"
    private val nixMiniName = "Nix Mini"

    /**
     * Exact, case-sensitive match on the advertised name; any other name, or null, yields null.
     */
    private fun deviceSourceForName(name: String?): ObservationSource? {
        return when (name) {
            nixProName -> ObservationSource.NixPro
            nixMiniName -> ObservationSource.NixMini
            else -> null
        }
    }

    /**
     * A missing RSSI becomes 0, as happens for findDevice lookups.
     */
    private fun createDevice(device: BluetoothDevice, rssi: Int?): BleDevice? {
        val deviceName = device.name
        val source = deviceSourceForName(deviceName)
        return when (source) {
            null -> null
            else -> BleDevice(context, device, source, rssi ?: 0)
        }
    }

    private fun startLeScan() {
        // Keeps at most one system scan per scanner: it runs only when someone asked to scan and
        // none is active. Without location permission or an LE scanner nothing happens and
        // leScanner stays null, so a later STATE_ON or startScan retries.
        if (scanRefCount > 0 && leScanner == null) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            ) {
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                val bluetoothAdapter = bluetoothManager?.adapter
                if (bluetoothAdapter?.bluetoothLeScanner != null) {
                    val nixProFilter = ScanFilter.Builder()
                        .setDeviceName(nixProName)
                        .build()
                    val nixMiniFilter = ScanFilter.Builder()
                        .setDeviceName(nixMiniName)
                        .build()
                    // Low-latency mode; the all-matches callback type is set only on API 23 and
                    // up, where that setter exists.
                    val settings = ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .apply {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            }
                        }
                        .build()
                    val scanner = bluetoothAdapter.bluetoothLeScanner
                    scanner.startScan(listOf(nixProFilter, nixMiniFilter), settings, scanCallback)
                    // report devices that are already connected
                    val connectedDevices = bluetoothManager!!.getConnectedDevices(BluetoothProfile.GATT)
                    // Connected GATT devices are matched by name like scan results and reported
                    // with an RSSI of 0.
                    for (device in connectedDevices) {
                        val deviceName = device.name
                        if (deviceSourceForName(deviceName) != null) {
                            onDeviceDiscovered(device, 0)
                        }
                    }
                    // Stored only after the scan has started, so a non-null leScanner means a
                    // system scan is live.
                    leScanner = scanner
                    listener?.onStateChanged()
                }
            }
        }
    }

    override fun startScan() {
        // The receiver is registered once, on the first start, and kept until the count drops back
        // to zero.
        if (!receiverRegistered) {
            receiverRegistered = true
            context.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        }
        scanRefCount++
        startLeScan()
    }

    override fun stopScan() {
        // Example: after two startScan calls the count is 2; the first stop leaves 1 and falls
        // into the empty branch, and the second reaches 0 and stops the system scan.
        scanRefCount--
        when {
            scanRefCount > 0 -> { }
            // Nothing to stop when no system scan is running.
            leScanner == null -> { }
            else -> {
                // An IllegalStateException from stopScan is ignored so leScanner and the listener
                // are still updated.
                try {
                    leScanner?.stopScan(scanCallback)
                } catch (e: IllegalStateException) { }
                leScanner = null
                listener?.onStateChanged()
            }
        }
        // The receiver is released once scanning fully stops, whether or not a system scan ran.
        if (scanRefCount <= 0 && receiverRegistered) {
            receiverRegistered = false
            context.unregisterReceiver(stateReceiver)
        }
    }

    override fun setListener(listener: ScanListener) {
        this.listener = listener
    }

    override fun connect(ectx: DeferredTask, device: ScanDevice): Promise<Unit, DeviceError, Unit>? {
        // Only BleDevice is handled; any other device type gets null.
        if (device is BleDevice) {
            when {
                // A device in any state but Disconnected gets an already-rejected promise, so a
                // second connect cannot interleave.
                device.state != DeviceState.Disconnected -> return DeferredObject<Unit,DeviceError,Unit>()
                    .reject(DeviceError.AlreadyConnected)
                else -> {
                    device.setState(DeviceState.Connecting)
                    // The child task gets 15000L as its timeout. next drives the retry action and
                    // ConnectedHandler, and done goes to DoneHandler in an always step, which runs
                    // on both resolve and reject.
                    val (done, next) = DeferredTask.childWithTimeout(ectx, 15000L)
                    return device.enqueue(BleDevice.Companion.ConnectRetryAction(device, next))
                        .then(
                            device.ConnectedHandler(
                                next
                            )
                        )
                        .always(device.StateHandler())
                        .always(BleDevice.DoneHandler(done))
                }
            }
        }
        return null
    }

    override fun disconnect(ectx: DeferredTask, device: ScanDevice): Promise<Unit, DeviceError, Unit>? {
        return if (device is BleDevice) {
            // Disconnect is left to the device itself; ectx is not used.
            device.disconnect()
        } else {
            null
        }
    }

    override fun findDevice(identifier: String): ScanDevice? {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val bluetoothAdapter = bluetoothManager?.adapter
        return when {
            // Only a well-formed Bluetooth hardware address is looked up, and the result is still
            // null unless the device's name maps to a supported source.
            BluetoothAdapter.checkBluetoothAddress(identifier) -> {
                 bluetoothAdapter?.getRemoteDevice(identifier)?.let {
                     createDevice(it, null)
                 }
            }
            else -> null
        }
    }
}
