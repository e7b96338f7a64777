package com.evtefen.mobilethreatdefense.services

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import app.storage.SecurityFlagsRecord
import app.storage.SecurityPrefs
import app.storage.UserPrefs
import app.storage.VpnProfileRecord
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import de.blinkt.openvpn.core.l
import io.realm.Realm
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

/** What the background jobs read: the network, the user, the stored profile and flags; and what the UI is told. */
object Jobs {

    /** The device is connected on Wi-Fi or on cellular, as the system reports it. */
    fun network(context: Context, wifi: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        // The name the system gives the network type (Robolectric's NetworkInfo has none).
        NetworkInfo::class.java.getDeclaredField("mTypeName").apply { isAccessible = true }.set(info, if (wifi) "WIFI" else "MOBILE")
        shadowOf(cm).setActiveNetworkInfo(info)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
    }

    /** The system's connectivity broadcast, delivered. */
    fun networkChanged(context: Context) {
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun enterprise(context: Context, coverage: String) {
        UserPrefs.setUserType(context, "Enterprise")
        UserPrefs.setAccountToken(context, "ENT-1001")
        UserPrefs.setNetworkCoverage(context, coverage)
    }

    /** A public user with the downloaded profile saved as the download receiver saves it. */
    fun public(context: Context) {
        UserPrefs.setUserType(context, "Public")
        saveProfile(context)
        realm().executeTransaction { it.copyToRealm(VpnProfileRecord(profileUri = "content://profile", active = true)) }
    }

    fun saveProfile(context: Context) {
        val file = File(context.filesDir, "vendor.ovpn")
        file.writeText("client\ndev tun\nremote vpn.vendor.example 1194\n")
        SecurityPrefs.setVpnProfile(context, file.absolutePath, null)
    }

    fun flags(locked: Boolean, ssl: Boolean = false, vpn: Boolean = false) =
        realm().executeTransaction { it.copyToRealm(SecurityFlagsRecord(vpnEnabled = vpn, sslEnabled = ssl, locked = locked)) }

    fun flags(): SecurityFlagsRecord = realm().where(SecurityFlagsRecord::class.java).findFirst()!!

    /** The tunnel up on the saved profile, as the dashboard starts it. */
    fun vpnUp(context: Context) {
        saveProfile(context)
        HelperFunctions.loadVpnProfile(context)
        l.f(HelperFunctions.currentVpnConfig(), context)
    }

    fun realm(): Realm = Realm.getDefaultInstance()

    /** Static state of HelperFunctions that outlives a test: no profile or service bound, [ui] told. */
    fun reset(ui: Ui) {
        HelperFunctions.bindVpnConfig(null)
        HelperFunctions.bindVpnService(null)
        HelperFunctions.bindUiCallback(ui)
    }

    /** The UI callback, as the dashboard receives it. */
    class Ui : HelperFunctions.UiCallback {
        val calls = ArrayList<String>()
        override fun onReady(realm: Realm) { calls += "ready" }
        override fun onDisconnect() { calls += "disconnect" }
        override fun onConnectionStatus(status: Boolean) { calls += "online $status" }
    }
}
