package com.elnerel.sase

import android.app.Application
import android.content.Intent
import android.net.VpnService
import com.elnerel.sase.core.service.SaseVpnService
import com.elnerel.sase.data.CorpConfig
import com.elnerel.sase.data.ErrorEnum
import com.elnerel.sase.data.LoginResponse
import com.elnerel.sase.data.NacConfig
import com.elnerel.sase.data.RootCertConfig
import com.elnerel.sase.data.SaseUserInfo
import com.elnerel.sase.data.ThirdInfoResult
import com.elnerel.sase.data.TunnelParam
import com.elnerel.sase.data.TunnelState
import com.elnerel.sase.data.UserNacConfig
import com.elnerel.sase.data.UserTunnelConfig
import com.elnerel.sase.http.ApiResult
import com.elnerel.sase.tool.MMKVManager
import com.elnerel.sase.tool.sendSaseError
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/*
 * The steps SaseManager takes through its helper classes: handing results to the host's callbacks,
 * following the tunnel service's state, and starting the service.
 */

/** How often the state the tunnel service writes (every second) is read. */
private const val STATE_POLL_MILLIS = 1000L

internal fun LoginCallback.notifyLoginResponse(response: LoginResponse) =
    OnceTokenLoginRunner(this, response).execute()

internal fun LoginCallback.notifyThirdLoginResponse(response: LoginResponse) =
    ThirdInfoLoginRunner(this, response).execute()

internal fun ResultCallback.notifyTunnelResult(error: ErrorEnum) =
    ManageTunnelResultRunner(this, error).execute()

internal fun ResultCallback.notifyUploadResult(error: ErrorEnum) = onResult(error)

internal fun ResultCallback.notifyDeviceUploadResult(error: ErrorEnum) = onResult(error)

internal fun UserConfigCallback.notifyUserTunnelConfig(config: UserTunnelConfig) =
    UserTunnelConfigRunner(this, config).execute()

internal fun NacConfigCallback.notifyUserNacConfig(config: UserNacConfig) =
    NacConfigRunner(this, config).execute()

internal fun AnonyConfigCallback.notifyCorpConfig(config: CorpConfig) =
    CorpConfigRunner(this, config).execute()

internal fun tunnelEventCollector(callback: (TunnelState) -> Unit) = TunnelEventCollector(callback)

internal fun errorEventCollector(callback: (ErrorEnum) -> Unit) = ErrorEventCollector(callback)

/** Logout is over once the service reports every tunnel stopped. */
internal fun logoutPredicate(state: TunnelState): Boolean = LogoutStoppedChecker().execute(state)

internal fun resolveIdassTokenInfo(data: ThirdInfoResult): String = IdassTokenInfoDecoder(data).execute()

internal suspend fun fetchRootCertResult(userInfo: SaseUserInfo): ApiResult<RootCertConfig> =
    RootCertResponseFetcher(userInfo).execute()

internal suspend fun fetchNacResult(userInfo: SaseUserInfo): ApiResult<NacConfig> =
    WifiResponseFetcher(userInfo).execute()

/**
 * Follows the state the tunnel service writes: each change is published to the tunnel-state
 * listeners. A state older than two seconds (no service running) counts as all stopped.
 */
internal suspend fun pullEvents() {
    var last: TunnelState? = null
    while (currentCoroutineContext().isActive) {
        val state = MMKVManager.getServiceStatus() ?: TunnelState()
        if (state != last) {
            last = state
            SaseManager.currentTunnelState = state
            SaseManager._vpnEvents.emit(state)
        }
        delay(STATE_POLL_MILLIS)
    }
}

/** An error the tunnel service broadcast is published to the error listeners. */
internal suspend fun handleServiceError(error: ErrorEnum) {
    SaseManager.infof("service error:$error")
    SaseManager._errEvents.emit(error)
}

/** Starts (or hands the new settings to) the tunnel service for the user's tunnel. */
internal fun Application.applyUserTunnel(tunnelParam: TunnelParam) = startTunnelService(tunnelParam)

/** Starts (or hands the new settings to) the tunnel service for the anonymous tunnel. */
internal fun Application.applyAnonymousTunnel(tunnelParam: TunnelParam) = startTunnelService(tunnelParam)

/**
 * The service reads the saved tunnel settings when started. Without the user's VPN consent
 * (VpnService.prepare asks for it) the service cannot run, which is reported as ErrorVPNDeny.
 */
private fun Application.startTunnelService(tunnelParam: TunnelParam) {
    if (VpnService.prepare(this) != null) {
        SaseManager.infof("apply tunnel denied, no VPN consent: mode ${tunnelParam.mode}")
        sendSaseError(ErrorEnum.ErrorVPNDeny)
        return
    }
    startService(Intent(this, SaseVpnService::class.java))
}
