/*
 * Contract for a device-discovery backend: scanning is started and stopped, results go to one
 * listener, and connect or disconnect return jdeferred promises.
 */
package com.bratavan.scan.device

import com.bratavan.firebase.DeferredTask
import org.jdeferred.Promise

// Generic interface for device scanning.
interface ScanBackend {
    fun startScan()
    fun stopScan()
    fun setListener(listener: ScanListener)

    fun findDevice(identifier: String): ScanDevice?
    fun connect(ectx: DeferredTask, device: ScanDevice): Promise<Unit,DeviceError,Unit>?
    fun disconnect(ectx: DeferredTask, device: ScanDevice): Promise<Unit,DeviceError,Unit>?
}
