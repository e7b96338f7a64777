/*
 * Realm model for one VPN profile: its uri, data, certificate uri and an active flag, each behind
 * a getter and setter. Every constructor parameter has a default, which lets Kotlin generate the
 * no-argument constructor Realm needs; key has no accessor, so it is set only through the
 * constructor.
 */
package app.storage

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class VpnProfileRecord(
    @PrimaryKey private var key: Long = 0,
    private var profileUri: String? = null,
    private var profileData: String? = null,
    private var active: Boolean = false,
    private var certUri: String? = null) : RealmObject() {

    fun getCertUri() : String? {
        return certUri
    }

    fun getProfileData() : String? {
        return profileData
    }

    fun getProfileUri() : String? {
        return profileUri
    }

    fun isActive() : Boolean {
        return active
    }

    fun setActive(active : Boolean) {
        this.active = active
    }

    fun setCertUri(certUri : String?) {
        this.certUri = certUri
    }

    fun setProfileData(profileData : String?) {
        this.profileData = profileData
    }

    fun setProfileUri(profileUri : String?) {
        this.profileUri = profileUri
    }

}
