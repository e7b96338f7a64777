/*
 * Checks the subscription code screen that a closed subscription shows after login. The happy path
 * reuses aliceAtEmailCode and then reads back the code saved in prefs and the email code the
 * backend sent. The error test covers two local checks first, an empty code and a code that is too
 * long, and then one code the server rejects, using the served count to tie that rejection to a
 * single request.
 */
package com.evtefen.mobilethreatdefense.enterprise

import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import app.storage.UserPrefs
import backend.Backend
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.TestDevice
import com.evtefen.mobilethreatdefense.enterprise.Enterprise.ALICE
import com.evtefen.mobilethreatdefense.uienterpriseuser.subscriptioncode.SubscriptionCodeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The subscription code of a closed subscription, checked by the server before an email code is sent. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SubscriptionCodeTest {

    @Before
    fun setUp() {
        TestDevice.prepare()
    }

    @Test
    fun validCodeSendsEmailCodeAndOpensEmailCodeScreen() {
        Enterprise.aliceAtEmailCode()
        // The accepted code is kept in prefs once the server has accepted it.
        assertEquals("ACM123", UserPrefs.getEnterpriseSubscriptionCode(Enterprise.context()))
        assertNotNull(Backend.lastCode(ALICE))
    }

    @Test
    fun emptyLongAndWrongCodes() {
        val screen = Enterprise.next(Enterprise.login(ALICE), SubscriptionCodeActivity::class.java)
        val field = screen.findViewById<EditText>(R.id.ed_subscription_code)
        Enterprise.click(screen, R.id.bt_next_subscription_code)
        assertEquals(screen.getString(R.string.error_message_subscription_code_empty), field.error)
        // Seven characters is over the length limit, and Done on the keyboard runs the same check
        // as Next.
        field.setText("ACM1234")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(screen.getString(R.string.error_message_subscription_code_length), field.error)
        // Taken after the two local errors, so the later check shows that the wrong code alone
        // cost one request.
        val served = Backend.served()

        val message = Enterprise.awaitToast {
            field.setText("XYZ999")
            Enterprise.click(screen, R.id.bt_next_subscription_code)
        }
        assertEquals("Invalid subscription code", message)
        // After the server rejects the code, the field is cleared and Next is enabled again so the
        // user can retry.
        assertEquals("", field.text.toString())
        assertTrue(screen.findViewById<Button>(R.id.bt_next_subscription_code).isEnabled)
        assertEquals(served + 1, Backend.served())
    }
}
