/*
 * Runs public registration under Robolectric: RegistrationActivity opens with a phone number and
 * country extra, a form is filled and submitted, and the tests wait on background calls before
 * checking the next screen, toasts, field errors and stored state. Setup first stores the Public
 * user type and the adult "device" token. The first test carries on into VerificationCodeActivity.
 * There a wrong code is refused, and the code read back from Backend completes verification and
 * activates the stored VPN profile record.
 */
package com.evtefen.mobilethreatdefense.publicuser

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.storage.TokenRecord
import app.storage.UserPrefs
import app.storage.VpnProfileRecord
import backend.Backend
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.Screen
import com.evtefen.mobilethreatdefense.TestDevice
import com.evtefen.mobilethreatdefense.tap
import com.evtefen.mobilethreatdefense.uienterpriseuser.registration.RegistrationEnterpriseActivity
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginActivity
import com.evtefen.mobilethreatdefense.uipublicuser.register.RegistrationActivity
import com.evtefen.mobilethreatdefense.uipublicuser.register.TermsAndPolicyActivity
import com.evtefen.mobilethreatdefense.uipublicuser.verificationcode.VerificationCodeActivity
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import io.realm.Realm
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
import org.robolectric.shadows.ShadowToast

/** Public registration, opened with the phone number and country extras its code reads. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PublicRegistrationTest {

    private lateinit var context: Context

    @Before
    fun setUp() {
        context = TestDevice.prepare(apiKey = true)
        // As the account type and profile selection screens leave them.
        UserPrefs.setUserType(context, "Public")
        HelperFunctions.saveTokenRecord(Realm.getDefaultInstance(), "device")
    }

    /**
     * The country extra carries its dial code in brackets, and the screen is expected to show just
     * "+1" from it.
     */
    private fun open(): RegistrationActivity = Robolectric.buildActivity(RegistrationActivity::class.java,
        Intent(context, RegistrationActivity::class.java)
            .putExtra("Mobile number of user", "2025550123")
            .putExtra("Country Code of user mobile number", "United States Of America (+1)")).setup().get()

    private fun RegistrationActivity.field(id: Int) = findViewById<EditText>(id)

    /**
     * Fills all five fields, then taps the terms box and register once each; the box toggles on
     * every tap, so whether submit ticks or unticks it depends on its state before the call.
     */
    private fun RegistrationActivity.submit(phone: String, description: String, email: String, again: String) {
        field(R.id.ed_phone_number_register).setText(phone)
        field(R.id.ed_device_description_register).setText(description)
        field(R.id.ed_email_register).setText(email)
        field(R.id.ed_re_enter_email_register).setText(again)
        field(R.id.ed_full_name_register).setText("Pat Doe")
        findViewById<ImageView>(R.id.cb_Accept_terms).tap()
        findViewById<Button>(R.id.bt_register_button_register_activity).tap()
    }

    @Test
    fun registersAndVerifiesThePhone() {
        // The disclaimer leads to the login screen, which keeps the email typed there.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.ed_email_enterprise_login).setText("pat@example.com")
        login.findViewById<Button>(R.id.login_button_login_activity).tap()
        // Waits for the login call to finish, marked by any toast.
        TestDevice.await { ShadowToast.getTextOfLatestToast() != null }

        val screen = open()
        assertEquals("+1", screen.findViewById<TextView>(R.id.tv_country_code_register).text.toString())
        // The re-entered email differs only in letter case, and the test expects registration to
        // go ahead.
        screen.submit("2025550123", "Pat's phone", "pat@example.com", "Pat@Example.com")
        // peekNextStartedActivity leaves the start recorded, so nextStartedActivity below still
        // returns it.
        TestDevice.await { shadowOf(screen).peekNextStartedActivity() != null }

        val next = shadowOf(screen).nextStartedActivity
        assertEquals(VerificationCodeActivity::class.java.name, next.component!!.className)
        assertEquals("Registration", next.getStringExtra("Sender"))
        val realm = Realm.getDefaultInstance()
        // Registration keeps the adult token from setup and stores an account token with the PUB-
        // prefix.
        assertEquals("device", realm.where(TokenRecord::class.java).findFirst()!!.getToken())
        assertTrue(UserPrefs.getAccountToken(context)!!.startsWith("PUB-"))
        // The VPN profile record is stored inactive and becomes active only once the code is
        // verified.
        assertFalse(realm.where(VpnProfileRecord::class.java).findFirst()!!.isActive())

        val verify = Robolectric.buildActivity(VerificationCodeActivity::class.java, next).setup().get()
        val code = verify.findViewById<EditText>(R.id.ed_verification_code)
        code.setText("000000")
        verify.findViewById<Button>(R.id.bt_verify_code).tap()
        // A code that was never sent is refused with a toast.
        TestDevice.await { ShadowToast.getTextOfLatestToast() == "Invalid verification code" }
        // Backend looks the code up by the full number: the dial code +1 joined to the ten digits
        // typed.
        code.setText(Backend.lastCode("+12025550123"))
        Screen.show(verify, "public_verification")
        verify.findViewById<Button>(R.id.bt_verify_code).tap()
        TestDevice.await { shadowOf(verify).peekNextStartedActivity() != null }
        // Verification sends the public user on to the enterprise registration screen.
        assertEquals(RegistrationEnterpriseActivity::class.java.name, shadowOf(verify).nextStartedActivity.component!!.className)
        assertTrue(realm.where(VpnProfileRecord::class.java).findFirst()!!.isActive())
    }

    @Test
    fun invalidFieldsAllShowTheirErrors() {
        val screen = open()
        // Each pair is a field id and the string id of its expected error; a field with no error
        // yields null and fails the match.
        fun errors(vararg expected: Pair<Int, Int>) =
            expected.forEach { (id, text) -> assertEquals(screen.getString(text), screen.field(id).error?.toString()) }
        // Five digits, a blank description, an address without a domain and a mismatched re-entry
        // each set their own error in one pass.
        screen.submit("20255", "", "pat@", "pat@example.com")
        errors(R.id.ed_phone_number_register to R.string.error_mobile_number_length, R.id.ed_device_description_register to
            R.string.error_device_description_blank, R.id.ed_email_register to R.string.error_email_invalid,
            R.id.ed_re_enter_email_register to R.string.error_reenter_email_not_same)
        // Blank inputs get the blank messages, not the length or format ones.
        screen.submit("", "Pat's phone", "", "")
        errors(R.id.ed_phone_number_register to R.string.error_mobile_number_blank, R.id.ed_email_register to
            R.string.error_email_blank, R.id.ed_re_enter_email_register to R.string.error_reenter_email_blank)
        // A malformed re-entry gets the invalid message rather than the mismatch one.
        screen.submit("2025550123", "Pat's phone", "pat@example.com", "pat@")
        errors(R.id.ed_re_enter_email_register to R.string.error_reenter_email_invalid)
        // None of the three submits registers: the button ends disabled and no account token is
        // stored.
        assertFalse(screen.findViewById<Button>(R.id.bt_register_button_register_activity).isEnabled)
        assertNull(UserPrefs.getAccountToken(context))
    }

    @Test
    fun serverRefusalIsShownAndTermsReset() {
        val screen = open()
        // Ten characters pass the form's check; the server counts eight digits.
        screen.submit("202-555-01", "Pat's phone", "pat@example.com", "pat@example.com")
        TestDevice.await { ShadowToast.getTextOfLatestToast() != null }
        // The server's refusal text is shown as the toast.
        assertEquals("Phone number must have at least 10 digits", ShadowToast.getTextOfLatestToast())
        // After the refusal the terms box is reset, so register is disabled again.
        assertFalse(screen.findViewById<Button>(R.id.bt_register_button_register_activity).isEnabled)
        assertNull(shadowOf(screen).nextStartedActivity)
        assertNull(UserPrefs.getAccountToken(context))
    }

    @Test
    fun termsBoxCountryPickerAndTermsLink() {
        val screen = open()
        val box = screen.findViewById<ImageView>(R.id.cb_Accept_terms)
        val button = screen.findViewById<Button>(R.id.bt_register_button_register_activity)
        // Register stays disabled until the terms box is ticked.
        assertFalse(button.isEnabled)
        box.tap()
        assertTrue(button.isEnabled)
        assertEquals(R.drawable.ic_check, shadowOf(box.drawable).createdFromResId)
        box.tap()
        assertFalse(button.isEnabled)
        assertEquals(R.drawable.ic_uncheck, shadowOf(box.drawable).createdFromResId)

        screen.findViewById<android.view.View>(R.id.country_code_layout_register).tap()
        val list = shadowOf(context as android.app.Application).latestPopupWindow.contentView as ListView
        // Popup items are menu items; first throws if no title matches.
        val india = (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.view.MenuItem).title == "India (+91)" }
        // Clicks the item by position with no row view.
        list.performItemClick(null, india, 0)
        assertEquals("+91", screen.findViewById<TextView>(R.id.tv_country_code_register).text.toString())
        // Choosing a country updates both the dial code and the flag.
        assertEquals(R.drawable.ic_india_flag, shadowOf(screen.findViewById<ImageView>(R.id.iv_country_flag_register).drawable).createdFromResId)

        screen.findViewById<TextView>(R.id.tv_terms_register).tap()
        val terms = shadowOf(screen).nextStartedActivity
        assertEquals(TermsAndPolicyActivity::class.java.name, terms.component!!.className)
        assertEquals("Registration", terms.getStringExtra("Sender"))
    }
}
