package com.brivario.teamslib.vpn.yunshu;

/**
 * 登录流程回调
 * - onLogin   登录结果，标识出成功或失败
 * - onConnected 开启vpn时，连接成功
 * - onLogout  vpn退出登录
 * - onConnectFailed //连接失败
 */
public interface YunShuCallback {
    /**
     * One call reports both the login mode and the resulting token.
     */
    void onLogin(boolean webLogin, String token);
    void onConnected();
    void onLogout();
    void onConnectFailed();
}
