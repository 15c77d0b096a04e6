package com.bratavan.scan.device

import com.bratavan.firebase.DeferredTask
import com.bratavan.colorimetry.Observation
import com.bratavan.colorimetry.ObservationSource
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import java.util.Date

/**
 * A scannable device whose merged data is refreshed by repeated discovery.
 */
interface ScanDevice {

    val distance: Float
    val address: String
    val sourceType: ObservationSource
    val lastSeen: Date
    val txPower: Float?
    val state: DeviceState
    val info: List<Pair<String, String>>

    fun scan(store: DeferredTask): Promise<Observation, DeviceError, Unit>
    /**
     * Copies newer discovery data from another instance for the same address into this one.
     */
    fun mergeFrom(other: ScanDevice)

    fun registerListener(l: DeviceListener)
    fun reset(store: DeferredTask): Promise<Unit, DeviceError, Unit>
    fun release()

    /**
     * Battery charge from 0 to 1, or null when the device does not report one.
     */
    fun batteryLevel(): Float? = null

    /**
     * Resolves once the device's key values are current; these devices hold them already.
     */
    fun subscribe(store: DeferredTask): Promise<Unit, DeviceError, Unit> = DeferredObject<Unit, DeviceError, Unit>().resolve(Unit)
}
