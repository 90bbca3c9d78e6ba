package com.quavetia.vpnclient.sdk.auth;

//连接状态封装回调
public interface ConnectStateCallback {
    //tcp短连接连接成功
    void onSuccess();

    //连接关闭
    void onClosed();

    //token认证响应
    void onTokenResp();

    //连接异常
    void onListenerException();

    //连接失败
    void onFailed();
}
