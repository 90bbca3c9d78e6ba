/*
 * Runs an Android VPN service that reads tunnel settings through MMKVManager, brings up a tun
 * interface and hands its descriptor to Tunnel. Each start command re-reads the settings and
 * pushes them to Tunnel, and the first one also starts the foreground notification, a one-second
 * polling loop and the interface. The loop turns Tunnel statistics into per-tunnel states and byte
 * counters and writes them back through MMKVManager. Stopping can come from a close broadcast, a
 * revoked VPN, missing settings or a failed establish, and always runs on the main dispatcher.
 */
package com.elnerel.sase.core.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.elnerel.sase.core.bridge.Bridge
import com.elnerel.sase.core.tunnel.Tunnel
import com.elnerel.sase.core.tunnel.TunnelInfo
import com.elnerel.sase.data.AnonymousParam
import com.elnerel.sase.data.SaseStateEnum
import com.elnerel.sase.data.SaseTunnelMode
import com.elnerel.sase.data.TunnelByte
import com.elnerel.sase.data.TunnelState
import com.elnerel.sase.data.UserParam
import com.elnerel.sase.tool.MMKVManager
import com.elnerel.sase.tool.broadcastReceiver
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SaseVpnService : VpnService() {
    /**
     * SupervisorJob keeps one failing child from cancelling the others; the IO dispatcher carries
     * the blocking stats polling.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var conn: ParcelFileDescriptor? = null
    /**
     * Guards the one-time startup in handleVPN, since onStartCommand can arrive repeatedly while
     * the tunnel is up.
     */
    private var isRunning = false
    private var userParam: UserParam? = null
    private var anonymousParam: AnonymousParam? = null
    private var stopReceiver: BroadcastReceiver? = null
    /**
     * Holds a SaseTunnelMode ordinal, compared in startVPN.
     */
    private var mode = 0

    override fun onCreate() {
        super.onCreate()
        Tunnel.initTunnel(application)
        Bridge.infof(TAG, "onCreate")
        registerBroadcast()
    }

    /**
     * The intent is ignored; settings always come from MMKVManager, so any start command just
     * re-applies the stored configuration.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Bridge.infof(TAG, "onStartCommand")
        handleVPN()
        return START_STICKY_COMPATIBILITY
    }

    /**
     * Unregistering first prevents a second receiver being stacked on repeated calls; the action
     * is prefixed with the package name and, on API 33+, registered as not exported.
     */
    private fun registerBroadcast() {
        unregisterBroadcast()
        stopReceiver = broadcastReceiver { _, intent ->
            if (intent.action == "$packageName.SASE_VPN_CLOSE") {
                Bridge.infof(TAG, "receive close")
                stopVPN()
            }
        }
        val filter = "$packageName.SASE_VPN_CLOSE"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                stopReceiver,
                IntentFilter().apply { addAction(filter) },
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(stopReceiver, IntentFilter().apply { addAction(filter) })
        }
    }

    private fun unregisterBroadcast() {
        stopReceiver?.let {
            unregisterReceiver(it)
            stopReceiver = null
        }
    }

    private fun handleVPN() {
        userParam = MMKVManager.getUserTunnelConfig()
        anonymousParam = MMKVManager.getAnonymousTunnelConfig()
        mode = MMKVManager.getTunnelMode()
        // With neither parameter set there is nothing to tunnel, so the service shuts down instead
        // of starting.
        if (userParam == null && anonymousParam == null) {
            Bridge.infof(TAG, "userParam:null anonymousParam:null")
            stopVPN()
            return
        }
        Bridge.infof(
            TAG,
            "start pa:${userParam?.paEnable},ga:${userParam?.gaEnable},an:$anonymousParam"
        )
        if (!isRunning) {
            createNotification()
            startTimer()
            isRunning = true
            startVPN()
        }
        // Runs on every start command, so changed settings reach Tunnel without rebuilding the
        // interface.
        Tunnel.setUserParam(userParam, anonymousParam)
    }

    /**
     * Maps Tunnel statistics to states and byte totals; tunnels other than "pa" and "ga" are
     * ignored, and a missing one counts as disconnected with zero bytes. The anonymous status
     * follows the "pa" tunnel's connectivity. Example: "pa" connected with paEnable true gives
     * Connected, disconnected with paEnable true gives Connecting, and paEnable false gives
     * Stopped. An empty list with null settings, as passed from stopVPN, yields all Stopped and
     * zero counters.
     */
    private fun statusChange(
        newUserConfig: UserParam?,
        newAnonymousParam: AnonymousParam?,
        tunnelInfos: List<TunnelInfo>
    ) {
        var paConnected = false
        var gaConnected = false
        var anConnected = false
        var paSent = 0L
        var paRcvd = 0L
        var gaSent = 0L
        var gaRcvd = 0L
        tunnelInfos.forEach {
            if (it.tunnelName == "pa") {
                paConnected =
                    it.tunnelConnected && newUserConfig != null && newUserConfig.paEnable
                anConnected = it.tunnelConnected && newAnonymousParam != null
                paSent = it.SentBytes
                paRcvd = it.RcvdBytes
            } else if (it.tunnelName == "ga") {
                gaConnected = it.tunnelConnected && newUserConfig != null && newUserConfig.gaEnable
                gaSent = it.SentBytes
                gaRcvd = it.RcvdBytes
            }
        }
        val employeeID = newUserConfig?.employeeID ?: ""
        var paEnable = newUserConfig?.paEnable ?: false
        var gaEnable = newUserConfig?.gaEnable ?: false
        var enableAN = newAnonymousParam != null
        val paStatus = if (paConnected && paEnable)
            SaseStateEnum.Connected
        else if (paConnected)
            SaseStateEnum.Stopping
        else if (paEnable)
            SaseStateEnum.Connecting
        else SaseStateEnum.Stopped
        val gaStatus = if (gaConnected && gaEnable)
            SaseStateEnum.Connected
        else if (gaConnected)
            SaseStateEnum.Stopping
        else if (gaEnable)
            SaseStateEnum.Connecting
        else SaseStateEnum.Stopped
        val anStatus = if (anConnected && enableAN)
            SaseStateEnum.Connected
        else if (anConnected)
            SaseStateEnum.Stopping
        else if (enableAN)
            SaseStateEnum.Connecting
        else SaseStateEnum.Stopped
        val newStatus = TunnelState(employeeID, paStatus, gaStatus, anStatus)

        val tunnelByte = TunnelByte(paSent, paRcvd, gaSent, gaRcvd)
        MMKVManager.setTunnelByte(tunnelByte)
        MMKVManager.setServiceStatus(newStatus)
    }

    /**
     * Stats are fetched on IO, then applied on the main thread so the fields read by statusChange
     * are only touched there; the loop ends when serviceScope is cancelled.
     */
    private fun startTimer() {
        serviceScope.launch {
            while (isActive) {
                val tunnelInfos = Tunnel.getTunnelStats()
                withContext(Dispatchers.Main.immediate) {
                    statusChange(userParam, anonymousParam, tunnelInfos)
                }
                delay(1000)
            }
            Bridge.infof(TAG, "stop timer")
        }
    }

    private fun createNotification() {
        SaseForegroundNotification.start(this, TAG)
    }

    private fun startVPN() {
        Bridge.infof(TAG, "startVPN")
        val builder = Builder()
            .setSession("Zero Trust VPN")
            .setMtu(1500)
            .addAddress(TUNNEL_IP, CIDR_PREFIX)
            .addDnsServer("8.8.8.8")
            .addRoute("0.0.0.0", 0)
            .setBlocking(false)
        // In VPNLocal mode only this app's own traffic enters the tunnel.
        if (mode == SaseTunnelMode.VPNLocal.ordinal) {
            Bridge.infof(TAG, "mode VPNLocal,only allow application:$packageName")
            builder.addAllowedApplication(packageName)
        }
        // establish returns null when the VPN is not prepared or has been revoked.
        conn = builder.establish()
        if (conn == null) {
            Bridge.infof(TAG, "establish error")
            stopVPN()
            return
        }
        // The weak reference keeps the callback held by Tunnel from pinning the service; protect
        // lets Tunnel's outbound sockets bypass the VPN so its traffic does not loop back in.
        val vpnService = WeakReference(this)
        Tunnel.runTunDevice(conn!!.fd, TUNNEL_IP) { fd ->
            vpnService.get()?.protect(fd)
        }
    }

    private fun stopVPN() {
        serviceScope.launch(Dispatchers.Main.immediate) {
            if (isRunning) {
                Bridge.infof(TAG, "stopVPN")
                // Cleared before statusChange below so the final report shows every tunnel
                // Stopped.
                userParam = null
                anonymousParam = null
                unregisterBroadcast()
                stopForeground(STOP_FOREGROUND_REMOVE)
                conn?.close()
                conn = null
                Tunnel.setUserParam(null, null)
                Tunnel.stopTunDevice()
                // Cancelling the scope does not end this block, which has no later suspension
                // point, so statusChange and stopSelf still run.
                serviceScope.cancel()
                statusChange(userParam, anonymousParam, emptyList<TunnelInfo>())
                isRunning = false
            }
            // Called even when not running, for example when settings were missing before any
            // start.
            stopSelf()
        }
    }

    override fun onRevoke() {
        Bridge.infof(TAG, "onRevoke")
        stopVPN()
    }

    /**
     * Repeats the teardown in case the service is destroyed without stopVPN having run.
     */
    override fun onDestroy() {
        Bridge.infof(TAG, "onDestroy")
        unregisterBroadcast()
        serviceScope.cancel()
        conn?.close()
        conn = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "SaseVpnService"
        private const val TUNNEL_IP = "172.19.0.1"
        private const val CIDR_PREFIX = 30
    }
}
