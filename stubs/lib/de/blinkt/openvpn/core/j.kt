// Stand-in for the VPN engine's profile manager (de.blinkt.openvpn.core.j, name as the app calls
// it): the VPN engine is a device-level service that is not available here. Profiles are kept in
// memory.
package de.blinkt.openvpn.core

import android.content.Context
import c.a.a.a

class j private constructor() {

    private val profiles = LinkedHashMap<String?, a>()

    /** Adds the profile, replacing a stored one with the same name. */
    fun a(profile: a?) {
        if (profile != null) profiles[profile.e] = profile
    }

    companion object {
        private var instance: j? = null

        @Synchronized
        fun f(context: Context): j = instance ?: j().also { instance = it }

        /** Marks the connected profile as disconnected; the stand-in keeps no connection. */
        fun k(context: Context) {
        }
    }
}
