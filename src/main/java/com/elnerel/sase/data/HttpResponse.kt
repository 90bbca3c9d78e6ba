package com.elnerel.sase.data

import com.google.gson.annotations.SerializedName

/**
 * Envelope fields every SDK server answer carries: its code and message, whether it succeeded, and
 * the version of the data it carries (sent back on the next request so an unchanged config is not
 * resent). requestTime is when the request was made (ms), set by CoroutineHttp and not sent by the
 * server.
 */
open class HttpResponse {
    var code: Int = 0
    var message: String = ""
    var success: Boolean = false
    @SerializedName("data_version")
    var dataVersion: String = ""
    @Transient
    var requestTime: Long = 0
}
