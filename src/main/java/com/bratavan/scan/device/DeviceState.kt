/*
 * Connection states of a scan device, each with a translated display label; DeviceScanner treats
 * only Ready as connected when scanning and purging.
 */
package com.bratavan.scan.device

import com.bratavan.firebase.TranslationStore

enum class DeviceState {
    Disconnected, Connecting, Locked, Ready;

    /**
     * Labels come from the translation store.
     */
    val label: String get() {
        return when(this) {
            Disconnected -> TranslationStore.translate("Scan_DeviceState_NotConnected")
            Connecting -> TranslationStore.translate("Scan_DeviceState_Connecting")
            Locked -> TranslationStore.translate("Scan_DeviceState_Unauthorized")
            Ready -> TranslationStore.translate("Scan_DeviceState_Ready")
        }
    }
}
