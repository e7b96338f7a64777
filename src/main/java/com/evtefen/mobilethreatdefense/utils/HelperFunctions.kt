/*
 * Static helpers used across the app's screens and services: toasts and dialogs, button state,
 * Realm record writes, session teardown, network-type detection, and loading and stopping the VPN
 * profile. Shared state lives in the companion object: the bound VPN profile and service, one
 * UiCallback listener and the pending network-check Timer, so every caller in the process sees the
 * same values. runGatewayCheck starts a ConnectionChecker, which pings off the main thread, then
 * picks a path by the stored user type, may call notifyReady or disconnectVpn, and schedules
 * another checker 10 seconds later. logout runs teardown in a fixed order: VPN, Wi-Fi monitor,
 * pending check, stored data, then the login screen after a delay.
 */
package com.evtefen.mobilethreatdefense.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog

import com.android.volley.VolleyError
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.services.WifiMonitorService
import com.evtefen.mobilethreatdefense.uipublicuser.dashboard.UpdateFlagTransaction
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginActivity

import androidx.core.content.ContextCompat
import androidx.core.util.PatternsCompat

import d.a.a.a.g

import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.j
import de.blinkt.openvpn.core.VpnStatus

import app.crypto.KeyTables
import app.storage.FilesInfo
import app.storage.SecurityFlagsRecord
import app.storage.TokenRecord
import app.storage.UserPrefs
import app.storage.VpnProfileRecord

import io.realm.Realm

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.URI
import java.util.Timer
import java.util.TimerTask

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONException
import org.json.JSONObject

/**
 * The annotation silences deprecation warnings for the whole class, which uses AsyncTask,
 * NetworkInfo and the no-argument Handler constructor; every helper is reached through the
 * companion, so callers never create an instance.
 */
