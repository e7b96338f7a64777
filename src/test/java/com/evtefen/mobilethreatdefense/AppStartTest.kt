package com.evtefen.mobilethreatdefense

import android.content.Intent
import com.evtefen.mobilethreatdefense.uipublicuser.dashboard.DashboardActivity
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The app's start: the manifest's launcher, with nothing stored, passes on to the enterprise login. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun launcherOpensLoginForNewUser() {
        val context = TestDevice.prepare()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(DashboardActivity::class.java.name, launch.component!!.className)

        // It finishes in onCreate, handing over to the login, so Android does not resume it.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, launch).create().get()
        assertTrue(dashboard.isFinishing)
        val next: Intent = shadowOf(dashboard).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        val texts = Screen.show(login, "start")
        assertTrue(texts.toString(), texts.contains(login.getString(R.string.title_email_ent)))
    }
}
