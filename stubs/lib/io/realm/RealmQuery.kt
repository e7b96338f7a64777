// Stand-in for Realm's RealmQuery (io.realm): the Realm database is not available here; see Realm.kt.
package io.realm

class RealmQuery<E : RealmObject> internal constructor(private val store: Realm.Store, private val clazz: Class<E>) {

    /** The first stored object of the class, live, or null when there is none. */
    fun findFirst(): E? = store.first(clazz)
}
