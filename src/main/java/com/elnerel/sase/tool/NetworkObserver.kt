package com.elnerel.sase.tool

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.net.InetAddress

/**
 * Watches the device's default network and reports each change with its DNS servers. The SDK's
 * own VPN network is left out, so its DNS never replaces the real one.
 */
internal class NetworkObserver(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var listener: ((Network?, List<InetAddress>) -> Unit)? = null
    private var started = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            if (!isVpn(network)) {
                listener?.invoke(network, linkProperties.dnsServers)
            }
        }

        override fun onLost(network: Network) {
            if (!isVpn(network)) {
                listener?.invoke(null, emptyList())
            }
        }
    }

    /** DNS servers of the current default (non-VPN) network, as addresses. */
    fun getCurrentDns(): List<String> {
        val network = connectivityManager.activeNetwork ?: return emptyList()
        if (isVpn(network)) {
            return connectivityManager.allNetworks
                .filterNot { isVpn(it) }
                .flatMap { connectivityManager.getLinkProperties(it)?.dnsServers ?: emptyList() }
                .mapNotNull { it.hostAddress }
        }
        return connectivityManager.getLinkProperties(network)?.dnsServers
            ?.mapNotNull { it.hostAddress } ?: emptyList()
    }

    /** Sets the listener told of every change: the network (null once it is lost) and its DNS. */
    fun onNetworkChanged(listener: (Network?, List<InetAddress>) -> Unit) {
        this.listener = listener
    }

    fun start() {
        if (started) return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, callback)
        started = true
    }

    fun stop() {
        if (!started) return
        try {
            connectivityManager.unregisterNetworkCallback(callback)
        } catch (_: IllegalArgumentException) {
            // not registered
        }
        started = false
    }

    private fun isVpn(network: Network): Boolean {
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }
}
