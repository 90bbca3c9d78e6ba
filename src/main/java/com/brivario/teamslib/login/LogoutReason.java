/*
 * Maps each logout cause to the id of the string resource that describes it to the user. getValue
 * returns that id for a caller to resolve through Android resources.
 */
package com.brivario.teamslib.login;

import com.brivario.teamslib.R;

/**
 * 退出登录错误码
 */
public enum LogoutReason {
    TYPE_LOGIN_EXPIRED(R.string.qf_txt_logout_rce_token_expired),
    TYPE_GETWAY_LOGIN_EXPIRED(R.string.qf_txt_logout_getway_token_expired),
    TYPE_ACCOUNT_DISABLE(R.string.qf_txt_logout_account_valid),
    KICKED_OFFLINE_BY_OTHER_CLIENT(R.string.qf_txt_logout_on_other_device),
    KICKED_OFFLINE_BY_SERVER(R.string.qf_txt_logout_kick_off_by_server),
    ACTIVE_LOGOUT(R.string.qf_txt_logout_active),
    /**
     * Uses the same string resource as ACTIVE_LOGOUT, so both show the same text.
     */
    DB_VALID(R.string.qf_txt_logout_active)
    ;

    private final int mValue;

    LogoutReason(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
