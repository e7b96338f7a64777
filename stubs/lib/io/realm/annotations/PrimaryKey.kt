// Stand-in for Realm's @PrimaryKey (io.realm.annotations): the Realm database is not available
// here; see io/realm/Realm.kt. Marks the field that createObject(cls, key), copyToRealm and
// copyToRealmOrUpdate match stored objects by.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
