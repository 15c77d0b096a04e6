/*
 * Binds to the DeviceScanner service from onStart to onStop and scans while bound. On connection
 * it registers itself as the scanner's listener, starts a scan and draws the list. Every listener
 * callback except onScanUpdated rebuilds the whole list from the scanner's current devices,
 * ignoring the index arguments. onStop undoes these steps in reverse order before unbinding.
 */
package com.bratavan.scan

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bratavan.scan.device.DeviceScanner
import com.bratavan.scan.device.ScanDevice
import com.bratavan.ui.NavigationFragment

/**
 * Lists the devices found while it is shown, nearest first; a tap connects one as the preferred
 * device.
 */
class DevicesFragment : Fragment(), DeviceScanner.ScanListener {
    private var scanner: DeviceScanner? = null
    private lateinit var list: LinearLayout
    private lateinit var empty: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_devices, container, false)
        list = view.findViewById(R.id.fragment_devices_list)
        empty = view.findViewById(R.id.fragment_devices_empty)
        return view
    }

    override fun onStart() {
        super.onStart()
        activity!!.bindService(Intent(activity, DeviceScanner::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        scanner?.removeListener(this)
        scanner?.stopScan()
        // With scanner null, taps on rows still on screen connect nothing, though they still pop
        // the fragment.
        scanner = null
        activity!!.unbindService(connection)
        super.onStop()
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The binder must be the scanner's own ScannerBinder; any other binder makes this cast
            // throw.
            val scanner = (binder as DeviceScanner.ScannerBinder).scanner
            this@DevicesFragment.scanner = scanner
            scanner.addListener(this@DevicesFragment)
            scanner.startScan()
            // Draws the devices already known before the first callback arrives.
            reload()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Only the reference is dropped; the list keeps showing its last rows until the next
            // reload.
            scanner = null
        }
    }

    private fun reload() {
        list.removeAllViews()
        // With no scanner bound the list is empty and the empty view shows.
        val devices = scanner?.devices ?: emptyList<ScanDevice>()
        empty.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
        for (device in devices) {
            val row = layoutInflater.inflate(R.layout.fragment_devices_device, list, false)
            row.findViewById<TextView>(R.id.fragment_devices_device_label).text = device.sourceType.label
            row.findViewById<TextView>(R.id.fragment_devices_device_status).text = device.state.label
            // Each row captures its own device, and the tap leaves this screen right after asking
            // for the connection.
            row.setOnClickListener {
                scanner?.connect(device, true)
                NavigationFragment.find(this)?.popFragment()
            }
            list.addView(row)
        }
    }

    override fun onScanUpdated() {}
    override fun onDeviceInserted(device: ScanDevice, index: Int) = reload()
    override fun onDeviceUpdated(device: ScanDevice) = reload()
    override fun onDevicesRemoved(indexes: List<Int>) = reload()
    override fun onDeviceSelected(device: ScanDevice) = reload()
    override fun onDeviceConnected(device: ScanDevice) = reload()
    override fun onDeviceDisconnected(device: ScanDevice) = reload()
}
