/*
 * Keeps security and VPN state as key-value pairs in a private SharedPreferences file, reached
 * through the companion object accessor without creating an instance. Each getter and setter opens
 * the file by getFileName() and reads or writes one key taken from the matching key getter, so a
 * value is found only when both sides use the same key method. Setters write with commit(), which
 * blocks until the write finishes, while clearPrefs uses the asynchronous apply(). The file name
 * string is identical to the one in UserPrefs, so both classes share a single file.
 */
package app.storage

import android.annotation.SuppressLint
import android.content.Context

class SecurityPrefs {

    companion object accessor {

        /**
         * Same literal as UserPrefs.fileName, so key strings here must stay distinct from the ones
         * in UserPrefs.
         */
        private val fileName : String = "com.ijura.mobilethreatdefense.FilesInfo"

        fun getFileName() : String  {

            return fileName

        }

        private val securityStatusKey : String = "Security status"

        fun getSecurityStatusKey() : String {
            return securityStatusKey
        }

        private val sslCertUriKey : String = "SSL Cert Uri"

        fun getSslCertUriKey() : String {
            return sslCertUriKey
        }

        private val vpnProfileDataKey: String = "VPN Profile Data"

        fun getVpnProfileDataKey() : String {
            return vpnProfileDataKey
        }

        private val vpnProfileUriKey : String = "VPN Profile Uri"

        fun getVpnProfileUriKey() : String {
            return vpnProfileUriKey
        }

        private val vpnStatusKey : String = "VPN status"

        fun getVpnStatusKey() : String {
            return vpnStatusKey
        }

        /**
         * Removes every key in the shared file, including the ones UserPrefs writes; apply()
         * returns before the disk write completes.
         */
        fun clearPrefs(context: Context) {
            val sharedPref = context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)

            with (sharedPref.edit()) {
                clear()
                apply()
            }
        }

        fun getSslCertUri(context: Context) : String? {
            return context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                .getString(getSslCertUriKey(), null)
        }

        /**
         * Never actually returns null: a missing key reads as false.
         */
        fun getSecurityStatus(context: Context) : Boolean? {
            return context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                .getBoolean(getSecurityStatusKey(), false)
        }

        /**
         * Returns null both for a null context and when no profile data has been stored.
         */
        fun getVpnProfileData(context: Context?) : String? {
            return context?.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                ?.getString(getVpnProfileDataKey(), null)
        }

        fun getVpnProfileUri(context: Context) : String? {
            return context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                .getString(getVpnProfileUriKey(), null)
        }

        /**
         * Like getSecurityStatus, a missing key reads as false rather than null.
         */
        fun getVpnStatus(context: Context) : Boolean? {
            return context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                .getBoolean(getVpnStatusKey(), false)
        }

        /**
         * Passing null removes the key, so getSslCertUri then returns null again.
         */
        @SuppressLint("ApplySharedPref")
        fun setSslCertUri(context: Context, sslCertUri: String?) {
            with (context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE).edit()) {
                putString(getSslCertUriKey(), sslCertUri).commit()
            }
        }

        // A null status leaves the stored value unchanged
        fun setSecurityStatus(context: Context, securityStatus: Boolean?) {

            val sharedPref = context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)

            if (securityStatus != null) {

                with (sharedPref.edit()) {

                    // commit() blocks until the file is written; its boolean result is not
                    // checked.
                    putBoolean(getSecurityStatusKey(), securityStatus).commit()

                }

            }

        }

        /**
         * Data and uri are committed separately, data first; a null argument removes its key, so
         * getVpnProfileData or getVpnProfileUri reads null afterwards.
         */
        @SuppressLint("ApplySharedPref")
        fun setVpnProfile(context: Context, profileData: String?, profileUri: String?) {

            val sharedPref = context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)

            with (sharedPref.edit()) {

                putString(getVpnProfileDataKey(), profileData).commit()

            }

            with (sharedPref.edit()) {

                putString(getVpnProfileUriKey(), profileUri).commit()

            }

        }

        // A null status leaves the stored value unchanged
        fun setVpnStatus(context: Context, vpnStatus: Boolean?) {

            val sharedPref = context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)

            if (vpnStatus != null) {

                with (sharedPref.edit()) {

                    putBoolean(getVpnStatusKey(), vpnStatus).commit()

                }

            }

        }

    }

}
