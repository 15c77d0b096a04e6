/*
 * Caches a byte blob per device in private SharedPreferences, Base64-encoded, with a save
 * timestamp so stale entries are ignored on load.
 */
package com.bratavan.scan.device.ble

import android.content.Context
import android.util.Base64
import java.util.Date
import java.util.UUID

class DeviceCache(uuidStr: String, internal val service: UUID, internal val maxAgeMillis: Int) {
    internal val prefsName = "BleCache"
    internal val uuid = UUID.fromString(uuidStr)
    /**
     * Keys combine the device string and the UUID, so one device can hold separate entries per
     * UUID; the timestamp lives under the same key plus ":t".
     */
    internal fun keyFor(s: String) = "$s:$uuid"

    fun loadCachedBytes(ctx: Context, device: String) = run {
        // A non-positive maxAgeMillis disables the cache: nothing is saved and every load returns
        // null.
        if (maxAgeMillis > 0) {
            val now = Date().time
            val prefs = ctx.getSharedPreferences(prefsName, android.content.Context.MODE_PRIVATE)
            val key = keyFor(device)
            val keyT = "$key:t"
            // An entry is fresh while saveTime + maxAgeMillis >= now; e.g. saved at 1000 with a
            // max age of 5000, it is returned at 6000 and dropped at 6001. A missing timestamp
            // reads as 0.
            if (prefs.contains(key) && prefs.getLong(keyT, 0L) + maxAgeMillis >= now) {
                try {
                    Base64.decode(prefs.getString(key, ""), Base64.DEFAULT)
                } catch (e: Exception) {
                    // corrupt cache
                    null
                }
            } else {
                null
            }
        } else {
            null
        }
    }

    fun saveCachedBytes(ctx: Context, device: String, bytes: ByteArray) {
        if (maxAgeMillis > 0) {
            val key = keyFor(device)
            ctx.getSharedPreferences(prefsName, android.content.Context.MODE_PRIVATE).edit()
                .putString(key, Base64.encodeToString(bytes, Base64.DEFAULT))
                .putLong("$key:t", Date().time).apply()
        }
    }
}
