/*
 * Exercises a public user's menu against a test backend reached over HTTP. Each test registers a
 * user through the public API and stores the prefs and token record that a registration leaves. It
 * then opens MenuActivity and drives update profile or delete account through taps, dialogs and
 * the verification screen. The api helper reads the server side back afterwards, so the tests
 * check both what the device keeps and what the backend holds. Dialogs and toasts are read from
 * Robolectric shadows, and TestDevice.await polls until asynchronous answers land.
 */
package com.evtefen.mobilethreatdefense.menu

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.storage.TokenRecord
import app.storage.UserPrefs
import backend.Backend
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.Screen
import com.evtefen.mobilethreatdefense.TestDevice
import com.evtefen.mobilethreatdefense.services.WifiMonitorService
import com.evtefen.mobilethreatdefense.tap
import com.evtefen.mobilethreatdefense.uipublicuser.dashboard.DashboardActivity
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginActivity
import com.evtefen.mobilethreatdefense.uipublicuser.menu.MenuActivity
import com.evtefen.mobilethreatdefense.uipublicuser.register.RegistrationActivity
import com.evtefen.mobilethreatdefense.uipublicuser.verificationcode.VerificationCodeActivity
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import io.realm.Realm
import org.json.JSONObject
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The menu (update profile, delete account) of a registered public user. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MenuTest {

    /**
     * Set in setUp from what prepare returns, and used for every UserPrefs read and write.
     */
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = TestDevice.prepare(apiKey = true)
    }

    /** A call to the public API; the answer's "response", or null on an error answer. */
    private fun api(method: String, id: String?, body: JSONObject? = null): JSONObject? {
        val c = URL("https://api.company.example/v2/users").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("apikey", "test-api-key")
        // The id header is sent only for calls about an existing user; registration passes null.
        id?.let { c.setRequestProperty("ijura-id", it) }
        // A body turns the call into a write with doOutput, and use closes the stream before the
        // response is read.
        body?.let { b -> c.doOutput = true; c.outputStream.use { it.write(b.toString().toByteArray()) } }
        // Any status other than 200 gives null, so a deleted or unknown user reads as null in the
        // asserts.
        if (c.responseCode != 200) return null
        return JSONObject(c.inputStream.readBytes().decodeToString()).optJSONObject("response")
    }

    /** A public user registered and verified on this device, with what registration leaves stored. */
    private fun registered(profile: String): String {
        // Registers this device's id with a fixed number and profile. The id in the answer becomes
        // the account token below.
        val id = api("POST", null, JSONObject().put("osUDID", TestDevice.ANDROID_ID).put("phone_number", "2025550123")
            .put("country_calling_code", "1").put("country_code", "USA").put("email", "pat@example.com")
            .put("device_desc", "Pat's phone").put("full_name", "Pat Doe").put("profile_type", profile))!!.getString("ijura_id")
        UserPrefs.setUserType(context, "Public")
        UserPrefs.setAccountToken(context, id)
        // Stores the profile as the Realm token record, which the parental test later checks after
        // the profile changes.
        HelperFunctions.saveTokenRecord(Realm.getDefaultInstance(), profile)
        return id
    }

    private fun menu() = Robolectric.buildActivity(MenuActivity::class.java).setup().get()

    /**
     * Null when no dialog has been shown, when the latest dialog is not an AlertDialog, or when it
     * has been dismissed.
     */
    private fun alert(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /**
     * android.R.id.message is the framework's message view inside an AlertDialog.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Update profile from the menu: the update screen, once the stored profile is shown. */
    private fun updateScreen(): ActivityController<RegistrationActivity> {
        val menu = menu()
        menu.findViewById<View>(R.id.layout_update_profile).tap()
        val next = shadowOf(menu).nextStartedActivity
        // The Sender extra tells the registration screen it was opened for an update from the
        // menu.
        assertEquals("Menu", next.getStringExtra("Sender"))
        val screen = Robolectric.buildActivity(RegistrationActivity::class.java, next).setup()
        TestDevice.await { screen.get().findViewById<EditText>(R.id.ed_phone_number_register).text.isNotEmpty() }
        return screen
    }

    @Test
    fun updatesTheProfile() {
        val id = registered("device")
        val screen = updateScreen().get()
        fun field(res: Int) = screen.findViewById<EditText>(res)
        assertEquals(listOf("Pat's phone", "pat@example.com", "Pat Doe"), listOf(R.id.ed_device_description_register,
            R.id.ed_re_enter_email_register, R.id.ed_full_name_register).map { field(it).text.toString() })
        field(R.id.ed_device_description_register).setText("Work phone")
        // Both email fields get the same new address after the test checks that each is editable
        // for a device profile.
        for (res in listOf(R.id.ed_email_register, R.id.ed_re_enter_email_register)) field(res).apply { assertTrue(isEnabled) }.setText("pat@work.example")
        screen.findViewById<Button>(R.id.bt_register_button_register_activity).tap()
        TestDevice.await { alert() != null }
        assertEquals("Profile updated successfully", alert()!!.message())
        Screen.show(screen, "profile_updated")
        // Reads the user back from the backend to confirm that the update reached the server, not
        // just the form.
        val stored = api("GET", id)!!
        assertEquals(listOf("Work phone", "pat@work.example"), listOf(stored.getString("device_desc"), stored.getString("email")))
        assertEquals("pat@work.example", field(R.id.ed_email_register).text.toString())
    }

    @Test
    fun pencilUnlocksTheNumberAndANewNumberRegistersAgain() {
        val id = registered("device")
        val screen = updateScreen().get()
        val phone = screen.findViewById<EditText>(R.id.ed_phone_number_register)
        // The number stays locked until the pencil icon is tapped.
        assertFalse(phone.isEnabled)
        screen.findViewById<ImageView>(R.id.iv_editable).tap()
        assertTrue(phone.isEnabled)
        phone.setText("2025550199")
        screen.findViewById<Button>(R.id.bt_register_button_register_activity).tap()
        // Changing the number first asks for confirmation instead of sending the update straight
        // away.
        assertEquals(screen.getString(R.string.dialog_text_for_update_mobile_number), alert()!!.message())
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).tap()
        TestDevice.await { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals("Registration", shadowOf(screen).nextStartedActivity.getStringExtra("Sender"))
        // The old id is gone and the stored token now points to a new user with the new number. A
        // code went to that number with its calling code 1 in front.
        assertNull(api("GET", id))
        assertEquals("2025550199", api("GET", UserPrefs.getAccountToken(context))!!.getString("phone_number"))
        assertTrue(Backend.lastCode("+12025550199") != null)
    }

    @Test
    fun parentalProfileBecomesDeviceWithTheEmailedCode() {
        registered("parental_device")
        val controller = updateScreen()
        val screen = controller.get()
        // A parental profile opens with the email field locked.
        assertFalse(screen.findViewById<EditText>(R.id.ed_email_register).isEnabled)
        screen.findViewById<ImageView>(R.id.iv_editable).tap()
        assertEquals(screen.getString(R.string.alert_dialog_for_child_profile), alert()!!.message())
        alert()!!.dismiss()

        // Asks for edit access: a code goes to the account's email, then the update is sent with it.
        for (code in listOf("000000", null)) {
            screen.findViewById<TextView>(R.id.tv_profile_Device).tap()
            screen.findViewById<Button>(R.id.bt_register_button_register_activity).tap()
            TestDevice.await { shadowOf(screen).peekNextStartedActivity() != null }
            val next = shadowOf(screen).nextStartedActivity
            assertEquals(VerificationCodeActivity::class.java.name, next.component!!.className)
            assertEquals("Update Profile", next.getStringExtra("Sender"))
            val verify = Robolectric.buildActivity(VerificationCodeActivity::class.java, next).setup().get()
            verify.findViewById<EditText>(R.id.ed_verification_code).setText(code ?: Backend.lastCode("pat@example.com"))
            verify.findViewById<Button>(R.id.bt_verify_code).tap()
            // The verification screen finishes after either code, and the update screen handles
            // the outcome.
            assertTrue(verify.isFinishing)
            // Pausing and then resuming the update screen brings it back to the front, where the
            // verification result takes effect.
            controller.pause().resume()
            if (code != null) {
                TestDevice.await { ShadowToast.getTextOfLatestToast() == "Invalid verification code" }
                TestDevice.await { screen.getSelectedProfile() == "parental_device" }
            }
        }
        TestDevice.await { alert() != null }
        assertEquals("Profile updated successfully", alert()!!.message())
        // The token record now holds the new profile.
        assertEquals("device", Realm.getDefaultInstance().where(TokenRecord::class.java).findFirst()!!.getToken())
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).tap()
        // Runs the work posted by the OK tap before checking which screen was started.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DashboardActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun deleteAccountRemovesItEverywhereAndOpensLogin() {
        val id = registered("device")
        val menu = menu()
        menu.findViewById<View>(R.id.layout_delete_account).tap()
        assertEquals("Are you sure to delete account", alert()!!.message())
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).tap()
        TestDevice.await { shadowOf(menu).peekNextStartedActivity() != null }

        assertEquals(LoginActivity::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
        assertNull(api("GET", id))
        assertNull(UserPrefs.getAccountToken(context))
        assertNull(UserPrefs.getUserType(context))
        assertNull(Realm.getDefaultInstance().where(TokenRecord::class.java).findFirst())
        // Deleting the account also stops the Wi-Fi monitor service.
        assertEquals(WifiMonitorService::class.java.name, shadowOf(menu).nextStoppedService.component!!.className)
    }

    @Test
    fun menuItemsFollowTheUserAndProfile() {
        registered("parental_device")
        val menu = menu()
        // For a parental profile, delete shows the child-profile alert instead of the
        // confirmation.
        menu.findViewById<View>(R.id.layout_delete_account).tap()
        assertEquals(menu.getString(R.string.alert_dialog_for_child_profile), alert()!!.message())

        // With the user type changed to Enterprise, update profile shows only a toast and starts
        // nothing.
        UserPrefs.setUserType(context, "Enterprise")
        menu.findViewById<View>(R.id.layout_update_profile).tap()
        assertEquals("Screen under development!!!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(menu).nextStartedActivity)
    }

    @Test
    fun unauthorisedAnswerLogsOut() {
        val id = registered("device")
        // Removes the user on the server, so the menu's delete request gets an error answer.
        api("DELETE", id)
        val menu = menu()
        menu.findViewById<View>(R.id.layout_delete_account).tap()
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).tap()
        // Waits for the error answer to clear the stored token.
        TestDevice.await { UserPrefs.getAccountToken(context) == null }
        // Moves the main looper three seconds ahead so delayed work runs before the login screen
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(LoginActivity::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
    }
}
