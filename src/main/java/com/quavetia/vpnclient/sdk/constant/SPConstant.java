/*
 * Names the SharedPreferences keys. The getter methods append the client API server from
 * LocalStorage with no separator, so each server keeps its own token, user and password entries.
 * For example, a server string "A" gives "key_usernameA".
 */
package com.quavetia.vpnclient.sdk.constant;

import com.quavetia.vpnclient.sdk.LocalStorage;
import com.quavetia.vpnclient.sdk.util.SpUtils;

/**
 * sharePreferences key
 */
public class SPConstant {

    /**
     * The trailing space is part of the prefix, so the token is appended directly after it.
     */
    public static final String TOKEN_PREFIX = "Bearer ";

    /**
     * These fixed keys carry no server suffix, unlike the keys the methods below build.
     */
    public static final String KEY_PORTAL = "KEY_portal";

    public static final String KEY_USER_TOKEN = "key_user_token";
    public static final String KEY_USER_REFRESH_TOKEN = "key_user_refresh_token";
    public static final String KEY_TOKEN_SECRET = "key_token_secret";
    public static final String KEY_TOKEN_EXPIRE_TIME = "key_token_expire_time";

    public static final String KEY_USERNAME = "key_username";
    public static final String KEY_USERID = "key_userid";

    public static final String KEY_SERVER_ADDRESS = "key_server_address";
    public static final String KEY_SERVER_PORT = "key_server_port";

    public static final String KEY_AUTH_SERVER = "key_aut_server";
    public static final String KEY_AUTH_PORT = "key_auth_port";


    public static final String KEY_TCP_PORT = "key_tcp_port";


    /**
     * Reads the stored user id through the server-scoped user id key and appends it after a colon.
     * The result therefore depends on both the current server and a user id saved earlier.
     */
    public static String getKeyTokenSecret(){
        return KEY_TOKEN_SECRET + ":" + SpUtils.INSTANCE.getString(getKeyUserid(), "");
    }

    public static String getKeyUserToken(){
        return KEY_USER_TOKEN + LocalStorage.getClientApiServer();
    }

    public static String getKeyRefreshToken(){
        return KEY_USER_REFRESH_TOKEN + LocalStorage.getClientApiServer();
    }

    public static String getKeyTokenExpireTime(){
        return KEY_TOKEN_EXPIRE_TIME + LocalStorage.getClientApiServer();
    }

    public static String getKeyUsername(){
        return KEY_USERNAME + LocalStorage.getClientApiServer();
    }

    /**
     * Unlike the other getters, this one builds on a literal rather than a named constant.
     */
    public static String getKeyPassword(){
        return "password" + LocalStorage.getClientApiServer();
    }

    public static String getKeyUserid(){
        return KEY_USERID + LocalStorage.getClientApiServer();
    }

}
