package com.evtefen.mobilethreatdefense.services

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import androidx.core.app.NotificationCompat
import app.storage.SecurityPrefs
import com.evtefen.mobilethreatdefense.TestDevice
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import de.blinkt.openvpn.core.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** WifiMonitorService (started when protection is switched on) and MyJobService, on the system's network changes. */
@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest {

    private lateinit var context: Context
    private val ui = Jobs.Ui()

    @Before
    fun setUp() {
        context = TestDevice.prepare()
        Jobs.reset(ui)
    }

    /** The system's always-on VPN setting names this app. */
    private fun alwaysOn() = Settings.Secure.putString(context.contentResolver, "always_on_vpn_app", context.packageName)

    /** Started the way HelperFunctions.startWifiMonitor starts it. */
    private fun startMonitor(): WifiMonitorService {
        HelperFunctions.startWifiMonitor(context)
        val intent = shadowOf(context as Application).nextStartedService
        return Robolectric.buildService(WifiMonitorService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** Nothing in the app starts it; started by intent. */
    private fun startJobService(): MyJobService =
        Robolectric.buildService(MyJobService::class.java, Intent(context, MyJobService::class.java)).create().startCommand(0, 1).get()

    private fun notice(): String {
        val nm = context.getSystemService(NotificationManager::class.java)
        return shadowOf(nm).getNotification(234322).extras.getString(NotificationCompat.EXTRA_TEXT)!!
    }

    @Test
    fun monitorRestartsVpnOfPublicUserOnNetworkChangeThenStops() {
        Jobs.public(context)
        Jobs.flags(locked = true)
        HelperFunctions.loadVpnProfile(context)
        alwaysOn()
        Jobs.network(context, wifi = true)

        val service = startMonitor()
        assertEquals("Device security is not monitored by Sentinel", notice())
        assertEquals(234322, shadowOf(service).lastForegroundNotificationId)

        // Connectivity lost: nothing is done.
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(VpnStatus.isVPNActive())
        assertFalse(shadowOf(service).isStoppedBySelf)

        Jobs.networkChanged(context)
        assertTrue(VpnStatus.isVPNActive())
        assertTrue(Jobs.flags().vpnEnabled)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun wifiOnlyCoverageSwitchesToCellularAndRestartsOnWifi() {
        Jobs.enterprise(context, "wifi")
        Jobs.flags(locked = true, vpn = true)
        Jobs.vpnUp(context)
        alwaysOn()
        val service = startMonitor()
        assertEquals("Network is monitored by Sentinel", notice())

        // On Wi-Fi with the tunnel up nothing changes.
        Jobs.network(context, wifi = true)
        Jobs.networkChanged(context)
        assertTrue(VpnStatus.isVPNActive())
        assertFalse(shadowOf(service).isStoppedBySelf)

        // On cellular the tunnel is dropped and the lock released; the monitor keeps listening.
        Jobs.network(context, wifi = false)
        Jobs.networkChanged(context)
        assertFalse(VpnStatus.isVPNActive())
        assertFalse(Jobs.flags().isLocked())
        assertEquals(listOf("disconnect"), ui.calls)
        assertFalse(shadowOf(service).isStoppedBySelf)

        // Protection switched on again, back on Wi-Fi: the tunnel is restarted and the monitor stops.
        HelperFunctions.setSecurityLocked(Jobs.realm(), true)
        Jobs.network(context, wifi = true)
        Jobs.networkChanged(context)
        assertTrue(VpnStatus.isVPNActive())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun alwaysOnCoverageActsOnlyWhenLockedWithoutSslAndNeedsProfileAndSystemSetting() {
        Jobs.enterprise(context, "always_on")
        Jobs.flags(locked = true, ssl = true, vpn = true)
        Jobs.network(context, wifi = false)
        alwaysOn()
        val service = startMonitor()

        // SSL filtering on: the monitor leaves everything as it is.
        Jobs.networkChanged(context)
        assertTrue(Jobs.flags().vpnEnabled)
        assertFalse(shadowOf(service).isStoppedBySelf)

        // SSL off, but no profile loaded in this process yet: the restart fails, the flag stays off and the monitor keeps listening.
        HelperFunctions.setSecurityFlags(Jobs.realm(), false)
        Jobs.networkChanged(context)
        assertFalse(Jobs.flags().vpnEnabled)
        assertFalse(VpnStatus.isVPNActive())
        assertFalse(shadowOf(service).isStoppedBySelf)

        // The system's always-on VPN not set: no restart is tried, and the monitor stops.
        Settings.Secure.putString(context.contentResolver, "always_on_vpn_app", null)
        Jobs.networkChanged(context)
        assertFalse(VpnStatus.isVPNActive())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun jobServiceRestartsVpnFromTheSavedProfileBySessionType() {
        Jobs.enterprise(context, "always_on")
        Jobs.saveProfile(context)
        Jobs.network(context, wifi = false)
        val service = startJobService()

        Jobs.networkChanged(context)
        assertTrue(VpnStatus.isVPNActive())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun jobServiceWithoutSavedProfileLeavesVpnOffAndPublicNeedsTheLock() {
        Jobs.public(context)
        Jobs.flags(locked = false, vpn = true)
        SecurityPrefs.setVpnProfile(context, null, null)
        val service = startJobService()

        Jobs.networkChanged(context)
        assertTrue(Jobs.flags().vpnEnabled)
        assertFalse(shadowOf(service).isStoppedBySelf)

        HelperFunctions.setSecurityLocked(Jobs.realm(), true)
        Jobs.networkChanged(context)
        assertFalse(Jobs.flags().vpnEnabled)
        assertFalse(VpnStatus.isVPNActive())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
