/*
 * Inside the caller's transaction, creates a security-flags record with key 0 and sets its VPN
 * flag.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.dashboard

import app.storage.SecurityFlagsRecord
import io.realm.Realm

class SetFlagTransaction(private val flag: Boolean) : Realm.Transaction {
    override fun execute(realm: Realm) {
        val flags = realm.createObject(SecurityFlagsRecord::class.java, 0)
        flags.vpnEnabled = flag
    }
}
