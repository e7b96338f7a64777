/*
 * Drives the enterprise onboarding through the shared Enterprise helpers up to the email code
 * screen, then checks how that screen handles a right code, a blank code, a wrong code and a
 * resend. Each test first calls TestDevice.prepare() and replays the screens from the launcher.
 * The backend keeps the last code it emailed and a count of requests served, and the tests read
 * both back to check the screen against the server.
 */
package com.evtefen.mobilethreatdefense.enterprise

import android.widget.EditText
import app.storage.VpnProfileRecord
import backend.Backend
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.TestDevice
import com.evtefen.mobilethreatdefense.enterprise.Enterprise.ALICE
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The code emailed after login: checked by the server, then registration for a new device. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EmailCodeTest {

    @Before
    fun setUp() {
        TestDevice.prepare()
    }

    @Test
    fun rightCodeOpensRegistrationForNewDevice() {
        Enterprise.aliceAtRegistration()
        // The !! fails the test if registration opened without any VPN profile record in the
        // default Realm.
        val record = Realm.getDefaultInstance().where(VpnProfileRecord::class.java).findFirst()!!
        assertTrue(record.isActive())
    }

    @Test
    fun blankAndWrongCodesAndResend() {
        val screen = Enterprise.aliceAtEmailCode()
        val field = screen.findViewById<EditText>(R.id.ed_verification_code)
        Enterprise.click(screen, R.id.bt_verify_code)
        assertEquals(screen.getString(R.string.error_verification_code_blank), field.error)

        // The typed code is always made to differ from the emailed one: if the backend sent 000000
        // the test types 111111, and otherwise it types 000000.
        val first = Backend.lastCode(ALICE)!!
        val message = Enterprise.awaitToast {
            field.setText(if (first == "000000") "111111" else "000000")
            Enterprise.click(screen, R.id.bt_verify_code)
        }
        assertEquals("Invalid verification code", message)
        assertEquals("", field.text.toString())

        // The count is taken just before the resend, so the later check shows that the resend cost
        // exactly one request.
        val served = Backend.served()
        val sent = Enterprise.awaitToast { Enterprise.click(screen, R.id.tv_resend_code) }
        assertEquals("A verification code has been sent to $ALICE", sent)
        assertEquals(served + 1, Backend.served())
    }
}
