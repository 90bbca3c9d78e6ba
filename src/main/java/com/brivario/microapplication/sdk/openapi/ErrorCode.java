package com.brivario.microapplication.sdk.openapi;

/**
 * Bridge result codes, each pairing a number with a message: 0 is success, 1000x covers namespace,
 * method and call-form problems, 2000x execution and parameter failures, and 3000x JS API
 * authorization.
 */
public enum  ErrorCode {
    /**
     * 成功
     */
    SUCCESS(0, "成功"),

    JSAPI_CALL_NO_NAMESPACE(10001, "调用方法的命名空间不存在"),

    JSAPI_CALL_NO_METHOD(10002, "调用方法不存在"),

    JSAPI_REGISTER_NO_METHOD(10003, "订阅方法不存在"),

    JSAPI_REQUEST_PARAMS_ERROR(10004, "不支持同步调用"),

    JSAPI_RESPONSE_PARAMS_ERROR(10005, "返回参数错误"),

    JSAPI_METHOD_NO_SUPPORT_WINDOW(10006, "该方法不支持该窗口调用"),

    JSAPI_APP_CLIENT_INTERNAL_ERROR(10007, "客户端内部发生错误"),

    JSAPI_METHOD_PRIVATE(10008, "该方法为私有方法"),


    /**
     * "方法执行失败"
     */
    JSAPI_EXECUTE_FAIL(20001, "方法执行失败"),


    /**
     * 参数错误
     */
    JSAPI_PARAM_ERROR(20002, "参数错误"),

    /**
     * JSAPI鉴权失败
     */
    JSAPI_AUTH_FAIL(30001, "JSAPI鉴权失败"),
    /**
     * 无JSAPI访问权限
     */
    JSAPI_NO_AUTH(30002, "无JSAPI访问权限");

    ErrorCode(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Read directly by callers; CallJsMethodImp compares a page reply's code with SUCCESS's value
     * 0.
     */
    public int errorCode;
    public String errorMessage;
}
