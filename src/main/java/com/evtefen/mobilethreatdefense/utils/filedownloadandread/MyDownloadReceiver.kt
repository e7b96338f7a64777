/*
 * Declares a broadcast receiver whose onReceive body is empty, so received intents are ignored.
 */
package com.evtefen.mobilethreatdefense.utils.filedownloadandread

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MyDownloadReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
    }


}
