/*
 * Lists the reasons a session can end, each bound to the string resource id for its message;
 * getValue returns that id to the code that displays it.
 */
package cn.rongcloud.rce.kit.ui.login.model;

import com.brivario.teamslib.R;

public enum LogoutReason {
    TYPE_LOGIN_EXPIRED(R.string.qf_txt_logout_rce_token_expired),//rce token 过期
    TYPE_GETWAY_LOGIN_EXPIRED(R.string.qf_txt_logout_getway_token_expired),//getway token 过期
    TYPE_ACCOUNT_DISABLE(R.string.qf_txt_logout_account_valid),//该账号失效
    KICKED_OFFLINE_BY_OTHER_CLIENT(R.string.qf_txt_logout_on_other_device),//其他手机登录
    KICKED_OFFLINE_BY_SERVER(R.string.qf_txt_logout_kick_off_by_server),//服务器踢出
    ACTIVE_LOGOUT(R.string.qf_txt_logout_active),//主动登出

    /**
     * Deleted and disabled accounts share one resource, and DB_VALID reuses ACTIVE_LOGOUT's. To
     * tell these reasons apart, compare the enum constants rather than getValue.
     */
    TYPE_ACCOUNT_NO_EXIST(R.string.qf_rce_account_exception), // 已删除
    TYPE_ACCOUNT_STOP_USING(R.string.qf_rce_account_exception), // 禁用
    TYPE_IM_RCE_CHECKOUT_NO_PASS(R.string.qf_rce_access_exception_retry), // 授权码校验不通过
    TYPE_TOKEN_AUTHENTICATION_FAILURE(R.string.qf_rce_login_failure), // 登录失效
    DB_VALID(R.string.qf_txt_logout_active),
    ;

    private final int mValue;

    LogoutReason(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
