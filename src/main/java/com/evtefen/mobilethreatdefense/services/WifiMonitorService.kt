/*
 * Runs as a foreground service that posts a status notification and then reacts to connectivity
 * changes, deciding from the stored account type, security flags and network coverage whether to
 * restart the VPN, disconnect it or leave it alone. onStartCommand shows the notification and
 * registers a NetworkStateReceiver with this service as its listener. Each networkAvailable
 * callback opens a Realm in doInBackgroundWork and hands it to handleAlwaysOn or handleOnlyWiFi.
 * When either handler finds the VPN inactive, it acts, unregisters the receiver, clears the field
 * and stops the service, so monitoring ends after one restart attempt. The receiver field is the
 * state that onStartCommand, both handlers and onDestroy share.
 */
package com.evtefen.mobilethreatdefense.services

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.annotation.Keep
import androidx.core.app.NotificationCompat

import app.storage.SecurityFlagsRecord
import app.storage.UserPrefs
import app.storage.VpnProfileRecord

import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.uipublicuser.dashboard.DashboardActivity
import com.evtefen.mobilethreatdefense.utils.HelperFunctions

import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.l
import de.blinkt.openvpn.core.VpnStatus

import io.realm.Realm

import java.util.Date

@Keep
class WifiMonitorService : Service(), NetworkStateReceiver.NetworkChangeListener {
    /**
     * Null until onStartCommand registers a receiver. A handler sets it back to null just before
     * stopSelf, so onDestroy only unregisters a receiver that is still registered.
     */
    private var networkStateReceiver: NetworkStateReceiver? = null
    /**
     * Both notify and startForeground use this one id, and every showNotification call reuses it,
     * so the status notification is replaced in place rather than stacked.
     */
    val notificationId: Int = 234322

    /**
     * Returns VpnStatus.isVPNActive() only when the first SecurityFlagsRecord is both locked and VPN-enabled. With
     * no record stored, or either flag off, it returns false.
     */
    private fun checkVPNStatus(): Boolean {
        // If getDefaultInstance throws, for example IllegalStateException when Realm.init has not
        // yet run in this process, Realm is initialised with the application context and opened
        // again. Both catch branches do the same thing, and a second failure propagates to the
        // caller.
        var realm: Realm
        try {
            realm = Realm.getDefaultInstance()
        } catch (e: java.lang.IllegalStateException) {
            Realm.init(applicationContext)
            realm = Realm.getDefaultInstance()
        } catch (e: Exception) {
            Realm.init(applicationContext)
            realm = Realm.getDefaultInstance()
        }

        val results = realm.where(SecurityFlagsRecord::class.java).findFirst()

        if (results != null) {
            if (results.isLocked() && results.isVpnEnabled())
                return VpnStatus.isVPNActive()
        }
        return false
    }

    override fun onBind(intent: Intent?): IBinder {
        TODO("not implemented")
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("UpdateStateHere3", "onCreate")
    }


