/*
 * Holds the server's pay response: the red-packet code and the SDK sign.
 */
package com.brivario.teamslib.pay

class SKPayInfo {
    var redPacketCode : String ?= null
    var sign : String ?= null
}
