package com.brivario.teamslib.pay

/**
 * The server's answer to the bind request: requestParam goes as-is to AuthTask.authV2, and orderNo
 * identifies the bind when the auth code is uploaded.
 */
class SKBindInfo {
    var orderNo : String ?= null
    var requestParam : String ?= null
}
