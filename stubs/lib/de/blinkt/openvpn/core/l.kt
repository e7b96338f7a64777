// Stand-in for the VPN engine's launcher (de.blinkt.openvpn.core.l, name as the app calls it): the
// VPN engine is a device-level service that is not available here. No tunnel is built.
package de.blinkt.openvpn.core

import android.content.Context
import c.a.a.a

object l {

    /** Starts the profile: VpnStatus reports the tunnel active. */
    fun f(profile: a?, context: Context) {
        requireNotNull(profile) { "No VPN profile to start" }
        VpnStatus.updateStateString("CONNECTED", "Connected to " + profile.e, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED)
    }
}
