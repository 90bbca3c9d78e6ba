/*
 * Login lifecycle states: logged in, logged out, logging in, failed.
 */
package com.quavetia.vpnclient.sdk.usersdk;

public enum LoginState {
    LOGIN, LOGOUT, LOGINGIN, LOGFAILED
}
