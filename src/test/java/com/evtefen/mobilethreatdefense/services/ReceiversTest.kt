/*
 * Checks, under Robolectric, how two receivers react to broadcasts: the keychain-change receiver,
 * which flips the security lock, and the update-alarm receiver, which posts notification 99887766.
 * Each test starts from TestDevice.prepare and Jobs.reset with a fresh Ui. Broadcasts go through
 * deliver, which idles the main looper so the receivers' work finishes before anything is
 * asserted. The version published to Backend, the VpnProfileRecord entries and the tunnel state
 * together decide which notice the alarm posts, if any.
 */
package com.evtefen.mobilethreatdefense.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import app.storage.VpnProfileRecord
import backend.Backend
import com.evtefen.mobilethreatdefense.TestDevice
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import de.blinkt.openvpn.core.VpnStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

/** The keychain receiver and the daily update alarm's receiver, as the system delivers their broadcasts. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {

    private lateinit var context: Context
    private val ui = Jobs.Ui()

    @Before
    fun setUp() {
        context = TestDevice.prepare()
        Jobs.reset(ui)
        // The update check's AsyncTask runs inline (against the backend's store page); its result comes on the main looper.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    @After
    fun tearDown() = ShadowPausedAsyncTask.reset()

    /**
     * The broadcast is only queued on the paused main looper; idling runs onReceive and whatever
     * it posts before the caller asserts.
     */
    private fun deliver(intent: Intent) {
        context.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun keychainChangesFlipTheLockAndUnlockingSwitchesToCellular() {
        // Registered as DashboardActivity registers it while it runs (the manifest gives it no filter).
        context.registerReceiver(KeyChainChangeReceiver(), IntentFilter("android.security.action.KEYCHAIN_CHANGED"))
        val keychainChanged = Intent("android.security.action.KEYCHAIN_CHANGED")
        // The first change from the reset state switches the lock on.
        deliver(keychainChanged)
        assertTrue(Jobs.flags().isLocked())

        // With SSL filtering and the tunnel both on, the next change unlocks; the test then
        // expects SSL cleared, the tunnel stopped and ui.calls holding exactly one "disconnect".
        HelperFunctions.setSecurityFlags(Jobs.realm(), true)
        Jobs.vpnUp(context)
        deliver(keychainChanged)
        assertFalse(Jobs.flags().isLocked())
        assertFalse(Jobs.flags().isSslEnabled())
        assertFalse(VpnStatus.isVPNActive())
        assertEquals(listOf("disconnect"), ui.calls)

        // A third change locks again, so each delivery flips the lock.
        deliver(keychainChanged)
        assertTrue(Jobs.flags().isLocked())
    }

    /**
     * Sends an explicit intent to CheckAppUpdateAlarmReceiver and returns the notification now
     * held under id 99887766, or null if there is none.
     */
    private fun updateCheck(): Notification? {
        deliver(Intent(context, CheckAppUpdateAlarmReceiver::class.java))
        return shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(99887766)
    }

    private fun Notification.texts() =
        extras.getCharSequence(Notification.EXTRA_TITLE).toString() + " / " + extras.getCharSequence(Notification.EXTRA_TEXT)

    @Test
    fun updateAlarmPostsNoticeWhenStoreHasNewerVersion() {
        // Version names compare part by part: 1.0.1 is newer than the installed 1.0.
        Backend.publish(context.packageName, "1.0.1")
        assertEquals("A new version of the app is available / New app version 1.0.1 is available. " +
            "Please update for the latest security features.", updateCheck()!!.texts())
        // Publishing again replaces the store's version, and the next alarm names 2.0.
        Backend.publish(context.packageName, "2.0")
        assertEquals("A new version of the app is available / New app version 2.0 is available. " +
            "Please update for the latest security features.", updateCheck()!!.texts())
    }

    @Test
    fun withoutNewerVersionTheAlarmAsksToEnableSecurityWhileVpnIsOff() {
        // The store version equals the installed 1.0, so there is no update text, and with no
        // profile record the notice asks the user to open the app.
        Backend.publish(context.packageName, "1.0")
        assertEquals("Device security disabled / Open Sentrova app", updateCheck()!!.texts())

        // An active profile record changes the text to a request to enable security, under the
        // update title.
        Jobs.realm().executeTransaction { it.copyToRealm(VpnProfileRecord(active = true)) }
        assertEquals("A new version of the app is available / Please enable security for your device.", updateCheck()!!.texts())

        // Once the tunnel is up, no notification remains under this id.
        Jobs.vpnUp(context)
        assertNull(updateCheck())
    }
}
