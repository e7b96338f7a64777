// Stand-in for Realm's RealmConfiguration (io.realm): the Realm database is not available here;
// see Realm.kt.
package io.realm

class RealmConfiguration private constructor(
    val name: String,
    val schemaVersion: Long,
    val migration: RealmMigration?) {

    /**
     * This Builder needs no earlier Realm.init, unlike Realm's, which throws when created before
     * init.
     */
    class Builder {
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun name(name: String): Builder = apply { this.name = name }

        fun schemaVersion(schemaVersion: Long): Builder = apply { this.schemaVersion = schemaVersion }

        fun migration(migration: RealmMigration): Builder = apply { this.migration = migration }

        fun build(): RealmConfiguration = RealmConfiguration(name, schemaVersion, migration)
    }
}
