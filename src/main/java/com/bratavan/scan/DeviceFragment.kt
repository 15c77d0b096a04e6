/*
 * Shows a scanned device's info as a list of translated key/value rows and keeps that list current
 * while the fragment is started. The rows are first built in onCreateView from device.info.
 * onStart binds to the DeviceScanner service, registering this fragment as a scan listener, and
 * subscribes the device through the current provider; both paths redraw the rows. onStop reverses
 * this. It unbinds, removes the listener, invokes the stored subscription function and creates a
 * fresh subscription/provider pair for the next start.
 */
package com.bratavan.scan

import com.bratavan.firebase.DeferredTask
import com.bratavan.firebase.TranslationStore
import com.bratavan.scan.device.DeviceScanner
import com.bratavan.scan.device.ScanDevice
import com.bratavan.ui.UIConfiguration
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.jdeferred.DoneCallback

class DeviceFragment: Fragment(), DeviceScanner.ScanListener {

    companion object {
        /**
         * The device is set directly on the new instance, and the view reads it when it is
         * created.
         */
        fun newInstance(device: ScanDevice): Fragment {
            val fragment = DeviceFragment()
            fragment.device = device

            return fragment
        }
    }

    private var scanner: DeviceScanner? = null
    /**
     * Paired with provider by DeferredTask.childOf. It is invoked in onStop and then replaced, so
     * each start/stop cycle uses its own pair.
     */
    private var subscription: (() -> Unit)
    private var provider: DeferredTask

    private lateinit var keyValueList: LinearLayout
    private lateinit var header: View

    var device: ScanDevice? = null

    init {
        val subscriptions: Pair<() -> Unit, DeferredTask> = DeferredTask.childOf(DeferredTask.create())
        subscription = subscriptions.first
        provider = subscriptions.second
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: android.os.Bundle?): View? {
        val view = inflater.inflate(com.bratavan.scan.R.layout.fragment_device, container, false)

        val ui = UIConfiguration.instance

        view.setBackgroundColor(ui.lightTintColor)

        keyValueList = view.findViewById(com.bratavan.scan.R.id.fragment_device_keyvalues)
        header = view.findViewById(com.bratavan.scan.R.id.fragment_device_header)

        // A null device or null info gives an empty list, so no rows are added.
        val keyValueList: List<Pair<String, String>> = device?.info ?: listOf()

        populateKeyValues(keyValueList)

        return view
    }

    override fun onStart() {
        super.onStart()

        // The non-null assertion throws if the fragment is not attached to an activity when
        // started.
        activity!!.bindService(
            Intent(activity, DeviceScanner::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )

        // When the device is null, nothing is subscribed. Otherwise the rows are rebuilt once the
        // returned promise resolves.
        device?.subscribe(provider)?.then(DoneCallback<Unit> {
            reloadKeyValues()
        })
    }

    override fun onStop() {
        activity!!.unbindService(serviceConnection)
        // Unbinding does not call onServiceDisconnected, so the scanner listener is removed here.
        serviceConnection.onServiceDisconnected(null)
        // Invoking the old subscription before replacing the pair means the next onStart
        // subscribes with a provider that has not been used before.
        subscription()
        val subscriptions: Pair<() -> Unit, DeferredTask> = DeferredTask.childOf(DeferredTask.create())
        subscription = subscriptions.first
        provider = subscriptions.second
        super.onStop()
    }

    private fun reloadKeyValues() {
        val keyValueList: List<Pair<String, String>> = device?.info ?: listOf()

        populateKeyValues(keyValueList)
    }

    private fun populateKeyValues(keyValues: List<Pair<String, String>>) {
        // Clearing first lets this method be called repeatedly without duplicating rows.
        keyValueList.removeAllViews()

        val typeface = UIConfiguration.instance.regularTypeface
        for ((index: Int, keyValue: Pair<String, String>) in keyValues.withIndex()) {
            val linearLayout = layoutInflater.inflate(R.layout.fragment_device_keyvalue, null)
            val key = linearLayout.findViewById<TextView>(R.id.fragment_device_keyvalue_key)
            val value = linearLayout.findViewById<TextView>(R.id.fragment_device_keyvalue_value)

            // Keys go through TranslationStore; values are shown unchanged.
            key.text = TranslationStore.translate(keyValue.first)
            value.text = keyValue.second
            value.typeface = typeface

            // The last row hides its separator. With three entries, only index 2 hides it; with
            // one entry, that single row hides it.
            if (index == keyValues.size - 1) {
                val separator = linearLayout.findViewById<View>(R.id.fragment_device_keyvalue_separator)
                separator.visibility = View.GONE
            }

            keyValueList.addView(linearLayout)
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast assumes the service returns a ScannerBinder and throws otherwise.
            val binder = service as DeviceScanner.ScannerBinder
            this@DeviceFragment.scanner = binder.scanner
            this@DeviceFragment.scanner?.addListener(this@DeviceFragment)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            this@DeviceFragment.scanner?.removeListener(this@DeviceFragment)
            this@DeviceFragment.scanner = null
        }
    }

    /**
     * Only onDeviceUpdated reacts. It redraws from this fragment's own device, whichever device
     * the callback names.
     */
    override fun onScanUpdated() {}
    override fun onDeviceConnected(device: ScanDevice) {}
    override fun onDeviceInserted(device: ScanDevice, index: Int) {}
    override fun onDeviceSelected(device: ScanDevice) {}

    override fun onDeviceUpdated(device: ScanDevice) {
        reloadKeyValues()
    }

    override fun onDevicesRemoved(indexes: List<Int>) {}
    override fun onDeviceDisconnected(device: ScanDevice) {}

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
