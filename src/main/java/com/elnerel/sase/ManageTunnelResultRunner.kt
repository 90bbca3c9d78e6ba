/*
 * Delivers a stored ErrorEnum to its ResultCallback through onResult each time execute runs.
 */
package com.elnerel.sase

import com.elnerel.sase.data.ErrorEnum

internal class ManageTunnelResultRunner(
    private val callback: ResultCallback,
    private val error: ErrorEnum,
) {
    fun execute() {
        callback.onResult(error)
    }
}
