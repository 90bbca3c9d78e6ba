/*
 * Receives a network check outcome: a failure status with message, or success.
 */
package com.quavetia.vpnclient.sdk.appsdk;

public interface STNetworkCheckCallBack {
    //执行网络错误
    void onFailure(int status,String errorMessage);
    //网络正常
    void onSuccess();
}
