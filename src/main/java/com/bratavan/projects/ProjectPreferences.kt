/*
 * Opens the app's private "Projects" shared preferences file for the given context.
 */
package com.bratavan.projects

import android.content.Context
import android.content.SharedPreferences

class ProjectPreferences {

    companion object Helpers {

        fun getPreferences(context: Context): SharedPreferences {

            return context.getSharedPreferences("Projects", Context.MODE_PRIVATE)
        }
    }
}
