/*
 * Wraps one Bluetooth LE peripheral as a ScanDevice, holding its signal strength, connection state
 * and GATT link, and turns the callback-based GATT API into jdeferred promises. Reads, writes and
 * descriptor writes go through one FIFO operation queue, so only one runs at a time. Each one
 * discovers services when needed, registers a pending deferred keyed by UUID, and then issues the
 * GATT call. gattCallback posts every reply to the main-thread handler, which settles the matching
 * deferred, so the queue, the pending maps and the gatt handle are only changed on the main
 * thread, as the assertions require. Timeouts come from DeferredTask contexts: when a context's
 * done fires, any deferred tied to it that is still pending is rejected with Timeout, and
 * disconnect rejects everything else still outstanding.
 */
package com.bratavan.scan.device.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothDevice.TRANSPORT_LE
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.bratavan.firebase.DeferredTask
import com.bratavan.firebase.rejectIfPending
import com.bratavan.firebase.resolveAfterDelay
import com.bratavan.firebase.resolveIfPending
import com.bratavan.colorimetry.Observation
import com.bratavan.colorimetry.ObservationSource
import com.bratavan.scan.device.DeviceError
import com.bratavan.scan.device.DeviceListener
import com.bratavan.scan.device.DeviceState
import com.bratavan.scan.device.ScanDevice
import io.sentry.Sentry
import java.util.ArrayDeque
import java.util.Date
import java.util.UUID
import kotlin.math.pow
import org.jdeferred.AlwaysCallback
import org.jdeferred.Deferred
import org.jdeferred.DoneCallback
import org.jdeferred.DonePipe
import org.jdeferred.FailCallback
import org.jdeferred.FailPipe
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject

