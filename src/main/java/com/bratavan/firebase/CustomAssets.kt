/*
 * Opens a stream on an app asset stored under the Custom asset folder.
 */
package com.bratavan.firebase

import java.io.InputStream

class CustomAssets {
    companion object {
        fun openCustomAsset(path: String): InputStream {
            return AppContext.requireApplication().applicationContext.assets.open("Custom/$path")
        }
    }
}
