package app.storage

import io.realm.RealmObject

/**
 * Realm model. All three flags start false, and key has no accessor, so it is set only through the
 * constructor.
 */
open class SecurityFlagsRecord(
    private var key: Long = 0,
    private var vpnEnabled : Boolean = false,
    private var sslEnabled : Boolean = false,
    private var locked : Boolean = false) : RealmObject() {

    fun isVpnEnabled() : Boolean {
        return vpnEnabled
    }

    fun isSslEnabled() : Boolean {
        return sslEnabled
    }
    fun isLocked() : Boolean {
        return locked
    }

    fun setVpnEnabled(vpnEnabled : Boolean) {
        this.vpnEnabled = vpnEnabled
    }

    fun setSslEnabled(sslEnabled : Boolean) {
        this.sslEnabled = sslEnabled
    }

    fun setLocked(locked : Boolean) {

        this.locked = locked

    }

}
