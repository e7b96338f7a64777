/*
 * Inside a Realm transaction, reads the first stored token record and branches on its token.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.dashboard

import app.storage.TokenRecord
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import io.realm.Realm

class DeviceTypeTransaction(private val deviceCheck: DeviceCheckRunnable) :
    Realm.Transaction {
  override fun execute(realm: Realm) {
    val realmToken = realm.where(TokenRecord::class.java).findFirst()
    // Only the exact token "device" applies the runnable's enabled flag. A missing record or any
    // other token sends the activity to login.
    if (realmToken?.getToken() == "device") {
      deviceCheck.activity.setSecurityState(deviceCheck.enabled)
    } else {
      HelperFunctions.navigateToLogin(deviceCheck.activity)
    }
  }
}
