/*
 * Exercises the public user's dashboard against the test backend and Robolectric's shadows. Each
 * test starts from TestDevice.prepare with an API key stored and registers a public account with
 * Registered.publicUser. That setup also binds the VPN service, sets always-on VPN for the app and
 * installs a Wi-Fi network before the dashboard opens. Taps start network work whose answers
 * arrive on other threads, so the tests wait with TestDevice.await, often for the VPN permission
 * request, and answer it through Registered.answerVpnPermission. They then check texts, icons,
 * stored preferences, the Realm flags record, files in internal storage, toasts and started
 * activities or services.
 */
package com.evtefen.mobilethreatdefense.dashboard

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.DialogInterface
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.storage.SecurityFlagsRecord
import app.storage.SecurityPrefs
import app.storage.UserPrefs
import app.ui.ids.ViewIds
import backend.Backend
import com.android.volley.NetworkResponse
import com.android.volley.ServerError
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.Screen
import com.evtefen.mobilethreatdefense.TestDevice
import com.evtefen.mobilethreatdefense.services.CheckAppUpdateAlarmReceiver
import com.evtefen.mobilethreatdefense.services.WifiMonitorService
import com.evtefen.mobilethreatdefense.tap
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginActivity
import com.evtefen.mobilethreatdefense.uipublicuser.menu.MenuActivity
import com.evtefen.mobilethreatdefense.uipublicuser.verificationcode.VerificationCodeActivity
import com.evtefen.mobilethreatdefense.utils.filedownloadandread.FileDownloader
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.VpnStatus
import io.realm.Realm
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.io.IOException

