/*
 * When the service connects, passes the binder's a() result to HelperFunctions.bindVpnService, and
 * passes null when it disconnects. The helper's value therefore follows the binding.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.dashboard

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import de.blinkt.openvpn.core.OpenVPNService

class VpnServiceConnection : ServiceConnection {
  override fun onServiceConnected(className: ComponentName, service: IBinder) {
    // The cast throws ClassCastException if the binder is of any other type.
    val binder = service as OpenVPNService.d_2
    HelperFunctions.bindVpnService(binder.a())
  }

  override fun onServiceDisconnected(name: ComponentName) {
    HelperFunctions.bindVpnService(null)
  }
}
