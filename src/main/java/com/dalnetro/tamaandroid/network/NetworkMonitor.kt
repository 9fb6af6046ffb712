package com.dalnetro.tamaandroid.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class NetworkMonitor(context: Context) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)

    // One flow for every call, so a collector that asks again on recomposition keeps its collection.
    private val connected = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { trySend(true) }
            override fun onLost(network: Network) { trySend(false) }
        }
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // The current state is sent before the callback is registered; no active network, or one
        // without internet capability, gives false.
        trySend(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Unregistering when collection ends leaves no callback behind for each collector that
        // came and went.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }

    /** The current state first, then each change that the default-network callback reports. */
    fun isConnected(): Flow<Boolean> = connected
}
