package com.quavetia.vpnclient.sdk.model;

/**
 * Login by user name and password: the password encrypted with the server's public key, and the
 * id of that key.
 */
public class UserLoginReq {
    public String username;
    public String password;
    public String key;

    public UserLoginReq(String username, String password, String key) {
        this.username = username;
        this.password = password;
        this.key = key;
    }
}
