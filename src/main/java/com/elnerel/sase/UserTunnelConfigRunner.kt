/*
 * Passes a stored UserTunnelConfig to its UserConfigCallback through onResult each time execute is
 * called.
 */
package com.elnerel.sase

import com.elnerel.sase.data.UserTunnelConfig

internal class UserTunnelConfigRunner(
    private val callback: UserConfigCallback,
    private val config: UserTunnelConfig,
) {
    fun execute() {
        callback.onResult(config)
    }
}
