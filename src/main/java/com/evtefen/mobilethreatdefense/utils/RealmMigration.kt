/*
 * Migrates the Realm schema. From version 0 it creates SecurityStatus and, only when LoginInfo
 * exists, adds an id key and four fields to it. From version 1 it adds two boolean flags to
 * SecurityStatus.
 */
package com.evtefen.mobilethreatdefense.utils

import io.realm.DynamicRealm
import io.realm.FieldAttribute

class RealmMigration : io.realm.RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema
        // Each branch matches one exact old version, so a single call applies at most one of the
        // two steps.
        if (oldVersion == 0L) {
            schema.get("LoginInfo")
                ?.addField("id", Long::class.java, FieldAttribute.PRIMARY_KEY)?.addField("userName", String::class.java)
                ?.addField("userEmail", String::class.java)
                ?.addField("isCodeVerified", String::class.java)
                ?.addField("systemTimeInGMT", String::class.java)
            schema.create("SecurityStatus").addField("id", Long::class.java, FieldAttribute.PRIMARY_KEY)
                .addField("status", Boolean::class.java)

        }
        if (oldVersion == 1L) {
            schema.get("SecurityStatus")?.addField("isSecurityDisableByUser", Boolean::class.java)
                ?.addField("isCertInstall", Boolean::class.java)
        }
    }

}
