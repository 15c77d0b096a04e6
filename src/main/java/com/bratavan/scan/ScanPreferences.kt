/*
 * Gives the private SharedPreferences file named "Scan", opened through the application that
 * AppContext holds.
 */
package com.bratavan.scan

import android.content.Context
import android.content.SharedPreferences
import com.bratavan.firebase.AppContext

object ScanPreferences {
    fun getScanPreferences(): SharedPreferences =
        AppContext.requireApplication().getSharedPreferences("Scan", Context.MODE_PRIVATE)
}
