/*
 * Sets the VPN flag on the first stored security-flags record. If no record exists, nothing is
 * written.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.dashboard

import app.storage.SecurityFlagsRecord
import io.realm.Realm

class UpdateFlagTransaction(private val flag: Boolean) : Realm.Transaction {
    override fun execute(realm: Realm) {
        val flags = realm.where(SecurityFlagsRecord::class.java).findFirst()
        flags?.vpnEnabled = flag
    }
}
