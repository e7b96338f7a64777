package app.storage

import android.annotation.SuppressLint
import android.content.Context
import android.util.Base64
import java.io.File

/**
 * The files the app downloads into internal storage, and the Wi-Fi monitor's running flag kept in
 * the shared preferences file.
 */
class FilesInfo {

    companion object accessor {

        private val wifiMonitorRunningKey : String = "Wifi Monitor Running"

        /**
         * Absolute path of the named file in the app's internal files directory.
         */
        fun getFilePath(context: Context, fileName: String) : String {
            return File(context.filesDir, fileName).absolutePath
        }

        /**
         * Reads the profile file whose path SecurityPrefs keeps as the VPN profile data and returns
         * its content Base64-encoded. Null when no path is stored.
         */
        fun readVpnProfile(context: Context) : String? {
            val path = SecurityPrefs.getVpnProfileData(context) ?: return null
            return Base64.encodeToString(File(path).readBytes(), Base64.DEFAULT)
        }

        @SuppressLint("ApplySharedPref")
        fun setWifiMonitorRunning(context: Context, running: Boolean) {
            with (context.getSharedPreferences(SecurityPrefs.getFileName(), Context.MODE_PRIVATE).edit()) {
                putBoolean(wifiMonitorRunningKey, running).commit()
            }
        }
    }
}
