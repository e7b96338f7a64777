/*
 * A started service that restores the VPN when the network comes back. onStartCommand registers a
 * NetworkStateReceiver for connectivity broadcasts with this service as its listener. On
 * networkAvailable, while no VPN is active, it opens Realm and follows the stored user type.
 * Public users get a restart only when a profile exists and the flags are locked with SSL off.
 * Enterprise users with an account token get a restart either always or only on Wi-Fi, with a
 * disconnect on cellular. After a restart attempt the service unregisters its receiver and stops
 * itself.
 */
package com.evtefen.mobilethreatdefense.services

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.IBinder
import android.util.Log
import androidx.annotation.Keep
import app.storage.SecurityFlagsRecord
import app.storage.UserPrefs
import app.storage.VpnProfileRecord
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import de.blinkt.openvpn.core.l
import de.blinkt.openvpn.core.VpnStatus
import io.realm.Realm

@Keep
@Suppress("unused")
class MyJobService : Service(),NetworkStateReceiver.NetworkChangeListener {

    val notificationId = 234322
    /**
     * Replaced on every start command and set to null after a restart attempt, so the unregister
     * in onDestroy then does nothing.
     */
    private var mNetworkStateReceiver: NetworkStateReceiver? = null

    override fun onBind(intent: Intent?): IBinder? {
        TODO("not implemented")
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("UpdateStateHere3", "onCreate")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("UpdateStateHere3", "onStartCommand")
        registerDeviceStateReceiver()
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start command arrives.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        mNetworkStateReceiver?.unregister(this,this)
    }

    private fun registerDeviceStateReceiver(){
        // Unregistering the previous receiver first keeps repeated start commands from stacking
        // listeners. register(this) hands this service to the receiver, and registerReceiver
        // subscribes it to CONNECTIVITY_ACTION.
        mNetworkStateReceiver?.unregister(this,this)
        mNetworkStateReceiver = NetworkStateReceiver()
        mNetworkStateReceiver?.register(this)
        registerReceiver(mNetworkStateReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun networkAvailable() {
        Log.d("UpdateStateHere3", "networkAvailable")
        // The work runs only while VpnStatus.isVPNActive() returns false. Otherwise the event is ignored and the
        // service keeps listening.
        if (!VpnStatus.isVPNActive()) {
            doInBackgroundWork()
        }
    }

    override fun networkUnavailable() {
        Log.d("Jwifi", "networkUnavailable")
    }

    private fun doInBackgroundWork() {

        Log.d("Jwifi", "enable")

        var realm : Realm
        try{
            realm = Realm.getDefaultInstance()
        }catch (ise: IllegalStateException){
            Realm.init(this.applicationContext)
            realm = Realm.getDefaultInstance()
        }catch (e: Exception){
            Realm.init(this.applicationContext)
            realm = Realm.getDefaultInstance()
        }

        try {
            // Any value other than "Public" or "Enterprise", including null, matches no branch, so
            // nothing happens.
            val sessionType = UserPrefs.accessor.getUserType(applicationContext)
            when (sessionType) {
                "Public" -> {
                    val vpnProfileObject: VpnProfileRecord? = realm.where(VpnProfileRecord::class.java).findFirst()
                    val sslRecord: SecurityFlagsRecord? = realm.where(SecurityFlagsRecord::class.java).findFirst()
                    // All four must hold: a profile and a flags record exist, the lock is set, and
                    // SSL is off.
                    if (vpnProfileObject != null && sslRecord != null && sslRecord.isLocked() && !sslRecord.isSslEnabled()) {
                        Log.d("SStatus", "Always On - From Service for Pub")
                        handleAlwaysOn(realm)  }
                }
                "Enterprise" -> {
                    // Without an account token an Enterprise user gets no action.
                    if (UserPrefs.accessor.getAccountToken(this) != null) {
                        val networkCoverage = UserPrefs.accessor.getNetworkCoverage(applicationContext)
                        Log.d("SStatus", "From Service network type: $networkCoverage")
                        // Only the exact string "wifi" selects Wi-Fi-only mode; any other coverage
                        // value, including null, falls to always-on.
                        when (networkCoverage){
                            "wifi" -> {
                                handleOnlyWiFi(realm)
                            }
                            else -> {
                                Log.d("SStatus", "Always On - From Service for Ent")
                                handleAlwaysOn(realm)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // After the catch, so the Realm closes even when a branch throws.
        realm.close()
    }

    private fun handleAlwaysOn(realm: Realm){
        Log.i("restart", "Always On")
        if (!VpnStatus.isVPNActive()) {
            // The enabled flag is written false first and set true only if loadVpnProfile
            // succeeds; on failure it stays false. The service stops either way.
            HelperFunctions.currentVpnService()?.r()?.b(false)
            HelperFunctions.setVpnEnabled(realm, false)
            if(HelperFunctions.loadVpnProfile(this)){
                VpnService.prepare(applicationContext)
                l.f(HelperFunctions.currentVpnConfig(), applicationContext)
                HelperFunctions.setVpnEnabled(realm, true)
            }
            mNetworkStateReceiver?.unregister(this,this)
            mNetworkStateReceiver = null
            stopSelf()
        } else Log.d("SStatus", "Always On - VPN is Active for Pub")
    }

    private fun handleOnlyWiFi(realm: Realm){
        // Only "Wifi", "Cell" and "Not Define" are handled; any other string matches no branch and
        // does nothing.
        val networkType = HelperFunctions.getNetworkType(applicationContext)
        when (networkType){
            "Wifi" ->{
                Log.d("SStatus", "Wifi - From Service for Ent")
                if(!VpnStatus.isVPNActive()){
                    HelperFunctions.currentVpnService()?.r()?.b(false)
                    HelperFunctions.setVpnEnabled(realm, false)
                    if(HelperFunctions.loadVpnProfile(this)){
                        VpnService.prepare(applicationContext)
                        l.f(HelperFunctions.currentVpnConfig(), applicationContext)
                        HelperFunctions.setVpnEnabled(realm, true)
                    }
                    mNetworkStateReceiver?.unregister(this,this)
                    mNetworkStateReceiver = null
                    stopSelf()
                } else Log.d("SStatus", "Wifi - VPN is Active")
            }
            "Cell" -> {
                Log.d("SStatus", "Cell - From Service for Ent")
                // On cellular the VPN is disconnected, but the receiver stays registered and the
                // service keeps running, so a later Wi-Fi event can bring protection back.
                HelperFunctions.disconnectVpn(applicationContext, realm)
            }
            "Not Define" -> { Log.d("SStatus", "Not Define - From Service") }
        }
    }

}
