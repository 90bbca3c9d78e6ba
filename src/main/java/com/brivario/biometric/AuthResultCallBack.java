package com.brivario.biometric;

/*
回调监听类
 */
public interface AuthResultCallBack {
    /**
     * 生物识别验证成功
     */
    void onAuthenticationSucceeded();

    /**
     * 生物识别验证失败
     *
     * @param authErrorCode 失败错误码
     */
    void onAuthenticationError(AuthErrorCode authErrorCode);

}
