/*
 * Covers the last enterprise step: the registration form, its checks, and what a completed
 * registration leaves stored. register() replays the whole flow from login to the dashboard and is
 * reused by two tests. One of those tests then wipes the local prefs and Realm data so the app
 * looks new, while the backend still knows the device, and logs in again. The form test covers
 * field errors, the country picker popup and the description tooltip without sending anything.
 * setUp makes the VPN service bindable before any dashboard can open.
 */
package com.evtefen.mobilethreatdefense.enterprise

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.storage.UserPrefs
import backend.Backend
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.Screen
import com.evtefen.mobilethreatdefense.TestDevice
import com.evtefen.mobilethreatdefense.enterprise.Enterprise.ALICE
import com.evtefen.mobilethreatdefense.uienterpriseuser.registration.RegistrationEnterpriseActivity
import com.evtefen.mobilethreatdefense.uienterpriseuser.subscriptioncode.SubscriptionCodeActivity
import com.evtefen.mobilethreatdefense.uipublicuser.dashboard.DashboardActivity
import com.evtefen.mobilethreatdefense.uipublicuser.verificationcode.VerificationCodeActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** Registering this device for the subscription, then the dashboard; a registered device later logs in to it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RegistrationEnterpriseTest {

    @Before
    fun setUp() {
        TestDevice.prepare()
        // The dashboard binds the VPN service, and this helper makes the bind hand back a working
        // binder.
        Enterprise.bindableVpnService()
    }

    /**
     * Types the three free-text fields only, so the country code stays at the screen's default.
     */
    private fun fill(screen: RegistrationEnterpriseActivity, name: String, phone: String, description: String) {
        Enterprise.type(screen, R.id.ed_full_name_register_enterprise, name)
        Enterprise.type(screen, R.id.ed_phone_number_register_enterprise, phone)
        Enterprise.type(screen, R.id.ed_device_description_register_enterprise, description)
    }

    /**
     * Runs the flow to the dashboard. served is read just before Next, so the final check proves
     * that exactly one registration request went out.
     */
    private fun register(): DashboardActivity {
        val screen = Enterprise.aliceAtRegistration()
        // The email field comes prefilled with the address entered at login, carried through the
        // earlier screens.
        assertEquals(ALICE, screen.findViewById<EditText>(R.id.ed_email_register_enterprise).text.toString())
        fill(screen, "Alice Able", "5550100300", "Alice's phone")
        val served = Backend.served()
        Enterprise.click(screen, R.id.bt_next_register_enterprise)
        // While the request is out, Next is disabled, so it cannot be sent twice.
        assertFalse(screen.findViewById<View>(R.id.bt_next_register_enterprise).isEnabled)
        return Enterprise.next(screen, DashboardActivity::class.java).also { assertEquals(served + 1, Backend.served()) }
    }

    @Test
    fun validFormRegistersAndOpensDashboard() {
        val dashboard = register()
        val texts = Screen.show(dashboard, "ent-dashboard")
        val ctx = Enterprise.context()
        assertEquals("ENT-1001", UserPrefs.getAccountToken(ctx))
        assertEquals("Enterprise", UserPrefs.getUserType(ctx))
        assertTrue(UserPrefs.isEnterpriseInfoSubmitted(ctx))
        // The texts are passed as the message, so a failure shows everything the dashboard
        // displayed.
        assertTrue(texts.toString(), texts.contains(ctx.getString(R.string.tv_ent_profile_type_byod)))
        assertTrue(texts.toString(), texts.contains(ctx.getString(R.string.tv_ent_network_coverage_always_on)))
    }

    @Test
    fun registeredDeviceLogsInToDashboard() {
        register()
        val ctx = Enterprise.context()
        // Clears every pref and every Realm object so the app looks freshly installed, while the
        // backend keeps the device that register() created.
        UserPrefs.clearPrefs(ctx)
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
        // The server knows this device now: login answers 200 and what it carries is stored.
        val code = Enterprise.next(Enterprise.login(ALICE), SubscriptionCodeActivity::class.java)
        assertEquals("ENT-1001", UserPrefs.getAccountToken(ctx))
        assertEquals("byod", UserPrefs.getEnterpriseProfileType(ctx))
        assertEquals("Active", ctx.getSharedPreferences(UserPrefs.getFileName(), 0).getString(UserPrefs.getSubscriptionStatusKey(), null))
        // Even with the token stored again, the flow still asks for the subscription code and the
        // email code before the dashboard opens.
        Enterprise.type(code, R.id.ed_subscription_code, "ACM123")
        Enterprise.click(code, R.id.bt_next_subscription_code)
        val screen = Enterprise.next(code, VerificationCodeActivity::class.java)
        Enterprise.enterEmailCode(screen, ALICE)
        Enterprise.next(screen, DashboardActivity::class.java)
        assertEquals("Enterprise", UserPrefs.getUserType(ctx))
    }

    @Test
    fun formErrorsInOnePassCountryPickerAndTooltip() {
        val screen = Enterprise.aliceAtRegistration()
        // Submitting the empty form must flag all three fields in one pass instead of stopping at
        // the first.
        Enterprise.click(screen, R.id.bt_next_register_enterprise)
        assertEquals(screen.getString(R.string.error_full_name_blank), screen.findViewById<EditText>(R.id.ed_full_name_register_enterprise).error)
        assertEquals(screen.getString(R.string.error_mobile_number_blank), screen.findViewById<EditText>(R.id.ed_phone_number_register_enterprise).error)
        assertEquals(screen.getString(R.string.error_device_description_blank), screen.findViewById<EditText>(R.id.ed_device_description_register_enterprise).error)
        // Five digits now trip the length check, and the null check below confirms that no screen
        // was started.
        fill(screen, "Alice Able", "55501", "Alice's phone")
        Enterprise.click(screen, R.id.bt_next_register_enterprise)
        assertEquals(screen.getString(R.string.error_mobile_number_length), screen.findViewById<EditText>(R.id.ed_phone_number_register_enterprise).error)
        assertNull(shadowOf(screen).peekNextStartedActivity())

        Enterprise.click(screen, R.id.country_code_layout_register_enterprise)
        // The country picker opens as a popup window, and its list is found by searching the
        // popup's view tree with find.
        val list = find(ListView::class.java, shadowOf(screen.application).latestPopupWindow.contentView)!!
        // first throws if no row has this label, which fails the test.
        val uk = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "United Kingdom (+44)" }
        list.performItemClick(list, uk, list.adapter.getItemId(uk))
        assertEquals("+44", screen.findViewById<TextView>(R.id.tv_country_code_register_enterprise).text.toString())
        assertEquals(R.drawable.ic_uk_flag, shadowOf(screen.findViewById<ImageView>(R.id.iv_country_flag_register_enterprise).drawable).createdFromResId)
        // ReflectionHelpers reads the private fields directly: the calling code is stored without
        // the plus sign, next to the country code.
        assertEquals("44", ReflectionHelpers.getField<String>(screen, "countryCallingCode"))
        assertEquals("UK", ReflectionHelpers.getField<String>(screen, "countryCode"))

        Enterprise.click(screen, R.id.layout_description)
        val tip = shadowOf(screen.application).latestPopupWindow
        assertTrue(tip.isShowing)
        assertEquals(screen.getString(R.string.tool_tip_description_ent), tip.contentView.findViewById<TextView>(R.id.customtext).text.toString())
    }

    /**
     * Depth-first search. It returns the view itself if it has the class; otherwise it returns the
     * first match among the children in order, or null for a leaf that does not match.
     */
    private fun <T : View> find(cls: Class<T>, view: View): T? = when {
        cls.isInstance(view) -> cls.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(cls, view.getChildAt(it)) }
        else -> null
    }
}
