// Stand-in for Realm's RealmObject (io.realm): the Realm database is not available here; see Realm.kt.
package io.realm

/** Base class of the stored model classes; they need a no-argument constructor. */
abstract class RealmObject
