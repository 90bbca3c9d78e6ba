/*
 * URL-decodes the idassTokenInfo field of a ThirdInfoResult as UTF-8 and returns the decoded text.
 */
package com.elnerel.sase

import com.elnerel.sase.data.ThirdInfoResult
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

internal class IdassTokenInfoDecoder(
    private val data: ThirdInfoResult,
) {
    // Any decoding failure yields an empty string
    fun execute(): String = try {
        // Each %XX sequence becomes its byte and each plus sign becomes a space, so "a%20b+c"
        // decodes to "a b c".
        URLDecoder.decode(
            data.idassTokenInfo,
            StandardCharsets.UTF_8.toString(),
        )
    } catch (e: Exception) {
        ""
    }
}
