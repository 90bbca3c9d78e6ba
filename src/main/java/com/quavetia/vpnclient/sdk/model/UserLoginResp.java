package com.quavetia.vpnclient.sdk.model;

/**
 * Tokens of a successful login: the access token and the token that renews it.
 */
public class UserLoginResp {
    public String token;
    public String refresh_token;
}
