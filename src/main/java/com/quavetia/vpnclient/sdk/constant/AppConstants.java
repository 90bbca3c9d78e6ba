/*
 * Integer result codes grouped by hundreds. The 1xx codes cover network faults and empty server
 * address or port, 2xx cover auth server replies, 3xx cover login and token problems, and 4xx
 * cover VPN connection states. New codes should stay within their group's hundred so the ranges
 * stay distinct.
 */
package com.quavetia.vpnclient.sdk.constant;

public class AppConstants {


    //network exception start
    public static final int CODE_REQ_TIMEOUT = 101;
    public static final int CODE_NETWORK_UNREACHABLE = 102;
    public static final int CODE_NETWORK_CANNOT_ACCESS = 103;
    public static final int CODE_SERVER_ADDRESS_EMPTY = 104;
    public static final int CODE_SERVER_PORT_EMPTY = 105;

    //auth server response start
    public static final int CODE_AUTH_FAILURE = 201;
    public static final int CODE_AUTH_TIMEOUT = 202;
    public static final int CODE_AUTH_ENCRY_MSG_FAILURE = 203;
    public static final int CODE_AUTH_REPETITION = 204;

    //login response start
    public static final int CODE_LOGIN_AUTH_INFO_EMPTY = 301;
    public static final int CODE_LOGIN_VOUCHER_EMPTY = 302;
    public static final int CODE_LOGIN_AUTH_TIMEOUT = 303;
    public static final int CODE_LOGIN_SERVER_EXCEPTION = 304;
    public static final int CODE_SERVER_LOSE_USER_LOGOUT = 305;
    public static final int CODE_EXCEPTION_USER_LOGOUT = 306;
    /**
     * The login group runs 301 to 306 and then 308 and 309; no constant here holds 307.
     */
    public static final int CODE_LOGIN_TOKEN_ANALYSIS = 308;
    public static final int CODE_USER_TOKEN_INVALID = 309;

    //vpn connect
    public static final int CODE_VPN_USER_NO_LOGIN = 401;
    public static final int CODE_VPN_CONNECTED = 402;
    public static final int CODE_VPN_RECONNECTED = 403;
    public static final int CODE_VPN_START_EXCEPTION = 404;
    public static final int CODE_VPN_CONFIGURE_NULL = 405;


}