/** The dashboard of a public user: status, switching on and off, failed downloads, and what it sets up. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DashboardPublicTest {

    @Test
    fun statusFollowsStoredFlagsAndVpn() {
        val context = TestDevice.prepare(apiKey = true)
        // visited = false leaves the stored VPN status unset, so the dashboard runs its
        // first-visit setup below.
        Registered.publicUser(context, "parental_device", visited = false)
        // First visit: the dashboard shows protection off, then prepares it by itself and asks for the VPN.
        val dash = Registered.dashboard(context)
        assertEquals(context.getString(R.string.dashboard_title_security_status_disable), dash.text(ViewIds.tv_security_status))
        assertEquals(context.getString(R.string.dashboard_protection_status_disable), dash.text(ViewIds.tv_protection_status))
        assertEquals(context.getColor(R.color.tv_security_inactive), dash.findViewById<TextView>(ViewIds.tv_protection_status).currentTextColor)
        assertEquals(context.getString(R.string.dashboard_profile_text_parental), dash.text(ViewIds.tv_protection_profile))
        // The title is drawn bold (weight 700) and the status regular (weight 400).
        assertEquals(700, dash.findViewById<TextView>(ViewIds.tv_title_dashboard).typeface.weight)
        assertEquals(400, dash.findViewById<TextView>(ViewIds.tv_protection_status).typeface.weight)
        // No tap is needed: the first visit asks for the VPN permission by itself, and granting it
        // switches protection on.
        Registered.answerVpnPermission(dash, true)
        settle()
        assertEquals(context.getString(R.string.dashboard_title_security_status_enable), dash.text(ViewIds.tv_security_status))
        assertEquals(context.getString(R.string.dashboard_protection_status_enable), dash.text(ViewIds.tv_protection_status))
        assertEquals(context.getColor(R.color.tv_security_active), dash.findViewById<TextView>(ViewIds.tv_protection_status).currentTextColor)
        // The button now offers to disable security.
        assertEquals(context.getString(R.string.security_btn_disable_label_dashboard), Registered.button(dash).text)
        assertTrue(dash.shows(ViewIds.iv_protection_status, R.drawable.ic_small_right))
        assertTrue(dash.shows(ViewIds.iv_ijura_animate, R.mipmap.ic_launcher_round))
        Screen.show(dash, "dashboard-status-parental-on")
        // A child profile cannot be switched from here.
        Registered.button(dash).tap()
        // With a parental profile the tap opens a dialog instead of switching; its message view
        // carries the child-profile text.
        assertEquals(context.getString(R.string.alert_dialog_for_child_profile),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        // The tunnel went down outside the app: the stored status alone does not show protection.
        OpenVPNService.J()
        // The stored security status still reads true after the tunnel is taken down.
        assertTrue(SecurityPrefs.getSecurityStatus(context)!!)
        // A fresh dashboard goes by the VPN state as well as the stored flag, so it shows
        // protection off and the wrong-mark icon.
        val again = Registered.dashboard(context)
        settle()
        assertEquals(context.getString(R.string.dashboard_protection_status_disable), again.text(ViewIds.tv_protection_status))
        assertTrue(again.shows(ViewIds.iv_protection_status, R.drawable.ic_small_wrong))
    }

    @Test
    fun switchOnDownloadsFilesThenStartsVpn() {
        val context = TestDevice.prepare(apiKey = true)
        Registered.publicUser(context)
        val dash = Registered.dashboard(context)
        // The tap fetches the certificate and the profile before asking for the VPN permission, so
        // the wait allows 20 seconds.
        Registered.button(dash).tap()
        TestDevice.await(20) { shadowOf(dash).peekNextStartedActivityForResult() != null }
        // Both files were fetched with a file token, written to internal storage and recorded.
        assertTrue(File(context.filesDir, "ssl.crt").readText().startsWith("-----BEGIN CERTIFICATE-----"))
        val profile = File(context.filesDir, "vendor.ovpn")
        assertTrue(profile.readText().contains("remote vpn.vendor.example 1194"))
        assertEquals(File(context.filesDir, "ssl.crt").toURI().toString().replace("file:/", "file:///"), SecurityPrefs.getSslCertUri(context))
        // The profile, by contrast, is recorded as a plain absolute path.
        assertEquals(profile.absolutePath, SecurityPrefs.getVpnProfileData(context))
        // The files are in place, but the VPN waits for the permission answer.
        assertFalse(VpnStatus.isVPNActive())
        Registered.answerVpnPermission(dash, true)
        settle()
        assertTrue(VpnStatus.isVPNActive())
        assertTrue(ShadowToast.showedToast(context.getString(R.string.toast_text_for_security_enable)))
        assertEquals(context.getString(R.string.dashboard_protection_status_enable), dash.text(ViewIds.tv_protection_status))
        // After the grant both preference flags are true, and so is the Realm record's vpnEnabled.
        assertTrue(SecurityPrefs.getVpnStatus(context)!! && SecurityPrefs.getSecurityStatus(context)!!)
        assertTrue(Realm.getDefaultInstance().where(SecurityFlagsRecord::class.java).findFirst()!!.vpnEnabled)
        // The first service started on the application is the Wi-Fi monitor.
        assertEquals(WifiMonitorService::class.java.name, shadowOf(dash.application).nextStartedService.component!!.className)
        Screen.show(dash, "dashboard-public-on")
        // A login answer without a texting id is taken without a crash; protection stays on.
        dash.onSuccess(JSONObject().put("success", true).put("message", "Login successful"))
        // The answer above went straight to onSuccess, not through the network, and the label
        // still reads enabled.
        assertEquals(context.getString(R.string.dashboard_protection_status_enable), dash.text(ViewIds.tv_protection_status))
    }

    @Test
    fun vpnPermissionRefusedThenAlwaysOnMissing() {
        val context = TestDevice.prepare(apiKey = true)
        Registered.publicUser(context)
        // Removes the always-on VPN setting that the system setup gave this app.
        Settings.Secure.putString(context.contentResolver, "always_on_vpn_app", null)
        val dash = Registered.dashboard(context)
        Registered.button(dash).tap()
        // A refusal must leave the VPN down, show the disable toast, keep vpnEnabled false and
        // leave the button usable for another try.
        Registered.answerVpnPermission(dash, false)
        assertFalse(VpnStatus.isVPNActive())
        assertTrue(ShadowToast.showedToast(context.getString(R.string.toast_text_for_security_disable)))
        assertTrue(Registered.button(dash).isEnabled)
        assertFalse(Realm.getDefaultInstance().where(SecurityFlagsRecord::class.java).findFirst()!!.vpnEnabled)
        // Permission granted, but Android's always-on VPN is off for the app: the dashboard asks for it instead.
        Registered.button(dash).tap()
        Registered.answerVpnPermission(dash, true)
        // The always-on check comes after the grant, so this dialog appears in place of the VPN
        // start.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Permissions Required", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Please enable \"Always-on VPN\" permission to enable security.", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertFalse(VpnStatus.isVPNActive())
        // The security status is stored as false, not left unset, since the !! would throw on
        // null.
        assertFalse(SecurityPrefs.getSecurityStatus(context)!!)
        // The positive button sends the person to the system's VPN settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).tap()
        // With a condition that is already true, await skips its loop and idles the main looper
        // once, so the click's started activity is recorded.
        TestDevice.await { true }
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(dash).nextStartedActivity.action)
    }

    @Test
    fun switchOffGoesThroughCodeCheck() {
        val context = TestDevice.prepare(apiKey = true)
        Registered.publicUser(context)
        val dash = Registered.dashboard(context)
        Registered.switchOn(dash)
        // Drains the activities started while switching on, since generateSequence stops at the
        // first null, so the wait below sees only what the switch-off tap starts.
        generateSequence { shadowOf(dash).nextStartedActivity }.count()
        Registered.button(dash).tap()
        TestDevice.await { shadowOf(dash).peekNextStartedActivity() != null }
        // The switch-off tap made the backend send a code to the registered phone.
        assertTrue(Backend.lastCode(Registered.PHONE) != null)
        val next = shadowOf(dash).nextStartedActivity
        assertEquals(VerificationCodeActivity::class.java.name, next.component!!.className)
        // The code screen is told it was opened from the dashboard.
        assertEquals("Dashboard", next.getStringExtra("Sender"))
        settle()
        // After settling, the title already reads disabled while the code is still unconfirmed.
        assertEquals(context.getString(R.string.dashboard_title_security_status_disable), dash.text(ViewIds.tv_security_status))
        // The texted code confirms it: the VPN stops and the dashboard opens with protection off.
        val off = Registered.confirmCode(next, Registered.PHONE)
        // No resend here: the code that the switch-off tap sent is the one typed.
        assertEquals(context.getString(R.string.dashboard_title_security_status_disable), off.text(ViewIds.tv_security_status))
        Screen.show(off, "dashboard-public-off")
    }

    @Test
    fun failedDownloadStartsAgainFromSslAndUnknownUserLogsOut() {
        val context = TestDevice.prepare(apiKey = true)
        Registered.publicUser(context)
        val dash = Registered.dashboard(context)
        // The system proxy selector is kept so it can be restored.
        val system = ProxySelector.getDefault()
        // No connection: every request is refused.
        ProxySelector.setDefault(object : ProxySelector() {
            // Every URI is routed through a local proxy address, so each connection fails.
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9)))
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        // Restoring in finally lets later requests and tests reach the backend even if an
        // assertion fails.
        try {
            Registered.button(dash).tap()
            TestDevice.await { ShadowToast.showedToast("Something went wrong with file download") }
            // A failed download writes no certificate file.
            assertFalse(File(context.filesDir, "ssl.crt").exists())
        } finally {
            ProxySelector.setDefault(system)
        }
        // There is no second tap: once connections work again, the dashboard starts the download
        // over by itself and reaches the permission request with both files written.
        TestDevice.await(20) { shadowOf(dash).peekNextStartedActivityForResult() != null }
        assertTrue(File(context.filesDir, "ssl.crt").exists() && File(context.filesDir, "vendor.ovpn").exists())
        Screen.show(dash, "dashboard-public-download-retried")
        // The account was deleted elsewhere: the next download logs the user out.
        val delete = URL("http://api.vendor.example/v2/users").openConnection() as HttpURLConnection
        // Sends the delete to the backend directly, outside the app, with the stored account token
        // as a request header.
        delete.requestMethod = "DELETE"
        delete.setRequestProperty("ijura-id", UserPrefs.getAccountToken(context))
        assertEquals(200, delete.responseCode)
        val dash2 = Registered.dashboard(context)
        Registered.button(dash2).tap()
        // Logging out clears the stored user type, which is what the wait watches for.
        TestDevice.await { UserPrefs.getUserType(context) == null }
        settle()
        // Drains the started activities and requires that one of them is the login screen; the
        // token record is gone from Realm as well.
        assertTrue(generateSequence { shadowOf(dash2).nextStartedActivity }.any { it.component?.className == LoginActivity::class.java.name })
        assertNull(Realm.getDefaultInstance().where(app.storage.TokenRecord::class.java).findFirst())
        // An error answer with a message and no "error" list: the message is shown.
        val answer = JSONObject().put("success", false).put("message", "File service unavailable").toString()
        // handleError is called directly with a 503 ServerError whose body holds only success and
        // message.
        FileDownloader(context, "ssl").handleError(ServerError(NetworkResponse(503, answer.toByteArray(), false, 0, emptyList())))
        assertTrue(ShadowToast.showedToast("File service unavailable"))
    }

    @Test
    fun channelUpdateCheckAndMenu() {
        val context = TestDevice.prepare(apiKey = true)
        Registered.publicUser(context)
        val dash = Registered.dashboard(context)
        // The notification channel exists once the dashboard is open, and it has high importance.
        val channel = context.getSystemService(NotificationManager::class.java).getNotificationChannel("com.ijura.mobilethreatdefense")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        // Opening the dashboard schedules a daily repeating alarm whose pending intent targets the
        // update-check receiver.
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        assertEquals(CheckAppUpdateAlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // The settings icon opens the menu, which is then built and captured as a screen.
        dash.findViewById<android.view.View>(ViewIds.iv_settings).tap()
        val next = shadowOf(dash).nextStartedActivity
        assertEquals(MenuActivity::class.java.name, next.component!!.className)
        Screen.show(Robolectric.buildActivity(MenuActivity::class.java, next).setup().get(), "dashboard-menu")
    }
}
