package com.elnerel.sase

import com.elnerel.sase.data.CorpConfig
import com.elnerel.sase.data.ErrorEnum
import com.elnerel.sase.data.LoginResponse
import com.elnerel.sase.data.TunnelState
import com.elnerel.sase.data.UserNacConfig
import com.elnerel.sase.data.UserTunnelConfig

/** Result of a login (once token or third-party info), on the main thread. */
fun interface LoginCallback {
    fun onResponse(response: LoginResponse)
}

/** Result of logout. */
fun interface LogoutCallback {
    fun onResponse(error: ErrorEnum)
}

/** Result of manageTunnel or of a log upload, on the main thread. */
fun interface ResultCallback {
    fun onResult(error: ErrorEnum)
}

/** A signed-in user's tunnel config, on the main thread. */
fun interface UserConfigCallback {
    fun onResult(config: UserTunnelConfig)
}

/** A signed-in user's NAC (Wi-Fi) config, on the main thread. */
fun interface NacConfigCallback {
    fun onResponse(config: UserNacConfig)
}

/** A corp's anonymous-tunnel config, on the main thread. */
fun interface AnonyConfigCallback {
    fun onResult(config: CorpConfig)
}

/** Each tunnel state as the tunnel service reports it. */
fun interface TunnelStateListener {
    fun onStateChanged(state: TunnelState)
}

/** Each error the tunnel service reports. */
fun interface ErrorEventListener {
    fun onEventReceived(error: ErrorEnum)
}
