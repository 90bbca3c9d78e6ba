/*
 * Passes a stored UserNacConfig to its NacConfigCallback through onResponse each time execute
 * runs.
 */
package com.elnerel.sase

import com.elnerel.sase.data.UserNacConfig

internal class NacConfigRunner(
    private val callback: NacConfigCallback,
    private val config: UserNacConfig,
) {
    fun execute() {
        callback.onResponse(config)
    }
}
