// Stand-in for the VPN engine's service (de.blinkt.openvpn.core.OpenVPNService): the VPN engine
// is a device-level service that is not available here. No tunnel is built; starting and stopping
// only change the state in VpnStatus.
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class OpenVPNService : Service() {

    private val binder = d_2()

    private val management = object : OpenVPNManagement {
        override fun b(replaceConnection: Boolean) {
            if (!replaceConnection) J()
        }
    }

    /** Only a bind with the START_SERVICE action gets the binder. */
    override fun onBind(intent: Intent?): IBinder? = if (intent?.action == START_SERVICE) binder else null

    /** The control of the running tunnel. */
    fun r(): OpenVPNManagement = management

    /** The binder handed to clients in this process; a() is the service itself. */
    inner class d_2 : Binder() {
        fun a(): OpenVPNService = this@OpenVPNService
    }

    companion object {
        const val START_SERVICE = "de.blinkt.openvpn.START_SERVICE"

        /** Stops the running tunnel. */
        @JvmStatic
        fun J() {
            VpnStatus.updateStateString("NOTCONNECTED", "Disconnected", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
        }
    }
}

interface OpenVPNManagement {
    /** Stops the tunnel; with replaceConnection true a new connection takes its place, so the state stays. */
    fun b(replaceConnection: Boolean)
}
