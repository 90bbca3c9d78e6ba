/*
 * Hands a stored CorpConfig to its AnonyConfigCallback through onResult each time execute is
 * called.
 */
package com.elnerel.sase

import com.elnerel.sase.data.CorpConfig

internal class CorpConfigRunner(
    private val callback: AnonyConfigCallback,
    private val config: CorpConfig,
) {
    fun execute() {
        callback.onResult(config)
    }
}
