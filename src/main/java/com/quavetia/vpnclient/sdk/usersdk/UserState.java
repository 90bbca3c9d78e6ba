package com.quavetia.vpnclient.sdk.usersdk;

/**
 * The signed-in user as the SDK keeps it: the access token, the token that renews it, and whether
 * the user is logged out, logging in or logged in.
 */
public class UserState {
    private String userToken;
    private String userRefreshToken;
    private LoginState userLoginState = LoginState.LOGOUT;

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getUserRefreshToken() {
        return userRefreshToken;
    }

    public void setUserRefreshToken(String userRefreshToken) {
        this.userRefreshToken = userRefreshToken;
    }

    public LoginState getUserLoginState() {
        return userLoginState;
    }

    public void setUserLoginState(LoginState userLoginState) {
        this.userLoginState = userLoginState;
    }
}
