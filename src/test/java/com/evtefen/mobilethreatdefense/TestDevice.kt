package com.evtefen.mobilethreatdefense

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.storage.UserPrefs
import backend.Backend
import de.blinkt.openvpn.core.OpenVPNService
import io.realm.Realm
import org.robolectric.Shadows.shadowOf

/** The device a test runs on: what a phone has (an Android id), the servers, and nothing stored. */
object TestDevice {

    const val ANDROID_ID = "5f3a9c2e7b1d4e60"

    private var previous: Context? = null

    /**
     * Android id set, backend started and reset, the in-memory stores emptied and the tunnel down.
     * With [apiKey], the API key is stored as the app stores its decrypted key (the key tables hold
     * placeholders here, so the app itself cannot restore one).
     */
    fun prepare(apiKey: Boolean = false): Context {
        // The app's connection check reschedules itself every 10 s for as long as a user type is
        // stored; clearing the last test's preferences ends that test's chain.
        previous?.let { UserPrefs.clearPrefs(it) }
        val context = ApplicationProvider.getApplicationContext<Context>()
        previous = context
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        Backend.start()
        Backend.reset()
        Realm.init(context)
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
        OpenVPNService.J()
        if (apiKey) UserPrefs.setApiKey(context, "test-api-key")
        return context
    }

    /** Runs the main looper until [done] holds (network answers arrive on other threads), at most [seconds]. */
    fun await(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Taps the control as a person can: once the app has it enabled, waiting for that at most 10 s. */
fun View.tap() {
    if (!isEnabled) TestDevice.await { isEnabled }
    performClick()
}
