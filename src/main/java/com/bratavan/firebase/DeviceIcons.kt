package com.bratavan.firebase

/**
 * Drawable ids of the device icons.
 */
object DeviceIcons {
    object Drawable {
        /**
         * Copied from R.drawable when Drawable is first loaded; nothing else is held here.
         */
        val device_icon_nix = R.drawable.device_icon_nix
    }
}
