package com.evtefen.mobilethreatdefense.dashboard

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.storage.UserPrefs
import app.storage.VpnProfileRecord
import app.ui.ids.ViewIds
import backend.Backend
import com.evtefen.mobilethreatdefense.TestDevice
import com.evtefen.mobilethreatdefense.tap
import com.evtefen.mobilethreatdefense.uipublicuser.dashboard.DashboardActivity
import com.evtefen.mobilethreatdefense.uipublicuser.verificationcode.VerificationCodeActivity
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import de.blinkt.openvpn.core.VpnStatus
import org.junit.Assert.assertFalse
import de.blinkt.openvpn.core.OpenVPNService
import io.realm.Realm
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

fun DashboardActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()
fun DashboardActivity.shows(id: Int, drawable: Int) = findViewById<ImageView>(id).drawable.constantState == getDrawable(drawable)!!.constantState
/** Lets the dashboard's animations and delayed steps run. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

/** A user who went through onboarding (the values the onboarding screens store, the account the backend holds), and what the system does around the dashboard. */
object Registered {

    const val PHONE = "+15550101010"

    /** Public registration (RegistrationActivity), code check (VerificationCodeActivity) and a first dashboard visit, which stored the setup flag. */
    fun publicUser(context: Context, profile: String = "device", visited: Boolean = true) {
        leaveDashboards(context)
        val user = post("http://api.vendor.example/v2/users", JSONObject().put("email", "pat@example.org")
            .put("phone_number", "5550101010").put("country_calling_code", "1").put("country_code", "US")
            .put("device_desc", "Pat's phone").put("full_name", "Pat").put("osUDID", TestDevice.ANDROID_ID)
            .put("profile_type", profile), "apikey" to "test-api-key")
        UserPrefs.setUserType(context, "Public")
        // Public onboarding passes the login screen, which stores the typed email.
        UserPrefs.setEnterpriseUserEmail(context, "pat@example.org")
        UserPrefs.setTwilioToken(context, user.getString("twilio_id"))
        val realm = Realm.getDefaultInstance()
        HelperFunctions.saveTokenRecord(realm, user.getString("profile_type"))
        UserPrefs.setAccountToken(context, user.getString("ijura_id"))
        HelperFunctions.saveProfileRecord(realm, VpnProfileRecord(0, "5550101010", null, false, HelperFunctions.resolveCountryIso("1")))
        realm.executeTransaction { it.where(VpnProfileRecord::class.java).findFirst()!!.setActive(true) }
        UserPrefs.setFirstTime(context, true)
        if (visited) app.storage.SecurityPrefs.setVpnStatus(context, true)
        systemAround(context)
    }

    /** Enterprise registration of this device (RegistrationEnterpriseActivity), login (LoginActivity) and code check (VerificationCodeActivity). */
    fun enterpriseUser(context: Context, email: String, code: String = "") {
        leaveDashboards(context)
        UserPrefs.setEnterpriseUserEmail(context, email)
        val m = post("http://portal.example/appapi/v3/enterprise/subscribers", JSONObject().put("email", email)
            .put("full_name", "Sam").put("device_desc", "Work phone").put("osUDID", TestDevice.ANDROID_ID)
            .put("phone_number", "5550102020").put("country_calling_code", "1").put("subscription_code", code))
        UserPrefs.setRegistrationType(context, m.optString("open_close"))
        UserPrefs.setAccountToken(context, m.optString("ijura_id"))
        UserPrefs.setEnterpriseProfileType(context, m.optString("profile_type"))
        UserPrefs.setEnterpriseSubProfileType(context, m.optString("sub_profile_type"))
        UserPrefs.setNetworkCoverage(context, m.optString("network_coverage"))
        UserPrefs.setSubscriptionStatus(context, m.optString("sub_status"))
        UserPrefs.setEnterpriseInfoSubmitted(context, true)
        Realm.getDefaultInstance().executeTransaction { it.createObject(VpnProfileRecord::class.java, 0).setActive(true) }
        UserPrefs.setUserType(context, "Enterprise")
        UserPrefs.setFirstTime(context, true)
        systemAround(context)
    }