@Suppress("DEPRECATION")
class HelperFunctions {
    /**
     * The companion's private fields are process-wide, so a value bound by one screen or service
     * is the one every later caller reads.
     */
    companion object {

        /**
         * Set by loadVpnProfile through bindVpnConfig after a successful parse and read back
         * through currentVpnConfig; stays null until a profile has been loaded.
         */
        private var vpnConfig: c.a.a.a? = null
        /**
         * Holds whatever service instance was last passed to bindVpnService; currentVpnService
         * returns it and nothing here clears it.
         */
        private var vpnService: OpenVPNService? = null

        fun bindVpnConfig(profile: c.a.a.a?) {
            vpnConfig = profile
        }

        fun bindVpnService(service: OpenVPNService?) {
            vpnService = service
        }

        /**
         * Stores the listener in the handleAlertBoxWithYesNo field; a later call replaces the
         * earlier listener.
         */
        fun registerAlertCallback(handleAlertBoxWithYesNo: HelperCallback) {
            this.handleAlertBoxWithYesNo = handleAlertBoxWithYesNo
        }


        /**
         * A null context shows nothing; any exception from building or showing the toast, such as
         * calling from a thread without a looper, is printed rather than thrown.
         */
        fun showShortToast(context: Context?, message: String) {
            try {
                context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Only the exact string "44" maps to "uk"; every other value, null and the empty string
         * included, falls to "us".
         */
        fun resolveCountryIso(countryCode: String?): String {
            return when (countryCode) {
                "44" -> "uk"
                else -> "us"
            }
        }

        fun showLongToast(context: Context?, message: String) {
            try {
                context?.let { Toast.makeText(it, message, Toast.LENGTH_LONG).show() }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * The disabled state also lowers alpha to 0.7 so the button reads as dimmed; enabling
         * restores full opacity, so calling this repeatedly with the same flag leaves the same
         * result.
         */
        fun setButtonEnabled(view: Button, enabled: Boolean) {
            if (enabled) {
                view.isEnabled = true
                view.isClickable = true
                view.alpha = 1.0f
            } else {
                view.isEnabled = false
                view.isClickable = false
                view.alpha = 0.7f
            }
        }

        fun showTooltip(context: Context, message: String, view: View) {

            val tip = g.j(context)
            tip.B(view)
            tip.J(message)
            tip.H(48)
            tip.C(true)
            tip.E(36f)
            tip.I(true)
            // getColor(id, theme) exists only from API 23, so older versions fall back to the
            // single-argument overload; the same split repeats for the second colour below.
            tip.D(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) context.resources.getColor(
                    R.color.adult_child_font,
                    context.theme
                ) else context.resources.getColor(R.color.adult_child_font)
            )
            tip.G(R.layout.tool_tip_text_lay, R.id.customtext)

            tip.K(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) context.resources.getColor(
                    R.color.white,
                    context.theme
                ) else context.resources.getColor(R.color.white)
            )

            tip.L(true)
            tip.F().P()
        }

        /**
         * The dialog cannot be dismissed by Back or an outside tap; the Ok listener is empty
         * because an AlertDialog button closes the dialog on its own after the click.
         */
        fun showChildProfileAlert(context: Context) {
            try {
                val alertDialog = AlertDialog.Builder(context)
                alertDialog.setMessage(context.getString(R.string.alert_dialog_for_child_profile))
                alertDialog.setCancelable(false)

                alertDialog.setPositiveButton("Ok") { dialog, which ->
                }
                alertDialog.show()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        fun isValidEmail(email: CharSequence): Boolean {
            return PatternsCompat.EMAIL_ADDRESS.matcher(email).matches()
        }

        /**
         * A null activity does nothing; otherwise the current activity finishes and the login
         * screen opens.
         */
        fun navigateToLogin(activity: Activity?) {
            try {
                if (activity != null) {
                    val intent = Intent(activity, LoginActivity::class.java)
                    // CLEAR_TASK only takes effect together with NEW_TASK; the pair removes the
                    // existing back stack so Back from the login screen cannot return to a
                    // signed-in screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.finish()
                    activity.startActivity(intent)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * The screen resizes above the soft keyboard instead of being covered by it.
         */
        fun configureWindow(activity: Activity) {
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        /**
         * Returns true only after the stored profile is Base64-decoded, parsed, converted and
         * bound; a null context, a decoding failure, an IOException or a ConfigParseError each
         * yield false.
         */
        fun loadVpnProfile(context: Context?): Boolean {
            if (context != null) {
                val configData: ByteArray
                try {
                    // readVpnProfile is expected to return Base64 text; decode throws
                    // IllegalArgumentException on malformed input, which is caught here and turned
                    // into false.
                    configData = Base64.decode(FilesInfo.accessor.readVpnProfile(context), Base64.DEFAULT)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return false
                }

                val config = ConfigParser()
                val isr =
                    InputStreamReader(ByteArrayInputStream(configData))

                // Only IOException and ConfigParseError are caught in this block, so any other
                // exception from converting or registering the profile reaches the caller.
                try {
                    config.parseConfig(isr)
                    bindVpnConfig(config.convertProfile())
                    // The assignment happens after bindVpnConfig, so it changes the object stored
                    // in vpnConfig itself, and the following call receives that changed object.
                    vpnConfig?.e = "examplevpn" // hardCode the name
                    j.f(context).a(vpnConfig)
                    Log.d("tls-auth", vpnConfig?.o.toString())
                    return true
                } catch (e: IOException) {
                    e.printStackTrace()
                    return false
                } catch (e: ConfigParser.ConfigParseError) {
                    e.printStackTrace()
                    return false
                }
            }
            return false
        }

        /**
         * The unchecked cast means a null or non-Activity context throws ClassCastException or
         * NullPointerException, which the outer catch prints, so no dialog appears in that case.
         */
        fun showLatestAppDialog(context: Context?) {
            try {

                // A finishing activity can no longer show a window, so the dialog is skipped then.
                if (!(context as Activity).isFinishing) {

                    val dialog = Dialog(context)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setContentView(R.layout.latest_app_dialog_layout)
                    dialog.setCancelable(false)

                    val proximaNovaRegular =
                        Typeface.createFromAsset(context.assets, "fonts/proximanovaregular.ttf")

                    val proximaNovaBold =
                        Typeface.createFromAsset(context.assets, "fonts/proximanovabold.ttf")

                    val btInstall =
                        dialog.findViewById<Button>(R.id.bt_install_app_update_dialog)

                    val tvDescription =
                        dialog.findViewById<TextView>(R.id.tv_description_app_update_dialog)

                    btInstall.setTypeface(proximaNovaBold)
                    tvDescription.setTypeface(proximaNovaRegular)

                    // Tries the store app first; only when no activity can handle that intent does
                    // it fall back to a browser URL, and any other failure, including the fallback
                    // failing, shows a toast.
                    btInstall.setOnClickListener {
                        try {
                            try {
                                val playStoreIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.vpnclient"))
                                // NEW_DOCUMENT with MULTIPLE_TASK opens the store in a separate
                                // task, and NO_HISTORY keeps that store screen off the back stack
                                // once the user leaves it.
                                playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)

                                context.startActivity(playStoreIntent)
                            } catch (anfe: ActivityNotFoundException) {
                                val urlBySitString = "http://play.com/apps/details?id=" + "com.example.vpnclient"
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlBySitString)))
                            }

                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            Toast.makeText(
                                it.context,
                                "Unable to navigate to store",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                    dialog.show()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Sends an implicit broadcast whose action is "MyDownloadReceiver" and whose "file" extra
         * carries the title; a receiver must register for that exact action string to get it.
         */
        fun sendDownloadBroadcast(context: Context, fileTitle: String) {
            try {

                val intent = Intent("MyDownloadReceiver")
                intent.putExtra("file", fileTitle)
                context.sendBroadcast(intent)

            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * One Dialog serves both ways: true gives it the transparent progress layout and shows it
         * without cancel, false dismisses it; a null dialog does nothing in either case.
         */
        fun setProgressVisible(progressDialog: Dialog?, isProgressRequired: Boolean) {

            if (isProgressRequired) {
                try {
                    progressDialog?.let {
                        it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        it.setContentView(R.layout.progress_bar)
                        it.setCancelable(false)
                        it.show()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } else {
                try {
                    progressDialog?.dismiss()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        /**
         * filePath must be a file URI string, not a plain path; a null or malformed string, or a
         * non-file URI, throws inside the try and is only printed, and the Boolean from delete is
         * ignored.
         */
        fun deleteFileAt(filePath: String?) {
            try {
                val file = File(URI.create(filePath))
                file.delete()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Returns null when the error carries no network response or when its body is not a JSON
         * object; otherwise the UTF-8 body is parsed as one.
         */
        fun parseErrorBody(error: VolleyError): JSONObject? {

            var jObj: JSONObject? = null

            try {
                if (error.networkResponse != null) {
                    val errorJson = String(error.networkResponse.data, Charsets.UTF_8)
                    jObj = JSONObject(errorJson)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return jObj
        }

        /**
         * Each call starts its own repeating check chain; networkCheckTimer keeps only the Timer
         * scheduled most recently.
         */
        fun runGatewayCheck(context: Context) {
            ConnectionChecker(context).execute()
        }

        // Derives an AES key from the passphrase with PBKDF2 and decrypts the payload
        private fun decrypt(data: HashMap<String, ByteArray>, password: CharArray): ByteArray? {
            // Stays null when any step throws, which is the only failure signal callers get.
            var decrypted: ByteArray? = null
            try {
                val salt = data["salt"]
                val iv = data["iv"]
                val encrypted = data["encrypted"]
                // The key is derived with 1324 PBKDF2 iterations and a 256-bit length, so the same
                // passphrase, salt and iteration count must be used to reproduce the key; a
                // missing salt or IV entry throws and ends in the null result.
                val pbKeySpec = PBEKeySpec(password, salt, 1324, 256)
                val secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                val keyBytes = secretKeyFactory.generateSecret(pbKeySpec).encoded
                val keySpec = SecretKeySpec(keyBytes, "AES")
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                cipher.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(iv))
                decrypted = cipher.doFinal(encrypted)
            } catch (e: Exception) {
                Log.e("MYAPP", "decryption exception", e)
            }
            return decrypted
        }

        // Rebuilds the stored key material and keeps the decrypted value in the user preferences
        fun restoreDecryptedValue(context: Context) {
            // Each table value is copied with toByte() into a ByteArray of the same length; the
            // same copy runs for the salt, the IV and the cipher text.
            val saltValues = KeyTables.accessor.getSaltBytes()
            val salt = ByteArray(KeyTables.accessor.getSaltBytes().size)
            var saltIndex = 0
            for (value in saltValues) {
                salt[saltIndex] = value.toByte()
                saltIndex++
            }

            val ivValues = KeyTables.accessor.getKeyBytes()
            val iv = ByteArray(KeyTables.accessor.getKeyBytes().size)
            var ivIndex = 0
            for (value in ivValues) {
                iv[ivIndex] = value.toByte()
                ivIndex++
            }

            val encryptedValues = KeyTables.accessor.getByteTable()
            val encrypted = ByteArray(KeyTables.accessor.getByteTable().size)
            var encryptedIndex = 0
            for (value in encryptedValues) {
                encrypted[encryptedIndex] = value.toByte()
                encryptedIndex++
            }

            // The three arrays go in under the keys "iv", "salt" and "encrypted", which are the
            // keys decrypt reads.
            val decrypted = decrypt(
                hashMapOf("iv" to iv, "salt" to salt, "encrypted" to encrypted),
                KeyTables.accessor.getKeyChars()
            )
            // If decrypt returned null, the !! throws NullPointerException to the caller and
            // nothing is stored; on success the bytes are stored as a UTF-8 string.
            UserPrefs.accessor.setApiKey(context, String(decrypted!!, Charsets.UTF_8))
        }

        fun getRealmInstance(context: Context): Realm {
            // On any failure, Realm.init is called with the application context before
            // getDefaultInstance is retried. If the retry throws, that exception reaches the caller.
            return try {
                Realm.getDefaultInstance()
            } catch (ex: IllegalStateException) {
                Realm.init(context.applicationContext)
                Realm.getDefaultInstance()
            } catch (ex: Exception) {
                Realm.init(context.applicationContext)
                Realm.getDefaultInstance()
            }
        }

        fun saveProfileRecord(realm: Realm?, record: VpnProfileRecord?) {
            try {
                if (realm != null) {
                    // When no VpnProfileRecord exists, the record goes through copyToRealm;
                    // otherwise through copyToRealmOrUpdate. Both run inside executeTransaction.
                    val prevProfile = realm.where(VpnProfileRecord::class.java).findFirst()
                    if (prevProfile == null) {
                        realm.executeTransaction {
                            it.copyToRealm(record)
                        }
                    } else {
                        realm.executeTransaction {
                            it.copyToRealmOrUpdate(record)
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Keeps one TokenRecord: creates it when none exists, otherwise updates the first one
         * found, so repeated calls never add a second record.
         */
        fun saveTokenRecord(realm: Realm?, profileType: String) {
            try {
                if (realm != null) {
                    // The lookup runs outside the transaction only to choose the branch; the
                    // update branch queries again inside its own transaction.
                    val prevToken = realm.where(TokenRecord::class.java).findFirst()
                    if (prevToken == null) {
                        realm.executeTransaction {
                            val record = it.createObject(TokenRecord::class.java)
                            record.setToken(profileType)
                        }
                    } else {
                        realm.executeTransaction {
                            it.where(TokenRecord::class.java).findFirst()?.setToken(profileType)
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Both arguments must be non-null or nothing is cleared; preferences go first, then the
         * preference file, then every Realm object.
         */
        fun clearSessionData(context: Context?, realm: Realm?) {
            try {
                if (context != null && realm != null) {
                    UserPrefs.accessor.clearPrefs(context)
                    UserPrefs.clearPreferenceFile(context)
                    clearRealm(realm)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        @Keep
        fun startWifiMonitor(context: Context) {
            try {
                val svc = Intent(context, WifiMonitorService::class.java)
                // ContextCompat picks startForegroundService on API 26 and later and startService
                // below it.
                ContextCompat.startForegroundService(context, svc)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        @Keep
        fun stopWifiMonitor(context: Context?) {
            try {
                if (context != null) {
                    context.stopService(Intent(context, WifiMonitorService::class.java))
                }
                if (context != null) {
                    FilesInfo.accessor.setWifiMonitorRunning(context, false)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Removes every notification this app has posted.
         */
        fun clearNotifications(context: Context) {
            try {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Always-on VPN is read from the secure setting "always_on_vpn_app"; any non-empty package
         * name counts as enabled, and versions below API 22 report false.
         */
        fun isAlwaysOnEnabled(context: Context): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                val alwaysOnApp: String? = Settings.Secure.getString(context.contentResolver, "always_on_vpn_app")
                return !alwaysOnApp.isNullOrEmpty()
            }
            return false
        }

        /**
         * A null context makes the cast to ConnectivityManager throw, which the catch turns into a
         * null result.
         */
        private fun activeNetworkInfo(context: Context?): NetworkInfo? {
            return try {
                val connManager =
                    context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connManager.activeNetworkInfo
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }
        }

        /**
         * Returns "Wifi", "Cell" or "Not Define"; a null context, no active network, or any other
         * network type keeps the default, and an exception also returns the default.
         */
        fun getNetworkType(context: Context?): String {

            var networkType = "Not Define"

            try {

                if (context != null) {
                    val activeNetwork: NetworkInfo? = activeNetworkInfo(context)

                    val connectivityManager =
                        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // From API 23 a result needs the active Network, its capabilities and the
                    // legacy NetworkInfo all non-null; the label itself still comes from the
                    // legacy typeName, so "WIFI" gives "Wifi" and "MOBILE" gives "Cell".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val nw = connectivityManager.activeNetwork
                        val actNw = connectivityManager.getNetworkCapabilities(nw)
                        if (actNw != null && activeNetwork != null && nw != null) {
                            if (activeNetwork.typeName == "WIFI") {
                                networkType = "Wifi"
                            } else if (activeNetwork.typeName == "MOBILE") {
                                networkType = "Cell"
                            }
                            return networkType
                        } else {
                            return networkType
                        }

                    } else {
                        // Below API 23 only the legacy type constant is checked; a null
                        // activeNetwork matches neither branch and keeps the default.
                        when (activeNetwork?.type) {
                            ConnectivityManager.TYPE_WIFI -> networkType = "Wifi"
                            ConnectivityManager.TYPE_MOBILE -> networkType = "Cell"
                        }
                        return networkType
                    }
                } else {
                    return networkType
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                return networkType
            }
        }

        /**
         * The order matters: the VPN is stopped while Realm is still intact so the lock flag can
         * be cleared, and the stored data is wiped only after the services and the pending check
         * have stopped.
         */
        fun logout(context: Context?, realm: Realm?) {
            try {
                disconnectVpn(context, realm)

                stopWifiMonitor(context)

                if (context != null) {
                    cancelNetworkCheck(context)
                }

                clearSessionData(context, realm)

                // The no-argument Handler uses the calling thread's looper, so this must run on a
                // looper thread; a failure here reaches the catch, which shows a toast and opens
                // the login screen at once.
                Handler().postDelayed({ navigateToLogin(context as Activity?) }, 2200)

            } catch (ex: Exception) {
                ex.printStackTrace()
                showLongToast(context, "Something went wrong!")
                navigateToLogin(context as Activity?)
            }
        }

        /**
         * Only the pending Timer is cancelled; a ConnectionChecker already running still calls
         * scheduleNextCheck when it finishes and sets a new Timer.
         */
        fun cancelNetworkCheck(context: Context) {
            try {
                networkCheckTimer?.cancel()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * A missing "response" object throws JSONException; a missing "sub_status" reads as an
         * empty string, so only the exact value "Inactive" gives false.
         */
        @Throws(JSONException::class)
        fun isSubscribed(data: JSONObject): Boolean {
            val res = data.getJSONObject("response")
            val subStatus = res.optString("sub_status")
            return subStatus != "Inactive"
        }

        /**
         * Only one listener is kept; binding another replaces it, and the checker and
         * disconnectVpn call whichever is bound at that moment.
         */
        fun bindUiCallback(securityButtonUI: UiCallback) {
            uiCallback = securityButtonUI
        }

        /**
         * Only changes an existing SecurityFlagsRecord; when none exists the call does nothing.
         */
        fun setSecurityLocked(realm: Realm?, flag: Boolean) {
            try {
                if (realm != null) {
                    val settings: SecurityFlagsRecord? =
                        realm.where(SecurityFlagsRecord::class.java).findFirst()
                    if (settings != null) {
                        realm.executeTransaction {
                            settings.setLocked(flag)
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Unlike setSecurityLocked, this creates the record when it is absent, so afterwards
         * exactly the first record holds the given SSL flag.
         */
        fun setSecurityFlags(realm: Realm?, isOn: Boolean) {
            try {
                if (realm != null) {
                    val settings: SecurityFlagsRecord? =
                        realm.where(SecurityFlagsRecord::class.java).findFirst()
                    realm.executeTransaction {
                        if (settings != null) {
                            settings.setSslEnabled(isOn)
                        } else {
                            val created = SecurityFlagsRecord()
                            created.setSslEnabled(isOn)
                            it.copyToRealm(created)
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Writes the vpnEnabled flag through UpdateFlagTransaction, so only an existing record
         * changes.
         */
        fun setVpnEnabled(realm: Realm?, flag: Boolean) {
            try {
                // A null realm skips the write; the transaction logic itself lives in
                // UpdateFlagTransaction.
                realm?.executeTransaction(UpdateFlagTransaction(flag))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Does nothing unless a context is given and VpnStatus reports an active VPN; after
         * stopping it, the bound UI is told and, when the realm is open, the lock flag is cleared.
         */
        fun disconnectVpn(context: Context?, realm: Realm?) {
            try {
                if (context != null && VpnStatus.isVPNActive()) {
                    j.k(context)
                    OpenVPNService.J()
                    uiCallback?.onDisconnect()
                    if (realm != null && !realm.isClosed) {
                        setSecurityLocked(realm, false)
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * deleteAll removes every object of every model in this realm in one transaction, so no
         * record survives.
         */
        fun clearRealm(realm: Realm?) {
            try {
                if (realm != null) {
                    realm.executeTransaction {
                        it.deleteAll()
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }

        fun currentVpnService(): OpenVPNService? {
            return vpnService
        }

        fun currentVpnConfig(): c.a.a.a? {
            return vpnConfig
        }

        /**
         * Runs the system ping once and blocks until it exits, so it must stay off the main
         * thread; exit code 0 means reachable and any exception gives false.
         */
        fun pingGoogle(): Boolean {
            try {
                val process = Runtime.getRuntime().exec("ping -c 1 google.com")
                val returnVal = process.waitFor()
                val reachable = returnVal == 0
                process.destroy()
                return reachable
            } catch (e: InterruptedException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return false
        }

        /**
         * Reads the ANDROID_ID secure setting through the context's content resolver.
         */
        @SuppressLint("HardwareIds")
        fun getAndroidId(context: Context?): String =
            Settings.Secure.getString(
                context?.contentResolver,
                Settings.Secure.ANDROID_ID
            )

        /**
         * The single listener set by bindUiCallback.
         */
        private var uiCallback: UiCallback? = null
        /**
         * Replaced on every scheduleNextCheck, so it points at the latest Timer only.
         */
        private var networkCheckTimer: Timer? = null
        /**
         * Written by registerAlertCallback.
         */
        private var handleAlertBoxWithYesNo: HelperCallback? = null
    }

    /**
     * Declares no members, so any class may pass itself to registerAlertCallback.
     */
    interface HelperCallback

    /**
     * onReady fires from notifyReady when its conditions hold, onDisconnect after disconnectVpn
     * stops the VPN, and onConnectionStatus reports the ping result on the Enterprise path only.
     */
    interface UiCallback {
        fun onReady(realm: Realm)
        fun onDisconnect()
        fun onConnectionStatus(status: Boolean)
    }

    /**
     * doInBackground pings off the main thread; onPostExecute opens a Realm, branches on the
     * stored user type and closes the Realm, and each branch schedules the next checker, which
     * keeps the chain going.
     */
    @SuppressLint("StaticFieldLeak")
    class ConnectionChecker(private val context: Context?) :
        AsyncTask<String, Void, Boolean>() {

        /**
         * Returns false instead of throwing so onPostExecute always receives a value.
         */
        override fun doInBackground(vararg params: String): Boolean? {
            return try {
                pingGoogle()
            } catch (ex: Exception) {
                ex.printStackTrace()
                false
            }
        }

        @SuppressLint("SetTextI18n")
        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            Log.d("SStatus", "Result: ${result}")
            try {

                // This Realm stays open only for the branch calls; the onReady callback must not
                // keep it after the realm.close() call below.
                val realm = Realm.getDefaultInstance()

                val userType = UserPrefs.accessor.getUserType(context?.applicationContext)

                // A user type other than "Public" or "Enterprise" runs no branch, so no next check
                // is scheduled and the chain stops; an exception before a branch reaches
                // scheduleNextCheck stops it the same way.
                when (userType) {
                    "Public" -> checkPublic(result, realm)
                    "Enterprise" -> checkEnterprise(result, realm)
                }
                realm.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Offline or with no context, only a false status is reported; online, a true status is
         * reported first and the network type decides what follows.
         */
        private fun checkEnterprise(result: Boolean, realm: Realm) {
            if (context != null && result) {
                uiCallback?.onConnectionStatus(true)
                val networkCoverage =
                    UserPrefs.accessor.getNetworkCoverage(context.applicationContext)
                Log.d("SStatus", "From Helper network type: $networkCoverage")
                // A coverage of exactly "wifi" limits use to Wi-Fi: Wi-Fi may report ready, while
                // cellular disconnects the VPN.
                if (networkCoverage != null && networkCoverage == "wifi") {
                    val networkName = getNetworkType(context)
                    when (networkName) {
                        "Wifi" -> {
                            Log.d("SStatus", "Wifi - From Helper for Ent")
                            notifyReady(realm)
                        }

                        "Cell" -> {
                            Log.d("SStatus", "Cell Data - From Helper for Ent")
                            disconnectVpn(context, realm)
                        }
                        "Not Define" -> {
                            Log.d("SStatus", "VPN - From Helper for Ent")
                        }
                    }
                } else {
                    // Any other coverage, null included, treats Wi-Fi and cellular alike, so both
                    // may report ready.
                    val networkName = getNetworkType(context)
                    when (networkName) {
                        "Wifi" -> {
                            Log.d("SStatus", "Wifi - From Helper for Ent")
                            notifyReady(realm)
                        }

                        "Cell" -> {
                            Log.d("SStatus", "Wifi - From Helper for Ent")
                            notifyReady(realm)
                        }
                        "No Define" -> {
                            Log.d("SStatus", "VPN - From Helper for Ent")
                        }
                    }
                }
            } else {
                Log.d("SStatus", "No Internet - From Helper for Ent")
                uiCallback?.onConnectionStatus(false)
            }
            // Every result, online or offline, schedules a fresh checker 10000 ms later. The
            // checks therefore repeat until cancelNetworkCheck cancels the pending Timer; each
            // Timer ends its thread once its checker is started.
            scheduleNextCheck()
        }

        /**
         * Online with a context, Wi-Fi or cellular may report ready; offline shows a short toast,
         * and no connection status reaches the UI callback on this path.
         */
        private fun checkPublic(result: Boolean, realm: Realm) {
            if (context != null && result) {
                val networkName = getNetworkType(context)
                when (networkName) {
                    "Wifi" -> {
                        Log.d("SStatus", "Wifi - From Helper for Pub")
                        notifyReady(realm)
                    }

                    "Cell" -> {
                        Log.d("SStatus", "Wifi - From Helper for Pub")
                        notifyReady(realm)
                    }

                    "No Define" -> {
                        Log.d("SStatus", "VPN - From Helper for Pub")
                    }
                }
            } else {
                Log.d("SStatus", "No Internet - From Helper for Pub")
                showShortToast(context, "No Internet Service")
            }
            scheduleNextCheck()
        }

        /**
         * The Timer fires once after 10000 ms on its own thread and starts a new checker with the
         * same context.
         */
        private fun scheduleNextCheck() {
            networkCheckTimer = Timer().also { timer ->
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // Cancelling inside run ends the Timer's thread once this task finishes,
                        // so each round leaves no idle Timer thread behind.
                        timer.cancel()
                        ConnectionChecker(context).execute()
                    }
                }, 10000)
            }
        }

        /**
         * Reads the user type again rather than receiving it, and needs an open realm in both
         * branches.
         */
        private fun notifyReady(realm: Realm?) {
            try {
                val userType = UserPrefs.accessor.getUserType(context?.applicationContext)

                when (userType) {
                    "Public" -> {
                        if (realm != null && !realm.isClosed) {
                            val vpnProfile =
                                realm.where(VpnProfileRecord::class.java).findFirst()
                            val settings =
                                realm.where(SecurityFlagsRecord::class.java).findFirst()
                            if (vpnProfile != null && settings != null) {
                                // onReady fires only when SSL is off, the flags are locked, VpnStatus.isVPNActive()
                                // is false, and a VPN profile record exists. The Enterprise branch
                                // below needs an auth token in place of the profile.
                                if (!settings.isSslEnabled() && settings.isLocked() && !VpnStatus.isVPNActive()
                                ) {

                                    uiCallback?.onReady(realm)

                                }
                            }
                        }
                    }

                    "Enterprise" -> {

                        if (realm != null && !realm.isClosed) {
                            val settings =
                                realm.where(SecurityFlagsRecord::class.java).findFirst()
                            // The account token comes from preferences instead of Realm; with no
                            // application context it stays null and onReady is not called.
                            val token =
                                context?.applicationContext?.let { UserPrefs.accessor.getAccountToken(it) }
                            if (token != null && settings != null) {

                                if (!settings.isSslEnabled() && settings.isLocked() && !VpnStatus.isVPNActive()) {
                                    uiCallback?.onReady(realm)
                                }
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
