/*
 * Toggles a stored lock flag each time a broadcast arrives and drops protection when the flag was
 * set. It reads the first SecurityFlagsRecord from Realm and picks one of three transaction
 * objects. A locked record is cleared (locked and SSL off) and the VPN is disconnected. An
 * unlocked record is set locked. A missing record is created already locked. The Realm opened here
 * is passed to each transaction and closed afterwards.
 */
package com.evtefen.mobilethreatdefense.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.storage.SecurityFlagsRecord
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import io.realm.Realm

class KeyChainChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context does nothing: no record is read or written.
        if (context != null) {
            var realm : Realm
            try{
                realm = Realm.getDefaultInstance()
            }catch (ise: IllegalStateException){
                Realm.init(context.applicationContext)
                realm = Realm.getDefaultInstance()
            }catch (e: Exception){
                Realm.init(context.applicationContext)
                realm = Realm.getDefaultInstance()
            }
            try {
                val record: SecurityFlagsRecord? = realm.where(SecurityFlagsRecord::class.java).findFirst()
                if (record != null) {
                    if(record.isLocked()){
                        // The flags are committed before disconnectVpn runs, and disconnectVpn is
                        // given the same open Realm.
                        realm.executeTransaction(ResetStateTransaction)
                        HelperFunctions.disconnectVpn(context, realm)
                    } else realm.executeTransaction(SetDoneTransaction)
                } else realm.executeTransaction(CreateDoneTransaction)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // After the catch, so the Realm closes even when a query or transaction throws.
            realm.close()
        }
    }

    /**
     * Stateless singletons, so one instance of each is reused for every broadcast; each re-queries
     * inside the transaction instead of holding the record read outside it.
     */
    private object ResetStateTransaction : Realm.Transaction {
        override fun execute(realm: Realm) {
            val realmController = realm.where(SecurityFlagsRecord::class.java)
            val record: SecurityFlagsRecord? = realmController.findFirst()
            // The safe calls make the transaction a no-op if no record is found inside it.
            record?.setLocked(false)
            record?.setSslEnabled(false)
            Log.d("key12", "Not Done")
        }
    }

    private object SetDoneTransaction : Realm.Transaction {
        override fun execute(realm: Realm) {
            val realmController = realm.where(SecurityFlagsRecord::class.java)
            val record: SecurityFlagsRecord? = realmController.findFirst()
            record?.setLocked(true)
            Log.d("key12", "Done")
        }
    }

    private object CreateDoneTransaction : Realm.Transaction {
        override fun execute(realm: Realm) {
            // Primary key 0. This is reached only when findFirst returned no record, so the key is
            // not already taken at that point.
            val record: SecurityFlagsRecord = realm.createObject(SecurityFlagsRecord::class.java, 0)
            record.setLocked(true)
            Log.d("key12", "Done")
        }
    }

}
