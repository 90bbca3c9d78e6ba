/*
 * Serves as the FlowCollector for TunnelState values: each emitted state is logged through
 * SaseManager.infof first, so the log appears even if the callback then throws.
 */
package com.elnerel.sase

import com.elnerel.sase.data.TunnelState
import kotlinx.coroutines.flow.FlowCollector

internal class TunnelEventCollector(
    private val callback: (TunnelState) -> Unit,
) : FlowCollector<TunnelState> {
    override suspend fun emit(value: TunnelState) {
        SaseManager.infof("collectTunnelEvents $value")
        callback(value)
    }
}
