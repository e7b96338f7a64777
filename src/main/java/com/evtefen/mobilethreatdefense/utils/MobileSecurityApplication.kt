/*
 * On start, the app turns on Volley debug logging and records itself in a static instance. It then
 * sets Realm's default configuration with a named file, schema version 0 and RealmMigration.
 */
package com.evtefen.mobilethreatdefense.utils

import android.app.Application
import com.android.volley.VolleyLog
import io.realm.Realm
import io.realm.RealmConfiguration

class MobileSecurityApplication : Application() {

    companion object {
        /**
         * Stays null until onCreate runs.
         */
        private var instance: MobileSecurityApplication? = null
        @JvmStatic
        fun getApplicationInstance(): MobileSecurityApplication? {
            return instance
        }
    }

    override fun onCreate() {
        super.onCreate()
        VolleyLog.DEBUG = true
        instance = this
        try {
            Realm.init(this)
            val config: RealmConfiguration = RealmConfiguration.Builder()
                .name("mobileSecurityDefault.realm")
                .schemaVersion(0)
                .migration(RealmMigration())
                .build()
            Realm.setDefaultConfiguration(config)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
