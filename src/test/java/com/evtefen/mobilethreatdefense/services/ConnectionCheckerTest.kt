/*
 * Tests HelperFunctions' connectivity handling: the gateway check, the ConnectionChecker result
 * handler and logout from the menu, all reporting through a recording Jobs.Ui. Setup binds that
 * recorder as the UI callback and clears any bound profile and service. AsyncTask work is made to
 * run on the calling thread, so a check completes within the call. Ping results are fed straight
 * into the checker's post-execute step, so each case sets the user type, coverage, flags, VPN and
 * network first and then reads the calls the UI received.
 */
package com.evtefen.mobilethreatdefense.services

import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import app.storage.SecurityFlagsRecord
import app.storage.UserPrefs
import app.storage.VpnProfileRecord
import app.ui.ids.ViewIds
import com.evtefen.mobilethreatdefense.Screen
import com.evtefen.mobilethreatdefense.TestDevice
import com.evtefen.mobilethreatdefense.tap
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginActivity
import com.evtefen.mobilethreatdefense.uipublicuser.menu.MenuActivity
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import de.blinkt.openvpn.core.VpnStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The dashboard's connection checker, the UI callback it drives, and logout. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConnectionCheckerTest {

    private lateinit var context: Context
    /**
     * JUnit makes a new test instance for each test, so each test starts with an empty call list.
     */
    private val ui = Jobs.Ui()

    @Before
    fun setUp() {
        context = TestDevice.prepare(apiKey = true)
        Jobs.reset(ui)
        // Runs AsyncTask work synchronously where it is started.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    /** Each check schedules the next in 10 s; with no user type stored the next one does nothing and schedules none. */
    @After
    fun tearDown() {
        UserPrefs.clearPrefs(context)
        // Restores Robolectric's normal AsyncTask executor for the next test.
        ShadowPausedAsyncTask.reset()
    }

    @Test
    fun gatewayCheckPingsGoogleAndOfflineTellsTheUiOrShowsToast() {
        // The check pings google.com, which the install step points at this machine.
        Jobs.enterprise(context, "wifi")
        HelperFunctions.runGatewayCheck(context)
        // Delivers the result the check posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // Only the first call is checked; later ones may follow.
        assertEquals("online true", ui.calls.first())

        ui.calls.clear()
        result(false)
        assertEquals(listOf("online false"), ui.calls)
        UserPrefs.setUserType(context, "Public")
        // Offline for a public user shows a toast instead.
        result(false)
        assertEquals("No Internet Service", ShadowToast.getTextOfLatestToast())
    }

    /** The result of a ping, handed to the checker as AsyncTask hands it on the main thread. */
    private fun result(online: Boolean) {
        // Reflection on the base AsyncTask method still dispatches to ConnectionChecker's
        // override, so the result is handled without any ping being run.
        AsyncTask::class.java.getDeclaredMethod("onPostExecute", Any::class.java)
            .apply { isAccessible = true }.invoke(HelperFunctions.ConnectionChecker(context), online)
    }

    @Test
    fun onlineCheckSwitchesToCellularOnWifiOnlyCoverageOrTellsReady() {
        Jobs.enterprise(context, "wifi")
        Jobs.flags(locked = true)
        Jobs.vpnUp(context)
        Jobs.network(context, wifi = false)
        result(true)
        // Wi-Fi-only coverage on cellular: the checker reports online, disconnects, stops the
        // tunnel and clears the lock flag.
        assertEquals(listOf("online true", "disconnect"), ui.calls)
        assertFalse(VpnStatus.isVPNActive())
        assertFalse(Jobs.flags().isLocked())

        ui.calls.clear()
        // Relocked so the Wi-Fi case starts from the same flags.
        HelperFunctions.setSecurityLocked(Jobs.realm(), true)
        Jobs.network(context, wifi = true)
        result(true)
        // On Wi-Fi the same enterprise setup is reported ready.
        assertEquals(listOf("online true", "ready"), ui.calls)

        // A public user is ready on any network once a profile is stored; SSL filtering on holds it back.
        ui.calls.clear()
        UserPrefs.setUserType(context, "Public")
        Jobs.realm().executeTransaction { it.copyToRealm(VpnProfileRecord()) }
        Jobs.network(context, wifi = false)
        result(true)
        // A public user gets no status call, only ready.
        assertEquals(listOf("ready"), ui.calls)
        HelperFunctions.setSecurityFlags(Jobs.realm(), true)
        result(true)
        // The list is unchanged, so the second result added no call.
        assertEquals(listOf("ready"), ui.calls)
    }

    @Test
    fun logoutWhenTheMenuCannotDeleteTheDevice() {
        Jobs.enterprise(context, "wifi")
        Jobs.flags(locked = true, vpn = true)
        Jobs.vpnUp(context)
        HelperFunctions.startWifiMonitor(context)
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()

        // ENT-1001 has no device registered, so the portal answers "Unable to delete device".
        menu.findViewById<LinearLayout>(ViewIds.layout_delete_account).tap()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
        // Waits until logout clears the user type.
        TestDevice.await { UserPrefs.getUserType(context) == null }

        assertFalse(VpnStatus.isVPNActive())
        assertEquals(listOf("disconnect"), ui.calls)
        assertNull(UserPrefs.getAccountToken(context))
        assertNull(Jobs.realm().where(SecurityFlagsRecord::class.java).findFirst())
        val app = shadowOf(context as Application)
        app.nextStartedService
        // Logout stops the wifi monitor started above.
        assertEquals(WifiMonitorService::class.java.name, app.nextStoppedService.component!!.className)

        // Advances the paused main looper 2.2 s so posts delayed that long run before the menu is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200))
        assertTrue(menu.isFinishing)
        val next: Intent = shadowOf(menu).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The flags must equal exactly these two, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        Screen.show(Robolectric.buildActivity(LoginActivity::class.java, next).setup().get(), "logout")
    }
}
