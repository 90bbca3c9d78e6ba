/*
 * Reports whether a TunnelState is stopped by asking the state's own isStopped method.
 */
package com.elnerel.sase

import com.elnerel.sase.data.TunnelState

internal class LogoutStoppedChecker {
    fun execute(state: TunnelState): Boolean = state.isStopped()
}
