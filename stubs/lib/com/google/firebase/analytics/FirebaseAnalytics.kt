// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): the analytics
// service is not available here. Nothing is recorded.
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context

class FirebaseAnalytics private constructor() {

    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
    }

    companion object {
        private var instance: FirebaseAnalytics? = null

        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics = instance ?: FirebaseAnalytics().also { instance = it }
    }
}
