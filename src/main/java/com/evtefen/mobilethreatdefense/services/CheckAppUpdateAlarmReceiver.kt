/*
 * Checks whether a newer build of the app is published and reminds the user to update or to turn
 * protection on. onReceive clears the last notice, opens a Realm instance, and stores the
 * notification manager, the tap intent and the Realm in fields. It then starts a background task
 * that scrapes the version string from the app's Play Store details page. Back on the main thread,
 * that task compares the result with the installed versionName, reads the stored VpnProfileRecord
 * and VpnStatus, and posts at most one notice. It closes the shared Realm when it is done.
 */
package com.evtefen.mobilethreatdefense.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import androidx.core.app.NotificationCompat
import app.storage.VpnProfileRecord
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.uipublicuser.dashboard.DashboardActivity
import de.blinkt.openvpn.core.VpnStatus
import io.realm.Realm
import java.util.Date
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

@Suppress("GoogleAppIndexingApiWarning")
class CheckAppUpdateAlarmReceiver : BroadcastReceiver() {

    /**
     * Set in each onReceive and attached to every notice, so tapping any notice opens
     * DashboardActivity; it stays null until onReceive has run.
     */
    var contentIntent : PendingIntent? = null
        private set

    var notificationManager : NotificationManager? = null
        private set

    /**
     * Opened in onReceive and closed at the end of onPostExecute. Both run on the main thread, so
     * the instance is used on the thread that opened it.
     */
    private var realm: Realm? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            // With a null context the safe-call chain yields null and the cast to a non-null type
            // throws, so the outer catch ends the call before any check runs.
            notificationManager = context?.applicationContext
                    ?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            contentIntent = PendingIntent.getActivity(context, 0, Intent(context, DashboardActivity::class.java), 0)
            // Removing the earlier notice first means a stale reminder disappears even when this
            // run decides to post nothing.
            notificationManager?.cancel(99887766)
            try{
                // getDefaultInstance throws IllegalStateException if Realm.init has not run in
                // this process. Both catches initialise with the application context and retry
                // once; a second failure reaches the outer catch.
                realm = Realm.getDefaultInstance()
            }catch (ise: IllegalStateException){
                Realm.init(context!!.applicationContext)
                realm = Realm.getDefaultInstance()
            }catch (e: Exception){
                Realm.init(context!!.applicationContext)
                realm = Realm.getDefaultInstance()
            }
            runVersionCheck(context!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runVersionCheck(context : Context){
        // A local class, so the task captures this call's context and reads the receiver's fields
        // when it finishes.
        @SuppressLint("StaticFieldLeak")
        class VersionCheckTask : AsyncTask<Void, String, String>() {

            override fun doInBackground(vararg params: Void?): String? {
                // Runs off the main thread because it does a blocking HTTP fetch; a null result
                // means the fetch or the scrape found nothing.
                return fetchLatestVersion(context)
            }

            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                try {
                    var currentVersion : String? = null
                    val vpnProfileRecord : VpnProfileRecord?
                    try {
                        // Stays null on NameNotFoundException, which sends control to the
                        // no-update branch below.
                        currentVersion = context.packageManager
                                .getPackageInfo(context.packageName,0).versionName
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                    }
                    vpnProfileRecord =  realm?.where(VpnProfileRecord::class.java)?.findFirst()
                    // A non-numeric part in either version makes isNewerVersion throw; the catch
                    // below swallows it, so no notice is posted and realm is still closed.
                    if(result!=null && !result.isEmpty() && currentVersion != null && isNewerVersion(currentVersion, result)){
                        val updateTitle = context.getString( R.string.new_app_update_title)
                        var updateDesc = "New app version $result is available. Please update for " +
                                "the latest security features."
                        // In this branch the update notice is always posted; only the assignment
                        // of updateDesc depends on the stored profile and the live VPN state.
                        if(vpnProfileRecord!=null && vpnProfileRecord.isActive()){
                            if (!VpnStatus.isVPNActive()) updateDesc = "New app version $result is available. Please update for " +
                                    "the latest security features."
                        } else if (!VpnStatus.isVPNActive()) updateDesc = "New app version $result is available. Please update for " +
                                "the latest security features."
                        // The third argument becomes the expanded body shown when the user pulls
                        // the notice open.
                        postNotification(updateTitle,updateDesc,"Please update your app and enable security " +
                                "to get the most optimal protection for your device.")
                    } else {
                        // When there is no newer version, a notice is posted only while VpnStatus.isVPNActive()
                        // returns false. The wording depends on whether the stored profile is
                        // active.
                        if(vpnProfileRecord!=null && vpnProfileRecord.isActive()){
                            if (!VpnStatus.isVPNActive()) {
                                val updateTitle = context.getString( R.string.new_app_update_title)
                                val updateDesc = "Please enable security for your device."
                                postNotification(updateTitle,updateDesc,"Your device is not protected, your data could " +
                                        "be exposed to malware, spyware and other malicious attacks.")
                            }
                        }else {
                            // With no stored profile, or an inactive one, the wording asks the
                            // user to open the app instead of naming an update.
                            if (!VpnStatus.isVPNActive()) postNotification("Device security disabled","Open Sentrova app",
                                "To keep your device secure, open the Sentrova app and enable security.")
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Placed after the catch, so the Realm closes even when the version compare or a
                // query throws.
                realm?.close()
            }

            /**
             * Picks the builder by API level and posts under the same id that onReceive cancels,
             * so each post replaces the previous notice rather than stacking.
             */
            private fun postNotification(title: String, content: String,bigText : String){
                // On Android O and later the notice is shown only if a notification channel with
                // the id given below exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        val builder = NotificationCompat.Builder(context, "com.ijura.mobilethreatdefense")
                        builder.setSmallIcon(R.drawable.ic_app_notif)
                        builder.setOnlyAlertOnce(true)
                        builder.setCategory(Notification.CATEGORY_SERVICE)
                        builder.setLocalOnly(true)
                        builder.setAutoCancel(true)
                        // Ongoing keeps the notice from being swiped away; autoCancel still
                        // removes it once the user taps it.
                        builder.setOngoing(true)
                        builder.setContentTitle(title)
                        builder.setContentText(content)
                        val bigTextStyle = NotificationCompat.BigTextStyle()
                        bigTextStyle.bigText(bigText)
                        builder.setStyle(bigTextStyle)
                        builder.setContentIntent(contentIntent)
                        val notification = builder.build()
                        notificationManager?.notify(99887766, notification)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    try {
                        // Before O there are no channels, so the framework builder is used; the
                        // notification property builds the Notification from the settings above.
                        val builder = Notification.Builder(context)
                        builder.setContentTitle(title)
                                .setContentText(content)
                                .setStyle(Notification.BigTextStyle().bigText(bigText))
                                .setOnlyAlertOnce(true)
                                .setOngoing(true)
                                .setContentIntent(contentIntent)
                                .setSmallIcon(R.drawable.ic_app_notif)
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setLocalOnly(true)
                                .setAutoCancel(true)
                                .setWhen(Date().time)
                        val notification = builder.notification
                        notificationManager?.notify(99887766, notification)
                    } catch (e: Exception) { e.printStackTrace() }
                }
            }

        }
        // execute returns at once, so onReceive finishes before the fetch and the decision run.
        VersionCheckTask().execute()
    }

    /**
     * Compares dotted version names part by part as numbers, so 1.10 is newer than 1.9 and 1.0.1 is
     * newer than 1.0. A part that is not a number throws NumberFormatException.
     */
    private fun isNewerVersion(current: String, latest: String): Boolean {
        // Parts are trimmed before toInt, so " 3" parses as 3. Worked case: current "2.1" against
        // latest "2.0.5" gives [2,1] and [2,0,5]. At index 1, 1 differs from 0 and 1<0 is false,
        // so a lower published version never counts as newer.
        val installed = current.split(".").map { it.trim().toInt() }
        val published = latest.split(".").map { it.trim().toInt() }
        for (i in 0 until maxOf(installed.size, published.size)) {
            val installedPart = installed.getOrElse(i) { 0 }
            val publishedPart = published.getOrElse(i) { 0 }
            if (installedPart != publishedPart) return installedPart < publishedPart
        }
        // Every part matched, counting missing parts as 0: "1.0" against "1.0.0" returns false.
        return false
    }

    private fun fetchLatestVersion(context: Context) : String?{
        var newVersion: String? = null
        try {
            // hl=en keeps the page in English so the "Current Version" label searched for below
            // can match.
            val connection = Jsoup.connect("https://play.google.com/store/apps/details?id=" + context.packageName + "&hl=en")
            // Timeout is in milliseconds, so 30 seconds; a timeout throws and is caught below,
            // giving null.
            connection.timeout(30000)
            connection.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
            connection.referrer("https://www.google.com")
            val document: Document? = connection.get()
            if (document != null) {
                // Every sibling's text overwrites newVersion, so the result is the last sibling of
                // the last matching element; with no match it stays null.
                val element = document.getElementsContainingOwnText("Current Version")
                for (ele in element) {
                    if(ele.siblingElements()!=null){
                        for (ele2 in ele.siblingElements()) {
                            newVersion = ele2.text()
                        }
                    }
                }
            }
        } catch (e1: java.lang.Exception) {
            e1.printStackTrace()
        }
        return newVersion
    }

}