    /** The system: binds the VPN service the dashboard asks for, has always-on VPN set for this app, and a Wi-Fi or mobile network. */
    private fun systemAround(context: Context) {
        val bind = Intent(context, OpenVPNService::class.java).setAction(OpenVPNService.START_SERVICE)
        val service = Robolectric.buildService(OpenVPNService::class.java, bind).create().get()
        shadowOf(context as Application).setComponentNameAndServiceForBindService(ComponentName(context, OpenVPNService::class.java), service.onBind(bind))
        Settings.Secure.putString(context.contentResolver, "always_on_vpn_app", context.packageName)
        network(context, ConnectivityManager.TYPE_WIFI)
        ShadowToast.reset()
    }

    fun network(context: Context, type: Int) {
        val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        ReflectionHelpers.setField(info, "mTypeName", if (type == ConnectivityManager.TYPE_WIFI) "WIFI" else "MOBILE")
        cm.setActiveNetworkInfo(info)
        cm.setNetworkCapabilities(context.getSystemService(ConnectivityManager::class.java).activeNetwork, ShadowNetworkCapabilities.newInstance())
    }

    private val opened = ArrayList<ActivityController<DashboardActivity>>()

    /** The dashboard as VerificationCodeActivity opens it for a user who has verified before. */
    fun dashboard(context: Context): DashboardActivity = Robolectric.buildActivity(DashboardActivity::class.java,
        Intent(context, DashboardActivity::class.java).putExtra("Successful Verify", true)).setup().also { opened += it }.get()

    /** A user before on this device: their dashboards are closed and their stored values cleared, as logging out does. */
    private fun leaveDashboards(context: Context) {
        val before = opened.filter { it.get().application === context }
        before.forEach { it.pause().stop().destroy() }
        if (before.isNotEmpty()) UserPrefs.clearPrefs(context)
        opened.clear()
    }

    fun button(dash: DashboardActivity): Button = dash.findViewById(ViewIds.bt_security_button)

    /** On the code screen opened with [intent], optionally asks for a code, types the one [sentTo] got and confirms; returns the dashboard it opens, with the VPN stopped. */
    fun confirmCode(intent: Intent, sentTo: String, resend: Boolean = false): DashboardActivity {
        val codeScreen = Robolectric.buildActivity(VerificationCodeActivity::class.java, intent).setup().get()
        if (resend) codeScreen.findViewById<TextView>(ViewIds.tv_resend_code).tap()
        TestDevice.await { Backend.lastCode(sentTo) != null }
        codeScreen.findViewById<EditText>(ViewIds.ed_verification_code).setText(Backend.lastCode(sentTo))
        codeScreen.findViewById<Button>(ViewIds.bt_verify_code).tap()
        TestDevice.await { shadowOf(codeScreen).peekNextStartedActivity() != null }
        assertFalse(VpnStatus.isVPNActive())
        val dash = Robolectric.buildActivity(DashboardActivity::class.java, shadowOf(codeScreen).nextStartedActivity).setup().get()
        settle()
        assertFalse(VpnStatus.isVPNActive())
        return dash
    }

    /** Waits for the dashboard to ask for the VPN permission and answers as the person does in the system's dialog. */
    fun answerVpnPermission(dash: DashboardActivity, grant: Boolean) {
        var request: ShadowActivity.IntentForResult? = null
        // Screens opened before with startActivity are listed too (request code -1).
        TestDevice.await(20) { request = shadowOf(dash).nextStartedActivityForResult?.takeIf { it.requestCode == 104 }; request != null }
        shadowOf(dash).receiveResult(request!!.intent, if (grant) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        TestDevice.await { true }
    }

    /** Taps "Turn security on" and grants the VPN permission. */
    fun switchOn(dash: DashboardActivity) {
        button(dash).tap()
        answerVpnPermission(dash, true)
    }

    private fun post(url: String, body: JSONObject, vararg headers: Pair<String, String>): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        headers.forEach { c.setRequestProperty(it.first, it.second) }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText()).getJSONObject("response")
    }
}
