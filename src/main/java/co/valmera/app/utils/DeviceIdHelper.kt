/*
 * Reads the device's ANDROID_ID from the secure settings.
 */
package co.valmera.app.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/**
 * The device's identifiers.
 */
class DeviceIdHelper(private val context: Context) {

    /**
     * Read again on each access. An empty string comes back when the settings hold no value.
     */
    val androidId: String
        @SuppressLint("HardwareIds")
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
