// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): the analytics
// service is not available here. It keeps the screen last reported, in memory.
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context

class FirebaseAnalytics private constructor() {

    private var currentScreen: Pair<String?, String?>? = null

    /** Records the screen now shown; screenClassOverride null means the activity's class name. */
    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
        currentScreen = screenName to (screenClassOverride ?: activity.javaClass.simpleName)
    }

    companion object {
        private var instance: FirebaseAnalytics? = null

        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics = instance ?: FirebaseAnalytics().also { instance = it }
    }
}
