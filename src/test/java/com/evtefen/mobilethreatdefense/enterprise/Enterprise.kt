package com.evtefen.mobilethreatdefense.enterprise

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.TestDevice
import com.evtefen.mobilethreatdefense.tap
import com.evtefen.mobilethreatdefense.uienterpriseuser.registration.RegistrationEnterpriseActivity
import com.evtefen.mobilethreatdefense.uienterpriseuser.subscriptioncode.SubscriptionCodeActivity
import com.evtefen.mobilethreatdefense.uipublicuser.dashboard.DashboardActivity
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginActivity
import com.evtefen.mobilethreatdefense.uipublicuser.verificationcode.VerificationCodeActivity
import de.blinkt.openvpn.core.OpenVPNService
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The enterprise onboarding as a person runs it, screen by screen, from the launcher with nothing stored. */
object Enterprise {
    const val ALICE = "alice@acme.example"   // Acme Corp: closed, profile both, always_on

    fun context(): Context = ApplicationProvider.getApplicationContext()

    /** Binding OpenVPNService hands its binder to the dashboard, as a device does (Robolectric hands null by default). */
    fun bindableVpnService() {
        val binder = Robolectric.setupService(OpenVPNService::class.java).onBind(Intent(OpenVPNService.START_SERVICE))
        shadowOf(context() as Application).setComponentNameAndServiceForBindService(ComponentName(context(), OpenVPNService::class.java), binder)
    }

    /** The launcher, which passes a new user on to the login screen (finishing in onCreate, so it is not resumed). */
    fun loginScreen(): LoginActivity {
        val launch = context().packageManager.getLaunchIntentForPackage(context().packageName)!!
        return next(Robolectric.buildActivity(DashboardActivity::class.java, launch).create().get(), LoginActivity::class.java)
    }

    /** Waits for [from] to start the next screen, checks that it is [cls] and opens it. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        TestDevice.await { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun type(screen: Activity, id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    fun click(screen: Activity, id: Int) = screen.findViewById<View>(id).tap()

    /** Runs the main looper until a new toast shows, and returns its text. */
    fun awaitToast(action: () -> Unit): String {
        val shown = ShadowToast.shownToastCount()
        action()
        TestDevice.await { ShadowToast.shownToastCount() > shown }
        return ShadowToast.getTextOfLatestToast()
    }

    fun login(email: String): LoginActivity = loginScreen().also {
        type(it, R.id.ed_email_enterprise_login, email)
        click(it, R.id.login_button_login_activity)
    }

    /** Alice's closed subscription: login, then the subscription code, up to the email code screen. */
    fun aliceAtEmailCode(): VerificationCodeActivity {
        val code = next(login(ALICE), SubscriptionCodeActivity::class.java)
        type(code, R.id.ed_subscription_code, "ACM123")
        click(code, R.id.bt_next_subscription_code)
        return next(code, VerificationCodeActivity::class.java)
    }

    /** Types the code that the backend emailed to [email] and submits it. */
    fun enterEmailCode(screen: VerificationCodeActivity, email: String) {
        type(screen, R.id.ed_verification_code, Backend.lastCode(email)!!)
        click(screen, R.id.bt_verify_code)
    }

    fun aliceAtRegistration(): RegistrationEnterpriseActivity {
        val screen = aliceAtEmailCode()
        enterEmailCode(screen, ALICE)
        return next(screen, RegistrationEnterpriseActivity::class.java)
    }
}
