/*
 * Pairs each error with a numeric code and a message, grouped by range: 0 for success, 1xxx for
 * common and requirement errors, 2xxx for client features, 3001 for network, 5001 for server, 6xxx
 * for VPN, 7xxx for WiFi and -1 for unknown. fromCode maps a stored code back to its constant.
 */
package com.elnerel.sase.data

enum class ErrorEnum(val code: Int, val msg: String) {
    // Common
    Success(0,"Success"),
    ErrorNoInit(1001,"Not initialized"),
    ErrorNoUUID(1002,"Device ID not found"),
    ErrorParam(1003,"Invalid parameter"),
    ErrorFileNoFound(1004, "File Not Found"),

    // Require
    ErrorNeedEnableWiFi(1005, "Need to Turn On WiFi"),
    ErrorNeedEnableGPS(1006, "Need to Turn On GPS"),
    ErrorNeedGPSPermission(1007, "Need to Granted Location Permission"),
    ErrorOutLimit(1008, "Parameter exceeds the quantity limit"),

    // Client
    ErrorNoLogin(2001,"User not logged in"),
    ErrorNoPA(2002, "PA tunnel feature not enabled"),
    ErrorNoGA(2003, "GA tunnel feature not enabled"),
    ErrorNoAnony(2004, "Anonymous tunnel feature not enabled"),
    ErrorNoWiFi(2005, "WiFi feature not enabled"),

    // Network
    ErrorNetwork(3001,"Network error"),

    // Server
    ErrorServer(5001,"Server error"),

    // VPN
    ErrorVPNDeny(6001,"VPN not authorized"),
    ErrorVPNCrash(6002,"VPN service crashed"),

    // WiFi
    ErrorWifiNeedUserSave(7001,"wifi need user manual connect"),
    /**
     * Shares its message with ErrorWifiNeedUserSave, so only the code tells the two apart.
     */
    ErrorWifiNeedUserConnect(7002,"wifi need user manual connect"),
    ErrorWifiSSIDNoScanned(7003,"wifi ssid no scanned "),
    ErrorWifiConnectFailed(7004,"connect network failed"),
    ErrorWifiSuggestionFailed(7005,"wifi save suggestion network failed"),
    ErrorWifiUnsupportedDisconnect(7006,"Unsupported disconnect wifi"),


    // Others
    ErrorUnknown(-1,"Unknown error");

    companion object {
        /**
         * Scans the constants in declaration order and returns the first match. Every code is
         * distinct, so at most one constant matches. An unlisted code such as 4001 yields
         * ErrorUnknown.
         */
        fun fromCode(code: Int): ErrorEnum {
            return values().firstOrNull { it.code == code } ?: ErrorUnknown
        }
    }
}
