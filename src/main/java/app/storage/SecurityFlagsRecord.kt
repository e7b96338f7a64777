package app.storage

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Realm model. All flags start false, and key has no accessor, so it is set only through the
 * constructor.
 */
open class SecurityFlagsRecord(
    @PrimaryKey private var key: Long = 0,
    var vpnEnabled : Boolean = false,
    private var sslEnabled : Boolean = false,
    private var locked : Boolean = false,
    var sslFilesDownloaded : Boolean = false,
    var profileFilesDownloaded : Boolean = false) : RealmObject() {

    fun isVpnEnabled() : Boolean {
        return vpnEnabled
    }

    fun isSslEnabled() : Boolean {
        return sslEnabled
    }
    fun isLocked() : Boolean {
        return locked
    }

    fun setSslEnabled(sslEnabled : Boolean) {
        this.sslEnabled = sslEnabled
    }

    fun setLocked(locked : Boolean) {

        this.locked = locked

    }

}
