// Stand-in for com.treebo:internetavailabilitychecker, not served from Maven Central: the members
// the app calls. It watches the system's connectivity broadcasts and tells its listeners whether a
// network is connected.
package com.treebo.internetavailabilitychecker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

interface InternetConnectivityListener {
    fun onInternetConnectivityChanged(isConnected: Boolean)
}

class InternetAvailabilityChecker private constructor(private val context: Context) {
    private val listeners = ArrayList<InternetConnectivityListener>()
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) = notifyListeners(isConnected())
    }

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }

    fun addInternetConnectivityListener(listener: InternetConnectivityListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
        if (!registered) {
            @Suppress("DEPRECATION")
            context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            registered = true
        }
    }

    fun removeInternetConnectivityChangeListener(listener: InternetConnectivityListener) {
        listeners.remove(listener)
        if (listeners.isEmpty() && registered) {
            context.unregisterReceiver(receiver)
            registered = false
        }
    }

    fun notifyListeners(connected: Boolean) = ArrayList(listeners).forEach { it.onInternetConnectivityChanged(connected) }

    companion object {
        private var instance: InternetAvailabilityChecker? = null

        /** One checker per application (a test process starts several, one after another). */
        fun init(context: Context): InternetAvailabilityChecker =
            instance?.takeIf { it.context === context.applicationContext }
                ?: InternetAvailabilityChecker(context.applicationContext).also { instance = it }

        fun getInstance(): InternetAvailabilityChecker =
            instance ?: throw IllegalStateException("call init(context) first")
    }
}
