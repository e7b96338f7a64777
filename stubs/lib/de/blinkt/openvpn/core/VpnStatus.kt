// Stand-in for the VPN engine's status holder (de.blinkt.openvpn.core.VpnStatus): the VPN engine
// is a device-level service that is not available here. It keeps the tunnel state the app reads.
package de.blinkt.openvpn.core

import android.util.Log

object VpnStatus {

    enum class ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_NOTCONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT
    }

    @Volatile
    private var level = ConnectionStatus.LEVEL_NOTCONNECTED

    /** True while a profile started through l.f runs and nothing has stopped it. */
    fun isVPNActive(): Boolean = level == ConnectionStatus.LEVEL_CONNECTED

    fun updateStateString(state: String, msg: String, resid: Int, level: ConnectionStatus) {
        this.level = level
        Log.i("VpnStatus", "$state: $msg")
    }

    /** Logs an error given as a string resource id. */
    fun j(resourceId: Int) {
        Log.e("VpnStatus", "error: string resource 0x" + Integer.toHexString(resourceId))
    }
}
