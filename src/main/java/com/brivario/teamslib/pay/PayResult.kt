package com.brivario.teamslib.pay

/**
 * The result map PayTask.payV2 returns; resultStatus "9000" is a finished payment.
 */
class PayResult(rawResult: Map<String, String>?) {
    val resultStatus: String? = rawResult?.get("resultStatus")
    val result: String? = rawResult?.get("result")
    val memo: String? = rawResult?.get("memo")
}