@SuppressLint("MissingPermission")
class BleDevice(
    val context: Context,
    val device: BluetoothDevice,
    var rssi: Int
) : ScanDevice {
    /**
     * Sets the source type, which otherwise stays NixPro.
     */
    constructor(context: Context, device: BluetoothDevice, source: ObservationSource, rssi: Int) : this(context, device, rssi) {
        sourceType = source
    }

    // ScanDevice: the distance from the last RSSI assumes -59 dBm at one metre.
    override var sourceType = ObservationSource.NixPro
        private set
    override val address: String get() = device.address
    override val txPower: Float? = null
    /**
     * Worked values: rssi -79 gives 10^((-59+79)/20) = 10 m, and rssi -59 gives 1 m. An rssi of 0
     * is treated as no reading and gives 0.
     */
    override val distance: Float get() = if (rssi == 0) 0f else 10.0.pow((-59.0 - rssi) / 20.0).toFloat()
    /**
     * While the device is Ready, the getter returns the current time, so the stored value only
     * shows once the device has left Ready.
     */
    override var lastSeen = Date()
        get() = if (state == DeviceState.Ready) Date() else field
        private set
    override var state = DeviceState.Disconnected
        private set
    override val info: List<Pair<String, String>> get() = listOf(
        "Scan_Device_Type" to sourceType.label,
        "Scan_Device_State" to state.label)
    /**
     * There is a single owner: registerListener replaces any earlier one, and setState and RSSI
     * updates report only to it.
     */
    private var owner: DeviceListener? = null

    override fun registerListener(l: DeviceListener) {
        owner = l
    }

    /**
     * RSSI is copied only from another BleDevice, but lastSeen is copied from any ScanDevice. If
     * the other device is Ready, its getter yields the current time.
     */
    override fun mergeFrom(other: ScanDevice) {
        if (other is BleDevice) rssi = other.rssi
        lastSeen = other.lastSeen
    }

    /**
     * The owner is told only on a real change, so when the GATT listener and StateHandler both
     * report Disconnected, one notification goes out.
     */
    internal fun setState(newState: DeviceState) {
        if (newState != state) {
            state = newState
            owner?.onDeviceChanged(this)
        }
    }

    // The measuring protocol of the device is not part of this code, so a scan cannot be read.
    override fun scan(store: DeferredTask): Promise<Observation, DeviceError, kotlin.Unit> =
        AndroidDeferredObject<Observation, DeviceError, kotlin.Unit>().reject(
            if (state == DeviceState.Ready) DeviceError.ProtocolError else DeviceError.NotConnected)

    /**
     * Nothing is done at the BLE level, and the promise resolves at once.
     */
    override fun reset(store: DeferredTask): Promise<Unit, DeviceError, kotlin.Unit> =
        AndroidDeferredObject<Unit, DeviceError, kotlin.Unit>().resolve(kotlin.Unit)

    /**
     * Goes through disconnect, so it must be called on the main thread for that method's
     * assertion.
     */
    override fun release() {
        disconnect()
    }

    // After the link is up the device follows the GATT link's disconnects and RSSI.
    inner class ConnectedHandler(private val ectx: DeferredTask) : DonePipe<Unit, Unit, DeviceError, kotlin.Unit> {
        /**
         * Runs after the connect chain resolves and installs the listener that maps link loss to
         * the Disconnected state and RSSI updates to owner notifications. It calls touch, so it
         * must run on the main thread, and it passes the result through unchanged so it can sit
         * mid-chain.
         */
        override fun pipeDone(result: Unit): Promise<Unit, DeviceError, kotlin.Unit> {
            listener = object : Listener {
                override fun onDisconnected(device: BleDevice) = setState(DeviceState.Disconnected)
                override fun onRssiChanged(device: BleDevice) { owner?.onDeviceChanged(this@BleDevice) }
            }
            touch()
            return AndroidDeferredObject<Unit, DeviceError, kotlin.Unit>().resolve(result)
        }
    }

    /**
     * Maps the outcome of a chain through setState: resolved becomes Ready, and rejected becomes
     * Disconnected.
     */
    inner class StateHandler : AlwaysCallback<Unit, DeviceError> {
        override fun onAlways(state: Promise.State, resolved: Unit?, rejected: DeviceError?) =
            setState(if (state == Promise.State.RESOLVED) DeviceState.Ready else DeviceState.Disconnected)
    }

    /**
     * Runs the closure on either outcome and ignores both the result and the error.
     */
    class DoneHandler(private val done: () -> kotlin.Unit) : AlwaysCallback<Unit, DeviceError> {
        override fun onAlways(state: Promise.State, resolved: Unit?, rejected: DeviceError?) = done()
    }

    /**
     * Set only by a successful STATE_CONNECTED callback and cleared by disconnect. connect,
     * discoverServices and the operations treat a non-null value as a live link.
     */
    var gatt: BluetoothGatt? = null
    /**
     * Set by ConnectedHandler. gattCallback and disconnect call it on the main thread.
     */
    var listener: Listener? = null

    /**
     * Holds the one connect attempt in flight. Later connect calls get its promise until the state
     * callback or the timeout clears it.
     */
    private var connectDeferred: Deferred<Unit, DeviceError, kotlin.Unit>? = null
    /**
     * Holds the one service discovery in flight, shared the same way as connectDeferred.
     */
    private var discoverDeferred: Deferred<List<BluetoothGattService>, DeviceError, kotlin.Unit>? = null

    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Holds at most one pending read per characteristic UUID, so a second read of the same UUID
     * replaces the first entry.
     */
    private var readDeferreds = HashMap<UUID, Deferred<ByteArray, DeviceError, kotlin.Unit>>()
    /**
     * Holds pending writes as a FIFO list per UUID. Characteristic writes and descriptor writes
     * share this map, keyed by their own UUIDs.
     */
    private var writeCallbacks = HashMap<UUID, MutableList<Deferred<Unit, DeviceError, kotlin.Unit>>>()
    /**
     * Lists the notification callbacks per characteristic UUID, added by subscribe and removed
     * when that subscription's context ends.
     */
    private var notifyListeners = HashMap<UUID, MutableList<((ByteArray) -> kotlin.Unit)>>()
    /**
     * Updated by touch after successful reads, successful writes and a completed connect.
     */
    private var lastActivity = Date()

    interface Listener {
        /** Callback indicating when BLE has disconnected. (Main thread) */
        fun onDisconnected(device: BleDevice)

        /** Callback indicating when BLE RSSI has changed. (Main thread) */
        fun onRssiChanged(device: BleDevice)
    }

    // GATT Callbacks

    private val gattCallback = object : BluetoothGattCallback() {
        // Platform callbacks arrive off the main thread unless a handler was passed, so the body
        // is posted to keep every state change on the main thread.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            this@BleDevice.gatt = gatt
                            connectDeferred?.let {
                                it.resolveIfPending(kotlin.Unit)
                            }
                        }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            connectDeferred?.let {
                                it.rejectIfPending(DeviceError.Unreachable)
                            }
                            // The link is gone: the handle is closed, pending work rejected and
                            // the listener told.
                            disconnect()
                        }
                    }

                    // Any successful state change, including intermediate ones, drops
                    // connectDeferred once the cases above have settled it. The timeout closure in
                    // connect keeps its own reference.
                    connectDeferred = null
                } else { // gatt error
                    // With an error status, only a disconnect is acted on. Other states leave
                    // connectDeferred pending until the task context's timeout rejects it.
                    when (newState) {
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            connectDeferred?.let {
                                it.rejectIfPending(DeviceError.Unreachable)
                            }
                            connectDeferred = null
                            // assume disconnected
                            disconnect()
                        }
                    }
                }
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Read now: the characteristic holds only the latest value once the post runs.
            val value = characteristic.value
            handler.post {
                // Notifications for a UUID with no registered callbacks are dropped.
                val listeners = notifyListeners[characteristic.uuid] ?: listOf()
                listeners.forEach  { it.invoke(value) }
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handler.post {
                // The entry is removed before it is settled, and a failure status becomes
                // Unreachable.
                val d = readDeferreds[characteristic.uuid]
                if (d != null) {
                    readDeferreds.remove(characteristic.uuid)
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        d.resolveIfPending(characteristic.value)
                    } else {
                        d.rejectIfPending(DeviceError.Unreachable)
                    }
                }
                // A successful read counts as activity even when no pending read matched it.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    touch()
                }
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handler.post {
                val callbacks = writeCallbacks[characteristic.uuid]
                if (callbacks != null && callbacks.size > 0) {
                    // Replies are matched in FIFO order: the oldest pending write for this UUID is
                    // the one completed.
                    val deferred = callbacks.removeAt(0)
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        deferred.resolveIfPending(kotlin.Unit)
                    } else {
                        deferred.rejectIfPending(DeviceError.Unreachable)
                    }
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    touch()
                }
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post {
                // Uses the same writeCallbacks map as characteristic writes, keyed by the
                // descriptor's UUID, so writeDescriptorNow's deferred is settled here.
                val callbacks = writeCallbacks[descriptor.uuid]
                if (callbacks != null && callbacks.size > 0) {
                    val deferred = callbacks.removeAt(0)
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        deferred.resolveIfPending(kotlin.Unit)
                    } else {
                        deferred.rejectIfPending(DeviceError.Unreachable)
                    }
                }

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    touch()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    discoverDeferred?.let {
                        // Resolves with the full service list. Callers look up their own service
                        // and characteristic afterwards.
                        it.resolveIfPending(gatt.services)
                    }
                } else {
                    discoverDeferred?.let {
                        it.rejectIfPending(DeviceError.Unreachable)
                    }
                }

                // Cleared on success and failure alike, so the next discoverServices call can
                // start a new discovery if the service list is still empty.
                discoverDeferred = null
            }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The stored rssi feeds distance, and the listener installed by
                    // ConnectedHandler forwards the change to the owner.
                    this@BleDevice.rssi = rssi
                    listener?.onRssiChanged(this@BleDevice)
                }
            }
        }
    }

    // Pending Work Queue

    private val operationQueue = ArrayDeque<() -> kotlin.Unit>()

    /**
     * Called only through ConnectRetryAction, once for each retry attempt, with that attempt's
     * timeout context.
     */
    private fun connect(ectx: DeferredTask): Promise<Unit, DeviceError, kotlin.Unit> {
        assert(Looper.myLooper() == Looper.getMainLooper())

        val deferred = AndroidDeferredObject<Unit, DeviceError, kotlin.Unit>()
        // The shortcut needs both a stored handle and the manager reporting a GATT connection. A
        // stale handle without a platform connection falls through to a new connectGatt.
        if (gatt != null && bluetoothManager != null &&
            bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
            return deferred.resolve(kotlin.Unit)
        }

        // A concurrent call joins the attempt already in flight instead of opening a second
        // connection.
        if (connectDeferred != null) return connectDeferred!!.promise()
        connectDeferred = deferred

        try {
            // Oreo and later request the LE 1M PHY and deliver callbacks on the main handler.
            // Marshmallow through Nougat request LE transport, and older versions use the default
            // transport. autoConnect is false in every branch, which makes a direct connection
            // attempt.
            val c = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                device.connectGatt(context, false, gattCallback, TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                device.connectGatt(context, false, gattCallback, TRANSPORT_LE)
            } else {
                device.connectGatt(context, false, gattCallback)
            }
            // When the task context ends before the link is up, the attempt is rejected with
            // Timeout and the half-open connection torn down and closed so a later call can retry.
            ectx.done.then(DoneCallback { _ ->
                if (deferred.isPending) {
                    deferred.reject(DeviceError.Timeout)
                    c.disconnect()
                    c.close()
                    connectDeferred = null
                }
            })
        } catch (e: IllegalStateException) {
            // An IllegalStateException from connectGatt is reported to Sentry and turned into
            // ProtocolError.
            Sentry.getStoredClient()?.sendException(e)
            return deferred.reject(DeviceError.ProtocolError)
        }

        return deferred.then(DoneCallback { _ -> })
    }

    /**
     * Resolves at once. With no handle, nothing is cleared and the listener is not told.
     */
    fun disconnect(): Promise<Unit, DeviceError, kotlin.Unit> {
        assert(Looper.myLooper() == Looper.getMainLooper())

        val deferred = AndroidDeferredObject<Unit, DeviceError, kotlin.Unit>()

        val gatt = gatt ?: return deferred.resolve(kotlin.Unit)

        // The handle is closed and cleared before pending work is rejected, so code reacting to
        // those rejections finds gatt null.
        gatt.close()

        this.gatt = null

        // Clear pending work

        notifyListeners.clear()

        // Each pending read fails with NotConnected and is then dropped with the old map.
        readDeferreds.forEach {
            it.value.rejectIfPending(DeviceError.NotConnected)
        }
        // A new map is made rather than clearing the old one. A timeout closure in
        // writeCharacteristicNow that still holds a list from the old map then only edits that
        // detached list.
        readDeferreds = HashMap()

        writeCallbacks.forEach {
            it.value.forEach {
                it.rejectIfPending(DeviceError.NotConnected)
            }
        }
        writeCallbacks = HashMap()

        // A discovery in flight also fails with NotConnected, so callers waiting on it in readNow,
        // subscribe or writeCharacteristicNow fail too.
        discoverDeferred?.let { it.rejectIfPending(DeviceError.NotConnected) }
        discoverDeferred = null

        // Notify listener
        listener?.onDisconnected(this)

        return deferred.resolve(kotlin.Unit)
    }

    // Operations

    fun readCharacteristic(ectx: DeferredTask, characteristic: DeviceCache): Promise<ByteArray, DeviceError, kotlin.Unit> {
        // Queued. Each attempt runs readNow under its own timeout context, with up to five tries
        // (see runWithDefaultRetry), and cached bytes satisfy it without any GATT traffic.
        return enqueue {
            runWithDefaultRetry(this, ectx) { ectx2 ->
                readNow(this, ectx2, characteristic)
            }
        }
    }

    fun writeCharacteristic(ectx: DeferredTask, characteristic: DeviceCache,
                            authenticated: Boolean): Promise<Unit, DeviceError, kotlin.Unit> {
        return enqueue {
            // Writes a single byte, -1 when authenticated and 0 otherwise. There is no retry
            // wrapper, but writeCharacteristicNow bounds the attempt at 15 s.
            writeCharacteristicNow(this, ectx, characteristic,
                if (authenticated) byteArrayOf(-1) else byteArrayOf(0))
        }
    }

    /**
     * Resolves with the bytes of the first notification only. The callback stays registered until
     * the child context's done fires. Subscribe itself is not queued; only its descriptor write
     * is.
     */
    fun subscribe(ectx: DeferredTask, characteristic: DeviceCache): Promise<ByteArray, DeviceError, kotlin.Unit> {
        lateinit var cb: ((ByteArray) -> kotlin.Unit)
        // From here on, ectx is the child context that scopes this subscription.
        val (signal, ectx) = DeferredTask.childOf(ectx)
        val deferred = AndroidDeferredObject<ByteArray, DeviceError, kotlin.Unit>()
        cb = { data ->
            signal()
            deferred.resolveIfPending(data)
        }
        assert(Looper.myLooper() == Looper.getMainLooper())
        discoverServices(ectx).then(DoneCallback { _ ->
            val gatt = gatt
            val char = gatt?.getService(characteristic.service)
                ?.getCharacteristic(characteristic.uuid)
            val gatt2 = this@BleDevice.gatt
            // On a missing GATT or characteristic the returned promise fails as not connected.
            if (gatt2 == null || char == null) {
                deferred.reject(DeviceError.NotConnected)
                return@DoneCallback
            }
            // Callbacks are appended, so several subscribers can share one characteristic UUID.
            val listeners = notifyListeners[characteristic.uuid] ?: ArrayList()
            listeners.add(cb)
            notifyListeners[characteristic.uuid] = listeners
            gatt2.setCharacteristicNotification(char, true)
            // The promise does not wait for the descriptor write. If the descriptor is absent,
            // only setCharacteristicNotification is done.
            val descriptor = char.getDescriptor(clientConfigUuid)
            descriptor?.let {
                writeDescriptor(this, ectx, it, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }
            // When the subscription's context ends, notifications are turned off and only this
            // subscriber's callback is removed. The UUID key is dropped when no callbacks are
            // left.
            ectx.done.then(DoneCallback { _ ->
                this@BleDevice.gatt?.setCharacteristicNotification(char, false)
                val lst = notifyListeners[characteristic.uuid]?.filter { it != cb } ?: listOf()
                if (lst.isEmpty()) {
                    notifyListeners.remove(characteristic.uuid)
                } else {
                    notifyListeners[characteristic.uuid] = ArrayList(lst)
                }
            })
        }, FailCallback<DeviceError> { deferred.rejectIfPending(it) })
        return deferred
    }

    fun touch() {
        assert(Looper.myLooper() == Looper.getMainLooper())
        // Records activity time. It is called after successful reads, successful writes and a
        // completed connect.
        lastActivity = Date()
    }

    // MARK: - Private Helpers

    private fun discoverServices(ectx: DeferredTask): Promise<List<BluetoothGattService>, DeviceError, kotlin.Unit> {
        assert(Looper.myLooper() == Looper.getMainLooper())
        // With no link this fails as NotConnected. Otherwise it reuses services the platform
        // already holds, joins a discovery in flight, or starts a new one.
        val deferred = AndroidDeferredObject<List<BluetoothGattService>, DeviceError, kotlin.Unit>()
        val gatt = gatt ?: return deferred.reject(DeviceError.NotConnected)
        if (gatt.services.isNotEmpty()) {
            return deferred.resolveIfPending(gatt.services)
        }

        if (this.discoverDeferred != null) return this.discoverDeferred!!.promise()
        this.discoverDeferred = deferred

        // If the task context ends first, this discovery is rejected with Timeout.
        ectx.done.then(DoneCallback { _ ->
            if (deferred.isPending) {
                deferred.reject(DeviceError.Timeout)
            }
        })

        // A false return means no onServicesDiscovered callback will come, so the slot is cleared
        // and the call fails as Unreachable.
        if (gatt.discoverServices()) {
            return deferred
        }

        this.discoverDeferred = null
        return deferred.reject(DeviceError.Unreachable)
    }

    // Pending work queue

    private fun startNextOperation() {
        // Invokes the head of the queue without removing it. The head is removed only when its
        // promise settles.
        operationQueue.peek()?.invoke()
    }

    /**
     * The queue head is the running operation. The factory is called only when its turn comes, and
     * its outcome is copied to the returned deferred. Example: with A running, adding B makes the
     * size 2, so B waits; when A settles, A is removed and B is invoked.
     */
    fun <D, F, P> enqueue(factory: () -> Promise<D, F, P>): Promise<D, F, P> {
        assert(Looper.myLooper() == Looper.getMainLooper())
        val deferred = AndroidDeferredObject<D, F, P>()
        operationQueue.add({
            factory().then(DoneCallback<D> { result ->
                deferred.resolve(result)
                operationQueue.remove()
                startNextOperation()
            }, FailCallback<F> { error ->
                deferred.reject(error)
                operationQueue.remove()
                startNextOperation()
            })
        })
        // A size of 1 means the queue was empty and nothing was running.
        if (operationQueue.size == 1) startNextOperation() // we added the first item
        return deferred
    }

    // Helpers

    @SuppressLint("CheckResult")
    private fun <T> attemptWithRetry(
        ectx: DeferredTask,
        action: (DeferredTask) -> Promise<T, DeviceError, kotlin.Unit>,
        timeoutMs: Long, retryMs: Long,
        retries: Int): Promise<T, DeviceError, kotlin.Unit> {
        // If the outer context has already ended, the call fails as Unreachable without trying.
        if (ectx.isDone()) {
            return AndroidDeferredObject<T, DeviceError, kotlin.Unit>().reject(DeviceError.Unreachable)
        }

        // Each attempt gets its own child context with timeoutMs, so one slow attempt times out
        // without ending the outer context.
        val (signal, innerCtx) = DeferredTask.childWithTimeout(ectx, timeoutMs)

        return action(innerCtx).then(DonePipe<T, T, DeviceError, kotlin.Unit> {
            signal()
            AndroidDeferredObject<T, DeviceError, kotlin.Unit>().resolve(it)
        }, FailPipe<DeviceError, T, DeviceError, kotlin.Unit> {
            // A retry happens only when retries remain, the error is not UnauthorizedDevice, and
            // the outer context is still running. Otherwise the last error is passed on.
            if (retries > 0 && it != DeviceError.UnauthorizedDevice && !ectx.isDone()) {
                // delay with the surrounding context
                resolveAfterDelay<kotlin.Unit, DeviceError, kotlin.Unit>(ectx, retryMs, kotlin.Unit).then(DonePipe<kotlin.Unit, T, DeviceError, kotlin.Unit> {
                    attemptWithRetry(ectx, action, timeoutMs, retryMs, retries - 1)
                })
            } else {
                AndroidDeferredObject<T, DeviceError, kotlin.Unit>().reject(it).promise()
            }
        })
    }

    // Common constants

    companion object {
        /**
         * The descriptor looked up by this UUID is the one subscribe writes with
         * ENABLE_NOTIFICATION_VALUE.
         */
        private val clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /// Runs an action with the default timeout and retry settings.
        private fun <T> runWithDefaultRetry(device: BleDevice,
                                    ectx: DeferredTask,
                                    action: (DeferredTask) -> Promise<T, DeviceError, kotlin.Unit>): Promise<T, DeviceError, kotlin.Unit> {
            // Allows 3000 ms per attempt, a 500 ms pause and 4 retries, so up to 5 attempts. The
            // worst case is about 5 × 3 s + 4 × 0.5 s = 17 s, less if the outer context ends
            // first.
            return device.attemptWithRetry(ectx, action, 3000L, 500L, 4)
        }

        /// Runs an action with the given timeout and retry settings.
        private fun <T> runWithRetry(device: BleDevice,
                                     ectx: DeferredTask,
                             action: (DeferredTask) -> Promise<T, DeviceError, kotlin.Unit>,
                             timeoutMs: Long, retryMs: Long,
                             retries: Int): Promise<T, DeviceError, kotlin.Unit> {
            // Same as runWithDefaultRetry, with the caller's timeout, pause and retry count.
            return device.attemptWithRetry(ectx, action, timeoutMs, retryMs, retries)
        }

        private fun readNow(device: BleDevice, ectx: DeferredTask, characteristic: DeviceCache): Promise<ByteArray, DeviceError, kotlin.Unit> {
            assert(Looper.myLooper() == Looper.getMainLooper())

            val id = device.device.address
            // The cache is keyed by the device address. A hit resolves at once, with no discovery
            // or read.
            val cached = characteristic.loadCachedBytes(device.context, id)
            if (cached != null) {
                return AndroidDeferredObject<ByteArray, DeviceError, kotlin.Unit>().resolve(cached)
            }
            return device.discoverServices(ectx).then(DonePipe<List<BluetoothGattService>, ByteArray, DeviceError, kotlin.Unit> { _ ->
                val d = AndroidDeferredObject<ByteArray, DeviceError, kotlin.Unit>()

                val gatt = device.gatt
                val char = gatt?.getService(characteristic.service)?.getCharacteristic(characteristic.uuid)
                val gatt2 = device.gatt
                if (gatt2 != null && char != null) {
                    // Registers the pending read that onCharacteristicRead settles, replacing any
                    // earlier entry for this UUID.
                    device.readDeferreds[characteristic.uuid] = d
                    ectx.done.then(DoneCallback { _ ->
                        if (d.isPending) {
                            d.reject(DeviceError.Timeout)
                        }
                    })
                    gatt2.readCharacteristic(char)
                } else {
                    d.reject(DeviceError.NotConnected)
                }

                // Bytes from a successful read are saved under this device's address, so later
                // reads of the characteristic come from the cache.
                d.promise().then(DoneCallback<ByteArray> {
                    characteristic.saveCachedBytes(device.context, device.device.address, it)
                })
            })
        }

        internal class ConnectRetryAction(private val device: BleDevice, private val ectx: DeferredTask): (() -> Promise<Unit, DeviceError, kotlin.Unit>) {
            override fun invoke(): Promise<Unit, DeviceError, kotlin.Unit> {
                // Allows 15 s per connect attempt, a 1 s pause and 3 retries, so up to 4 attempts,
                // about 63 s at worst unless the outer context ends first.
                return BleDevice.runWithRetry(device, ectx, { ectx -> device.connect(ectx) }, 15000L, 1000L, 3)
            }
        }

        private fun writeCharacteristicNow(device: BleDevice, ectx: DeferredTask,
                                           characteristic: DeviceCache, data: ByteArray):
                Promise<Unit, DeviceError, kotlin.Unit> {
            assert(Looper.myLooper() == Looper.getMainLooper())
            // The 15 s child context covers both service discovery and the write itself.
            val (signal, ectx) = DeferredTask.childWithTimeout(ectx, 15000L)
            return device.discoverServices(ectx).then(DonePipe<List<BluetoothGattService>, Unit, DeviceError, kotlin.Unit> { _ ->
                assert(Looper.myLooper() == Looper.getMainLooper())
                val deferred = AndroidDeferredObject<Unit, DeviceError, kotlin.Unit>()

                val gatt = device.gatt
                val char = gatt?.getService(characteristic.service)?.getCharacteristic(characteristic.uuid)

                // signal is called once the write settles, whichever way it goes.
                deferred.always { _, _, _ ->
                    signal()
                }

                if (gatt != null && char != null) {
                    // Added at the tail of this UUID's FIFO, so onCharacteristicWrite completes
                    // writes in the order they were issued.
                    val callbacks = device.writeCallbacks[characteristic.uuid] ?: ArrayList()
                    callbacks.add(deferred)
                    device.writeCallbacks[characteristic.uuid] = callbacks

                    // On timeout, the deferred leaves the pending list so it no longer counts
                    // among this UUID's writes.
                    ectx.done.then(DoneCallback { _ ->
                        if (deferred.isPending) {
                            callbacks.remove(deferred)
                            deferred.reject(DeviceError.Timeout)
                        }
                    })

                    // WRITE_TYPE_DEFAULT is a write with response, which is what produces the
                    // onCharacteristicWrite callback that settles the deferred.
                    char.writeType = WRITE_TYPE_DEFAULT
                    char.value = data
                    // writeCharacteristic returning false means no callback will arrive, so the
                    // deferred fails now and its queued entry leaves writeCallbacks, so the next
                    // write callback for this UUID completes the write it belongs to.
                    if (!gatt.writeCharacteristic(char)) {
                        callbacks.remove(deferred)
                        deferred.reject(DeviceError.Unreachable)
                    }
                } else {
                    deferred.reject(DeviceError.NotConnected)
                }

                deferred
            })
        }

        /**
         * Has no timeout of its own. The deferred is settled by onDescriptorWrite, by disconnect,
         * or at once when the write cannot be issued.
         */
        private fun writeDescriptorNow(device: BleDevice, descriptor: BluetoothGattDescriptor,
                                       data: ByteArray): Promise<Unit, DeviceError, kotlin.Unit> {
            val deferred = AndroidDeferredObject<Unit, DeviceError, kotlin.Unit>()

            val uuid = descriptor.uuid
            val callbacks = device.writeCallbacks[uuid] ?: ArrayList<Deferred<Unit, DeviceError, kotlin.Unit>>()
            callbacks.add(deferred)
            device.writeCallbacks[uuid] = callbacks

            descriptor.value = data
            // Without a GATT handle, or when the write is refused, it fails as Unreachable and its
            // entry leaves writeCallbacks, since no reply will come for it.
            device.gatt?.let {
                if (!it.writeDescriptor(descriptor)) deferred.reject(DeviceError.Unreachable)
            } ?: deferred.reject(DeviceError.Unreachable)
            if (deferred.isRejected) callbacks.remove(deferred)

            return deferred
        }

        private fun writeDescriptor(device: BleDevice, ectx: DeferredTask,
                                    descriptor: BluetoothGattDescriptor, data: ByteArray):
                Promise<Unit, DeviceError, kotlin.Unit> {
            // Queued behind reads and writes so the descriptor write does not overlap another GATT
            // operation.
            return device.enqueue {
                writeDescriptorNow(device, descriptor, data)
            }
        }
    }
}
