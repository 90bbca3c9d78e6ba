package com.brivario.teamslib.pay

/**
 * The result map AuthTask.authV2 returns. Its "result" is a query string such as
 * success=true&auth_code=…&result_code=200; with removeBrackets the values lose their quotes.
 */
class AuthResult(rawResult: Map<String, String>?, removeBrackets: Boolean) {
    private val resultStatus: String? = rawResult?.get("resultStatus")
    private val resultCode: String?
    val authCode: String?

    init {
        val fields = HashMap<String, String>()
        rawResult?.get("result")?.split("&")?.forEach { pair ->
            val index = pair.indexOf('=')
            if (index > 0) {
                var value = pair.substring(index + 1)
                if (removeBrackets) {
                    value = value.removePrefix("\"").removeSuffix("\"")
                }
                fields[pair.substring(0, index)] = value
            }
        }
        resultCode = fields["result_code"]
        authCode = fields["auth_code"]
    }

    fun getResultStatus(): String? = resultStatus

    fun getResultCode(): String? = resultCode
}
