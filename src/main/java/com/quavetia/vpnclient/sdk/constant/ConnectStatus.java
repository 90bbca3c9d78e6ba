package com.quavetia.vpnclient.sdk.constant;

/**
 * Reordering these constants changes their ordinal() values and compareTo results.
 */
public enum ConnectStatus {

    //建立连接成功
    SUCCESS,
    //连接失败
    FAILURE,
    //连接超时
    TIMEOUT,
    //监听器异常
    LISTENER_EXCEPTION,
    //获取token
    TOKEN_RESP,
    //已关闭
    CLOSED
}