    /**
     * Runs synchronously on the thread that delivers networkAvailable, and re-reads preferences
     * and Realm on every call.
     */
    private fun doInBackgroundWork() {
        Log.d("Jwifi", "enable")
        var realm: Realm

        // Uses the same init-and-retry fallback as checkVPNStatus.
        try {
            realm = Realm.getDefaultInstance()
        } catch (e: java.lang.IllegalStateException) {
            Realm.init(applicationContext)
            realm = Realm.getDefaultInstance()
        } catch (e: Exception) {
            Realm.init(applicationContext)
            realm = Realm.getDefaultInstance()
        }


        // Errors in the branch logic are printed and swallowed, so execution still reaches the
        // close call below.
        try {
            val accountType = UserPrefs.accessor.getUserType(applicationContext)
            // Only "Enterprise" and "Public" lead to any action. Any other value, including null,
            // falls through and the realm is simply closed.
            when (accountType) {
                "Enterprise" -> {

                    val flags = realm.where(SecurityFlagsRecord::class.java).findFirst()

                    // Enterprise needs a stored account token and a locked flags record with SSL
                    // off. Coverage "wifi" then selects Wi-Fi-only handling, and any other value,
                    // including null, selects always-on handling.
                    if (UserPrefs.accessor.getAccountToken(this) != null) {
                        if (flags != null && flags.isLocked() && !flags.isSslEnabled()) {
                            val networkCoverage = UserPrefs.accessor.getNetworkCoverage(applicationContext)
                            Log.d("SStatus", "From Service network type: " + networkCoverage)
                            if (networkCoverage != null && networkCoverage == "wifi") {
                                handleOnlyWiFi(realm)
                            } else {
                                Log.d("SStatus", "Always On - From Service for Ent")
                                handleAlwaysOn(realm)
                            }
                        }
                    }
                }
                "Public" -> {
                    val profiles = realm.where(VpnProfileRecord::class.java).findFirst()

                    val flags = realm.where(SecurityFlagsRecord::class.java).findFirst()

                    // Public also needs a stored VpnProfileRecord, but it has no coverage check
                    // and only ever takes the always-on path.
                    if (profiles != null && flags != null && flags.isLocked() && !flags.isSslEnabled()) {
                        Log.d("SStatus", "Always On - From Service for Pub")
                        handleAlwaysOn(realm)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The handlers receive this instance as an argument and must not hold on to it past this
        // call.
        realm.close()
    }

    /**
     * When the VPN is already active, this logs and returns, and the receiver stays registered for
     * later changes. Otherwise the stored VPN flag is set false first and set true only after l.f
     * returns, so with always-on disabled the flag stays false.
     */
    private fun handleAlwaysOn(realm: Realm?) {

        if (!VpnStatus.isVPNActive()) {

            val vpnService = HelperFunctions.currentVpnService()
            if (vpnService != null) {
                vpnService.r()?.b(false)
            }

            HelperFunctions.setVpnEnabled(realm, false)

            if (HelperFunctions.isAlwaysOnEnabled(this@WifiMonitorService)) {
                // prepare returns null once VPN consent has been granted, and its result is not
                // used here.
                VpnService.prepare(applicationContext)
                l.f(
                    HelperFunctions.currentVpnConfig(),
                    applicationContext
                )
                HelperFunctions.setVpnEnabled(realm, true)
            }

            // The receiver is unregistered and cleared before stopSelf, so the onDestroy that
            // follows does not unregister it a second time.
            if (networkStateReceiver != null)
                networkStateReceiver!!.unregister(this, this)
            networkStateReceiver = null
            stopSelf()
        } else {
            Log.d("SStatus", "Always On - VPN is Active for Pub")
        }
    }

    /**
     * Branches on the string form of getNetworkType. Any string other than the three listed does
     * nothing.
     */
    private fun handleOnlyWiFi(realm: Realm?) {

        val type = HelperFunctions.getNetworkType(applicationContext)
        when (type.toString()) {
            "Wifi" -> {
                Log.d("SStatus", "Wifi - From Service for Ent")

                // The Wi-Fi branch repeats handleAlwaysOn step for step: restart if inactive, then
                // stop monitoring.
                if (!VpnStatus.isVPNActive()) {

                    val vpnService = HelperFunctions.currentVpnService()
                    if (vpnService != null) {
                        vpnService.r()?.b(false)
                    }

                    HelperFunctions.setVpnEnabled(realm, false)

                    if (HelperFunctions.isAlwaysOnEnabled(this@WifiMonitorService)) {
                        VpnService.prepare(applicationContext)
                        l.f(
                            HelperFunctions.currentVpnConfig(),
                            applicationContext
                        )
                        HelperFunctions.setVpnEnabled(realm, true)
                    }

                    if (networkStateReceiver != null)
                        networkStateReceiver!!.unregister(this, this)
                    networkStateReceiver = null
                    stopSelf()
                } else {
                    Log.d("SStatus", "Wifi - VPN is Active")
                }
            }

            "Not Define" -> {
                Log.d("SStatus", "Not Define - From Service")
            }
            "Cell" -> {
                Log.d("SStatus", "Cell - From Service for Ent")
                // The only caller passes the realm opened in doInBackgroundWork, so the non-null
                // assertion holds on this path. The receiver stays registered, so a later switch
                // back to Wi-Fi is still handled.
                HelperFunctions.disconnectVpn(applicationContext, realm!!)
            }
        }
    }

    /**
     * The notification text reflects the VPN state only at the moment the service starts.
     * START_NOT_STICKY means the system does not restart the service after killing it unless new
     * start intents are pending.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        Log.d("UpdateStateHere3", "onStartCommand")


        if (VpnStatus.isVPNActive()) {
            showNotification(
                "Network is monitored by Sentinel",
                "Sentinel Mobile Security",
                Date().time
            )
        } else {
            showNotification(
                "Device security is not monitored by Sentinel",
                "Sentinel Mobile Security",
                Date().time
            )
        }
        // Each start replaces the previous receiver instead of adding another one.
        registerDeviceStateReceiver()
        return Service.START_NOT_STICKY
    }


    override fun networkAvailable() {
        Log.d("UpdateStateHere3", "networkAvailable")
        doInBackgroundWork()
    }

    /**
     * Losing the network changes nothing, and the VPN state is left as it is.
     */
    override fun networkUnavailable() {
        Log.d("Jwifi", "networkUnavailable")
    }

    /**
     * The null check skips receivers that a handler has already unregistered before calling
     * stopSelf.
     */
    override fun onDestroy() {
        super.onDestroy()
        //unregister receiver
        if (networkStateReceiver != null)
            networkStateReceiver!!.unregister(this, this)
    }

    /**
     * Called only from the pre-Oreo branch of showNotification, and only on API 21 or higher.
     */
    @TargetApi(21)
    private fun lpNotificationExtras(builder: Notification.Builder) {
        builder.setCategory(Notification.CATEGORY_SERVICE)
        builder.setLocalOnly(true)
    }

    private fun registerDeviceStateReceiver() {
        // Any earlier receiver is unregistered before the new one is created, so repeated
        // onStartCommand calls do not leave duplicates.
        networkStateReceiver?.unregister(this, this)
        networkStateReceiver = NetworkStateReceiver()
        networkStateReceiver!!.register(this)
        // The system delivers CONNECTIVITY_ACTION broadcasts to the receiver, which then calls
        // back into this listener.
        registerReceiver(
            networkStateReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }


    @SuppressLint("StringFormatInvalid")
    private fun showNotification(message: String, ticker: String?, timestamp: Long) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //OREO
                val builder: NotificationCompat.Builder =
                    NotificationCompat.Builder(this, "com.ijura.mobilethreatdefense")
                builder.setSmallIcon(R.drawable.ic_app_notif)
                builder.setOnlyAlertOnce(true)
                builder.setCategory(Notification.CATEGORY_SERVICE)
                builder.setLocalOnly(true)
                builder.setAutoCancel(true)

                builder.setContentTitle(getString(R.string.notification_title, "Sentinel"))
                builder.setContentText(message)
                builder.setContentIntent(
                    PendingIntent.getActivity(
                        this,
                        0,
                        Intent(this, DashboardActivity::class.java),
                        0
                    )
                )

                val mNotifyMgr =
                    applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

                val notf = builder.build()
                mNotifyMgr.notify(notificationId, notf)
                Log.d("mystartforecalled", notf.toString())
                // startForeground reuses the notification just posted under the same id.
                this.startForeground(notificationId, notf)
            } else {
                val mNotifyMgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                val builder = Notification.Builder(this)

                if (VpnStatus.isVPNActive()) {
                    builder.setContentTitle(getString(R.string.notifcation_title_connect))
                } else {
                    builder.setContentTitle(getString(R.string.notifcation_title_notconnect))
                }

                builder.setContentText(message)
                builder.setOnlyAlertOnce(true)
                builder.setOngoing(true)
                builder.setSmallIcon(R.drawable.ic_app_notif)
                if (timestamp != 0L)
                    builder.setWhen(timestamp)


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) lpNotificationExtras(
                    builder
                )

                if (ticker != null && ticker != "") {
                    builder.setTicker(ticker)
                }

                val notf = builder.notification

                mNotifyMgr.notify(notificationId, notf)
                this.startForeground(notificationId, notf)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
