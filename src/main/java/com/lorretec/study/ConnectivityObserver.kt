/*
 * Reports on the main thread whether the default network has internet capability. It reports once
 * after registering, then again whenever capabilities change or the network is lost. Both
 * callbacks only post one shared refresh; the returned function stops reporting and removes
 * pending posts.
 */
package com.lorretec.study

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

internal fun observeDefaultConnection(
    context: Context,
    onAvailable: (Boolean) -> Unit
): () -> Unit {
    val manager = context.getSystemService(ConnectivityManager::class.java)!!
    val handler = Handler(Looper.getMainLooper())
    var active = true
    val refresh = Runnable {
        // Drops a refresh posted by a callback still in flight when the stop function ran.
        if (active) {
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            // No active network gives null capabilities, reported as false.
            onAvailable(
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            )
        }
    }
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities
        ) {
            handler.post(refresh)
        }

        override fun onLost(network: Network) {
            handler.post(refresh)
        }
    }
    manager.registerDefaultNetworkCallback(callback)
    handler.post(refresh)

    return {
        active = false
        manager.unregisterNetworkCallback(callback)
        handler.removeCallbacks(refresh)
    }
}
