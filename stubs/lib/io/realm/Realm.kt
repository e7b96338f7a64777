// Stand-in for Realm (io.realm, the Realm database): the real library needs native Android
// libraries and a Gradle bytecode transformer, not available here. This is an in-memory object
// store, one per configuration name, holding the app's RealmObject subclasses for the process's
// lifetime.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.Executors

class Realm private constructor(private val store: Store) : Closeable {

    /** Each getDefaultInstance call gives its own instance; closing one leaves the others open. */
    var isClosed = false
        private set

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery(store, clazz)
    }

    /** Runs the transaction under the store's write lock; an exception undoes added and deleted objects. */
    fun executeTransaction(transaction: Transaction) {
        checkOpen()
        store.write { transaction.execute(this) }
    }

    /**
     * Runs the transaction on a background thread; the callbacks come back on the calling thread's
     * Looper (directly on the background thread when the caller has none).
     */
    fun executeTransactionAsync(transaction: Transaction, onSuccess: Transaction.OnSuccess?, onError: Transaction.OnError?) {
        checkOpen()
        val handler = Looper.myLooper()?.let { Handler(it) }
        asyncWriter.execute {
            val error = try {
                store.write { transaction.execute(Realm(store)) }
                null
            } catch (e: Throwable) {
                e
            }
            val callback = Runnable { if (error == null) onSuccess?.onSuccess() else onError?.onError(error) }
            if (handler != null) handler.post(callback) else callback.run()
        }
    }

    /** Creates and stores a new object of a class that has no primary key. */
    fun <E : RealmObject> createObject(clazz: Class<E>): E = store.add(clazz.getDeclaredConstructor().newInstance())

    /** Creates and stores a new object with the given primary key; throws if that key is taken. */
    fun <E : RealmObject> createObject(clazz: Class<E>, primaryKeyValue: Any?): E {
        val created = clazz.getDeclaredConstructor().newInstance()
        primaryKeyField(clazz)!!.set(created, primaryKeyValue)
        return store.add(created)
    }

    /** Stores the object itself, which stays live; throws if its primary key is taken. */
    fun <E : RealmObject> copyToRealm(obj: E?): E = store.add(requireNotNull(obj) { "Null objects cannot be copied into Realm." })

    /** Stores the object, or copies its fields into the stored object with the same primary key and returns that one. */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E?): E {
        requireNotNull(obj) { "Null objects cannot be copied into Realm." }
        val existing = store.findByKey(obj) ?: return store.add(obj)
        var type: Class<*>? = obj.javaClass
        while (type != null && type != RealmObject::class.java) {
            type.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.forEach {
                it.isAccessible = true
                it.set(existing, it.get(obj))
            }
            type = type.superclass
        }
        return existing
    }

    fun insertOrUpdate(obj: RealmObject?) {
        copyToRealmOrUpdate(obj)
    }

    fun deleteAll() {
        synchronized(store) { store.objects.clear() }
    }

    override fun close() {
        isClosed = true
    }

    private fun checkOpen() {
        check(!isClosed) { "This Realm instance has already been closed." }
    }

    fun interface Transaction {
        fun execute(realm: Realm)

        fun interface OnSuccess {
            fun onSuccess()
        }

        fun interface OnError {
            fun onError(error: Throwable)
        }
    }

    internal class Store(var schemaVersion: Long) {
        val objects = LinkedHashMap<Class<*>, MutableList<RealmObject>>()
        val schema = RealmSchema()

        @Synchronized
        fun write(block: () -> Unit) {
            val before = objects.mapValues { it.value.toMutableList() }
            try {
                block()
            } catch (e: Throwable) {
                objects.clear()
                objects.putAll(before)
                throw e
            }
        }

        @Synchronized
        fun <E : RealmObject> add(obj: E): E {
            if (primaryKeyField(obj.javaClass) != null && findByKey(obj) != null) {
                throw IllegalArgumentException("Primary key value already exists: " + primaryKeyField(obj.javaClass)!!.get(obj))
            }
            objects.getOrPut(obj.javaClass) { ArrayList() }.add(obj)
            return obj
        }

        @Synchronized
        fun <E : RealmObject> findByKey(obj: E): E? {
            val key = requireNotNull(primaryKeyField(obj.javaClass)) { obj.javaClass.simpleName + " has no primary key" }
            @Suppress("UNCHECKED_CAST")
            return objects[obj.javaClass]?.firstOrNull { key.get(it) == key.get(obj) } as E?
        }

        @Synchronized
        fun <E : RealmObject> first(clazz: Class<E>): E? = objects[clazz]?.firstOrNull()?.let { clazz.cast(it) }
    }

    companion object {
        private val stores = HashMap<String, Store>()
        private var defaultConfiguration: RealmConfiguration? = null
        private val asyncWriter = Executors.newSingleThreadExecutor { Thread(it, "realm-async").apply { isDaemon = true } }

        /** Sets the default configuration ("default.realm") unless one has been set already. */
        @Synchronized
        fun init(context: Context) {
            if (defaultConfiguration == null) defaultConfiguration = RealmConfiguration.Builder().build()
        }

        @Synchronized
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        /**
         * Opens the default configuration's store; throws IllegalStateException before init. A store
         * opened with a higher schemaVersion than it holds runs the configuration's migration first.
         */
        @Synchronized
        fun getDefaultInstance(): Realm {
            val config = checkNotNull(defaultConfiguration) { "Call `Realm.init(Context)` before calling this method." }
            val store = stores.getOrPut(config.name) { Store(config.schemaVersion) }
            if (config.schemaVersion > store.schemaVersion) {
                config.migration?.migrate(DynamicRealm(store.schema), store.schemaVersion, config.schemaVersion)
                store.schemaVersion = config.schemaVersion
            }
            return Realm(store)
        }

        private fun primaryKeyField(clazz: Class<*>): Field? =
            clazz.declaredFields.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }?.apply { isAccessible = true }
    }
}
