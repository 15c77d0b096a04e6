/*
 * Backend that exposes one shared DemoDevice and simulates connecting and disconnecting it with
 * main-looper delays. startScan reports the device only while demo mode is on, and findDevice
 * always returns null. connect puts the device into Connecting and schedules
 * DemoDevice.completeConnect one second later. disconnect rejects any pending scan or connect
 * before returning the device to Disconnected.
 */
package com.bratavan.scan.device.demo

import com.bratavan.firebase.DeferredTask
import com.bratavan.scan.device.DeviceError
import com.bratavan.scan.device.ScanBackend
import com.bratavan.scan.device.DeviceState
import com.bratavan.scan.device.ScanDevice
import com.bratavan.scan.device.ScanListener
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

class DemoScanner: ScanBackend {
    override fun setListener(listener: ScanListener) {
        this.listener = listener
    }

    override fun findDevice(identifier: String): ScanDevice? {
        return null
    }

    override fun connect(ectx: DeferredTask, device: ScanDevice): Promise<Unit, DeviceError, Unit>? {
        // Non-demo devices get null.
        if (device is DemoDevice) {
            val p = DeferredObject<Unit,DeviceError,Unit>()
            when {
                // Devices that are already connecting or connected get an immediately rejected
                // promise.
                device.state != DeviceState.Disconnected -> return p.reject(DeviceError.AlreadyConnected).promise()
                device.connectPromise != null -> return device.connectPromise!!.promise()
                else -> {
                    device.connectPromise = p
                    device.setState(DeviceState.Connecting)
                    // p is resolved by completeConnect after 1000 ms, provided the device is still
                    // Connecting.
                    device.handler.postDelayed({ DemoDevice.completeConnect(device) }, 1000)
                }
            }
            return p
        } else {
            return null
        }
    }

    override fun disconnect(ectx: DeferredTask, device: ScanDevice): Promise<Unit, DeviceError, Unit>? {
        if (device is DemoDevice) {
            val p = DeferredObject<Unit,DeviceError,Unit>()
            when {
                // Pending scan and connect promises are rejected with Unreachable so their callers
                // are not left waiting; an already Disconnected device just gets a resolved
                // promise.
                device.state != DeviceState.Disconnected -> {
                    device.scanPromise?.reject(DeviceError.Unreachable)
                    device.scanPromise = null
                    device.connectPromise?.reject(DeviceError.Unreachable)
                    device.connectPromise = null
                    device.setState(DeviceState.Disconnected)
                    device.owner?.onDeviceChanged(device)
                }
            }
            return p.resolve(Unit).promise()
        } else {
            return null
        }
    }

    private var listener: ScanListener? = null

    override fun startScan() {
        if (DemoDevice.isDemoActive()) {
            listener?.onDeviceFound(this, demoDevice)
        }
    }

    override fun stopScan() {
    }

    companion object {
        /**
         * A single instance shared by every DemoScanner, so its state persists across scans.
         */
        val demoDevice = DemoDevice(identifier = "00:00:00:00:00")
    }

}
