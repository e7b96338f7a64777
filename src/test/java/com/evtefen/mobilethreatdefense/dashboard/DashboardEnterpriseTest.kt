/*
 * Drives the enterprise dashboard end to end against the test backend. Each test prepares an empty
 * device, registers an enterprise account through Registered, opens the dashboard and taps the
 * security button. Network answers arrive on other threads, so every check after a tap first waits
 * with TestDevice.await or lets delayed steps run with settle. Only then does it assert labels,
 * icons, stored profile data, downloaded files, toasts and the VPN state.
 */
package com.evtefen.mobilethreatdefense.dashboard

import android.net.ConnectivityManager
import app.storage.SecurityPrefs
import app.ui.ids.ViewIds
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.Screen
import com.evtefen.mobilethreatdefense.TestDevice
import com.evtefen.mobilethreatdefense.tap
import com.evtefen.mobilethreatdefense.uipublicuser.verificationcode.VerificationCodeActivity
import de.blinkt.openvpn.core.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The dashboard of an enterprise user: the login check before switching, coverage, and the fully managed rule. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DashboardEnterpriseTest {

    @Test
    fun switchOnLogsInThenDownloadsByCoverage() {
        val context = TestDevice.prepare()
        Registered.enterpriseUser(context, "alice@acme.example", "ACM123")
        val dash = Registered.dashboard(context)
        // Lets the dashboard's delayed steps run for three seconds of looper time before reading
        // labels, which follow the profile type and coverage stored from the registration answer.
        settle()
        assertEquals(context.getString(R.string.tv_ent_profile_type_byod), dash.text(ViewIds.tv_profile_type))
        assertEquals(context.getString(R.string.tv_ent_network_coverage_always_on), dash.text(ViewIds.tv_network_Coverage))
        assertTrue(dash.shows(ViewIds.iv_network_Coverage, R.drawable.ic_wifi_and_mobile_network))
        assertEquals(context.getString(R.string.dashboard_protection_status_disable_ent), dash.text(ViewIds.tv_protection_status))
        assertTrue(dash.shows(ViewIds.iv_dot_protection_status, R.drawable.ic_red_dot_protection_status))
        // Taps the button, then grants the VPN permission once the dashboard asks for it; the
        // profile download happens before that request.
        Registered.switchOn(dash)
        settle()
        // The "always_on" profile of the subscription, no ssl file.
        assertTrue(File(context.filesDir, "vendor.ovpn").readText().contains("remote vpn.vendor.example"))
        // No certificate file is written for this subscription, unlike the public flow, where
        // ssl.crt is fetched as well.
        assertFalse(File(context.filesDir, "ssl.crt").exists())
        assertTrue(VpnStatus.isVPNActive())
        assertTrue(ShadowToast.showedToast(context.getString(R.string.toast_text_for_security_enable)))
        assertEquals(context.getString(R.string.dashboard_protection_status_enable_ent), dash.text(ViewIds.tv_protection_status))
        assertTrue(dash.shows(ViewIds.iv_dot_protection_status, R.drawable.ic_green_dot_protection_status))
        assertTrue(dash.shows(ViewIds.iv_protection_status, R.drawable.ic_active_shield_ent))
        Screen.show(dash, "dashboard-enterprise-on")
    }

    @Test
    fun loginCheckAndWifiCoverageRules() {
        // An inactive subscription: the login check stops the switch.
        var context = TestDevice.prepare()
        // No subscription code is given for this account; the toast below shows the login check
        // reports it inactive.
        Registered.enterpriseUser(context, "dave@initech.example")
        var dash = Registered.dashboard(context)
        Registered.button(dash).tap()
        TestDevice.await { ShadowToast.showedToast("The subscription is inactive, contact your admin.") }
        // After the refusal the button is usable again, and no profile path was stored, so nothing
        // was downloaded.
        assertTrue(Registered.button(dash).isEnabled)
        assertNull(SecurityPrefs.getVpnProfileData(context))
        // Wi-Fi only coverage on a mobile network.
        context = TestDevice.prepare()
        Registered.enterpriseUser(context, "carol@globex.example")
        // Set before the dashboard is built, replacing the Wi-Fi network that enterpriseUser's
        // system setup installed.
        Registered.network(context, ConnectivityManager.TYPE_MOBILE)
        dash = Registered.dashboard(context)
        assertEquals(context.getString(R.string.tv_ent_profile_type_fully_managed), dash.text(ViewIds.tv_profile_type))
        assertEquals(context.getString(R.string.tv_ent_network_coverage_wifi), dash.text(ViewIds.tv_network_Coverage))
        assertTrue(dash.shows(ViewIds.iv_network_Coverage, R.drawable.ic_wifi))
        Registered.button(dash).tap()
        TestDevice.await { ShadowToast.showedToast("VPN connect only on WiFi") }
        assertTrue(Registered.button(dash).isEnabled)
        assertNull(SecurityPrefs.getVpnProfileData(context))
        Screen.show(dash, "dashboard-enterprise-wifi-only-on-mobile")
        // On Wi-Fi the "wifi" profile is downloaded and the VPN permission asked.
        Registered.network(context, ConnectivityManager.TYPE_WIFI)
        // The same dashboard is reused and only the system's active network changed to Wi-Fi, so
        // this tap passes the coverage check.
        Registered.switchOn(dash)
        assertTrue(VpnStatus.isVPNActive())
    }

    @Test
    fun switchOffGoesThroughLoginAndFullyManagedIsRefused() {
        var context = TestDevice.prepare()
        Registered.enterpriseUser(context, "alice@acme.example", "ACM123")
        var dash = Registered.dashboard(context)
        Registered.switchOn(dash)
        // Drains every activity started so far, since generateSequence stops at the first null, so
        // the wait below sees only what the switch-off tap starts.
        generateSequence { shadowOf(dash).nextStartedActivity }.count()
        Registered.button(dash).tap()
        // peek leaves the intent in place, so the next line can still take it.
        TestDevice.await { shadowOf(dash).peekNextStartedActivity() != null }
        val next = shadowOf(dash).nextStartedActivity
        assertEquals(VerificationCodeActivity::class.java.name, next.component!!.className)
        assertEquals("check_security", next.getStringExtra("key_check_security"))
        // A code asked for on that screen confirms it: the VPN stops and the dashboard shows protection off.
        val off = Registered.confirmCode(next, "alice@acme.example", resend = true)
        // confirmCode asserts the VPN is down both after verifying and after the new dashboard
        // opens.
        assertEquals(context.getString(R.string.dashboard_protection_status_disable_ent), off.text(ViewIds.tv_protection_status))
        Screen.show(off, "dashboard-enterprise-switched-off")
        // Fully managed: switching off is refused, protection stays on.
        context = TestDevice.prepare()
        Registered.enterpriseUser(context, "carol@globex.example")
        dash = Registered.dashboard(context)
        // A fully managed account can still switch protection on; only switching off is refused.
        Registered.switchOn(dash)
        Registered.button(dash).tap()
        TestDevice.await { ShadowToast.showedToast("Disabling security is restricted for fully managed subscription, contact your admin.") }
        settle()
        assertTrue(VpnStatus.isVPNActive())
        // Drains the started activities and requires that none of them is the code screen.
        assertTrue(generateSequence { shadowOf(dash).nextStartedActivity }.none { it.component?.className == VerificationCodeActivity::class.java.name })
        assertEquals(context.getString(R.string.dashboard_protection_status_enable_ent), dash.text(ViewIds.tv_protection_status))
        Screen.show(dash, "dashboard-enterprise-fully-managed-stays-on")
    }
}
