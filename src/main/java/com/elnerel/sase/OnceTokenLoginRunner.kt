/*
 * Passes a stored LoginResponse to its LoginCallback through onResponse each time execute is
 * called.
 */
package com.elnerel.sase

import com.elnerel.sase.data.LoginResponse

internal class OnceTokenLoginRunner(
    private val callback: LoginCallback,
    private val response: LoginResponse,
) {
    fun execute() {
        callback.onResponse(response)
    }
}
