/*
 * Checks the enterprise branch of the login screen. Each test enters an email through the
 * Enterprise helpers or the field itself, waits for whichever screen starts next, and then reads
 * UserPrefs, because the server's answer decides both the next screen and the subscription
 * settings stored on the device. A closed subscription leads to the subscription code screen, and
 * an open one goes straight to the email code screen. Bad input keeps the user on login with a
 * field error or a toast. Every test ends by calling assertRestored.
 */
package com.evtefen.mobilethreatdefense.enterprise

import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import app.storage.UserPrefs
import backend.Backend
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.ServerError
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.Screen
import com.evtefen.mobilethreatdefense.TestDevice
import com.evtefen.mobilethreatdefense.enterprise.Enterprise.ALICE
import com.evtefen.mobilethreatdefense.uienterpriseuser.subscriptioncode.SubscriptionCodeActivity
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginActivity
import com.evtefen.mobilethreatdefense.uipublicuser.verificationcode.VerificationCodeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONException
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Enterprise login: an email typed on the login screen, checked by the server, and the next step by its answer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EnterpriseLoginTest {

    @Before
    fun setUp() {
        TestDevice.prepare()
    }

    /**
     * Shared end check after success and after every kind of failure: the latest dialog must no
     * longer be showing and Login must be enabled again, so any path that leaves the screen busy
     * fails here.
     */
    private fun assertRestored(login: LoginActivity) {
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(login.findViewById<Button>(R.id.login_button_login_activity).isEnabled)
    }

    @Test
    fun closedSubscriptionGoesOnToSubscriptionCode() {
        val login = Enterprise.login(ALICE)
        val code = Enterprise.next(login, SubscriptionCodeActivity::class.java)
        Screen.show(code, "ent-subscription-code")
        // A device not yet registered is answered 401 with the subscription's settings, which ErrorRouter stores.
        val ctx = Enterprise.context()
        assertEquals("closed", UserPrefs.getRegistrationType(ctx))
        assertEquals("both", UserPrefs.getEnterpriseSubProfileType(ctx))
        assertEquals("always_on", UserPrefs.getNetworkCoverage(ctx))
        assertEquals(ALICE, UserPrefs.getEnterpriseUserEmail(ctx))
        // Still false because this device has not yet gone through registration.
        assertFalse(UserPrefs.isEnterpriseInfoSubmitted(ctx))
        assertRestored(login)
    }

    @Test
    fun openSubscriptionAsksForEmailCode() {
        // Done on the keyboard starts the login as Next does.
        val login = Enterprise.loginScreen()
        val email = login.findViewById<EditText>(R.id.ed_email_enterprise_login)
        email.setText("carol@globex.example")
        email.onEditorAction(EditorInfo.IME_ACTION_DONE)
        Enterprise.next(login, VerificationCodeActivity::class.java)
        // An email code was already sent on the way, since the open subscription skips the
        // subscription code step.
        assertNotNull(Backend.lastCode("carol@globex.example"))
        val ctx = Enterprise.context()
        assertEquals("open", UserPrefs.getRegistrationType(ctx))
        assertEquals("fully_managed", UserPrefs.getEnterpriseProfileType(ctx))
        assertEquals("wifi", UserPrefs.getNetworkCoverage(ctx))
        assertRestored(login)
    }

    @Test
    fun badEmailsShowErrorsAndUnknownEmailTheServersMessage() {
        val login = Enterprise.loginScreen()
        val email = login.findViewById<EditText>(R.id.ed_email_enterprise_login)
        // With nothing typed, the blank check sets the field error and the request is never sent.
        Enterprise.click(login, R.id.login_button_login_activity)
        assertEquals(login.getString(R.string.error_email_blank), email.error)
        assertRestored(login)
        // An address with nothing after @ gets past the blank check but fails the format check, so
        // it gets a different error.
        Enterprise.type(login, R.id.ed_email_enterprise_login, "alice@")
        Enterprise.click(login, R.id.login_button_login_activity)
        assertEquals(login.getString(R.string.error_email_invalid), email.error)
        assertRestored(login)

        val message = Enterprise.awaitToast {
            Enterprise.type(login, R.id.ed_email_enterprise_login, "nobody@acme.example")
            Enterprise.click(login, R.id.login_button_login_activity)
        }
        assertEquals("Email is not registered with any subscription", message)
        assertRestored(login)
        // Only the last attempt reached the server.
        assertEquals(1, Backend.served())
        // An answer that does not read as JSON carries no status code: its message is shown.
        val unreadable = ParseError(JSONException("Value <html> of type java.lang.String cannot be converted to JSONObject"))
        // showError is fed a Volley error built in the test, so this path runs without a server
        // round trip, and the toast must match the exception's message word for word.
        assertEquals(unreadable.message, Enterprise.awaitToast { login.showError(unreadable) })
        assertRestored(login)
        // An error answer without its "error" list is taken without a crash.
        val bare = JSONObject().put("success", false).put("message", "Unauthorized").toString().toByteArray()
        // The 401 body carries success and message but no error list. The test passes if showError
        // returns normally and the screen is restored.
        login.showError(ServerError(NetworkResponse(401, bare, false, 0, emptyList())))
        assertRestored(login)
    }
}
