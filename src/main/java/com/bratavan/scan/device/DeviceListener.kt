/*
 * Callback a scan device uses to report that its own state changed.
 */
package com.bratavan.scan.device

interface DeviceListener {
    fun onDeviceChanged(device: ScanDevice)
}
