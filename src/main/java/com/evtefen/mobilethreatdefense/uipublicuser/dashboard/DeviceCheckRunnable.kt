/*
 * Runs DeviceTypeTransaction on the activity's Realm, which then reads this runnable's activity
 * and enabled flag.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.dashboard

class DeviceCheckRunnable(val activity: DashboardActivity, val enabled: Boolean) :
    Runnable {
  override fun run() {
    val realm = activity.realm
    realm.executeTransaction(DeviceTypeTransaction(this))
  }
}
