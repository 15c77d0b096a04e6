/*
 * Callbacks a backend uses to report scan state changes and each discovered device.
 */
package com.bratavan.scan.device

interface ScanListener {
    fun onStateChanged()
    fun onDeviceFound(scanner: ScanBackend, device: ScanDevice)
}
