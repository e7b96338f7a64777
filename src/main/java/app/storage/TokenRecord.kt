/*
 * Realm model holding one nullable token; key has no accessor or primary-key annotation.
 */
package app.storage

import io.realm.RealmObject

open class TokenRecord(
    private var key: Long = 0,
    private var token: String? = null) : RealmObject() {

    fun getToken() : String? {
        return token
    }

    fun setToken(token: String?) {
        this.token = token
    }

}
