package com.evtefen.mobilethreatdefense.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Receiver of the connectivity broadcast (its owner registers it for
 * ConnectivityManager.CONNECTIVITY_ACTION). Each broadcast tells every registered listener whether
 * a network is connected now.
 */
class NetworkStateReceiver : BroadcastReceiver() {

    private val listeners = LinkedHashSet<NetworkChangeListener>()

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) &&
            manager?.activeNetworkInfo?.isConnected == true
        // A copy, because a listener may unregister itself while it is told.
        for (listener in listeners.toList()) {
            if (connected) listener.networkAvailable() else listener.networkUnavailable()
        }
    }

    fun register(listener: NetworkChangeListener) {
        listeners.add(listener)
    }

    /**
     * Removes the listener and unregisters this receiver from the context that registered it.
     */
    fun unregister(context: Context, listener: NetworkChangeListener) {
        listeners.remove(listener)
        context.unregisterReceiver(this)
    }

    interface NetworkChangeListener {
        fun networkAvailable()
        fun networkUnavailable()
    }
}
