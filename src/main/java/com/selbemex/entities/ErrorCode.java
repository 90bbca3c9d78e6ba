package com.selbemex.entities;

/**
 * Errors the SDK reports through SELBEMEXListener.onError and CallBack.failure. getCode goes into
 * logs and reports, getDescription is the text shown to the user.
 */
public enum ErrorCode {
    apiServerConnectFailed(1001, "无法连接服务器，请检查网络"),
    joinConferenceFailed(1002, "加入会议失败"),
    interfaceRequestFailed(1003, "请求失败"),
    networkRequestTimeout(1004, "网络请求超时"),
    webSocketError(1005, "会议连接异常"),
    noCameraFound(1006, "未找到摄像头"),
    unauthorized(1007, "SDK未授权，体验时间已结束"),
    siperror(1008, "SIP呼叫错误");

    private final int code;
    private final String description;

    ErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
