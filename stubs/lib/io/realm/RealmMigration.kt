// Stand-in for Realm's migration types (io.realm RealmMigration, DynamicRealm, RealmSchema,
// RealmObjectSchema, FieldAttribute): the Realm database is not available here; see Realm.kt.
// The schema is a list of class names with their fields; the stored objects don't depend on it.
package io.realm

fun interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

class DynamicRealm internal constructor(val schema: RealmSchema)

class RealmSchema internal constructor() {
    private val classes = LinkedHashMap<String, RealmObjectSchema>()

    operator fun get(className: String): RealmObjectSchema? = classes[className]

    fun create(className: String): RealmObjectSchema = RealmObjectSchema().also { classes[className] = it }
}

class RealmObjectSchema internal constructor() {
    private val fields = LinkedHashMap<String, Pair<Class<*>, Set<FieldAttribute>>>()

    fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute): RealmObjectSchema =
        apply { fields[fieldName] = fieldType to attributes.toSet() }
}

enum class FieldAttribute {
    PRIMARY_KEY
}
