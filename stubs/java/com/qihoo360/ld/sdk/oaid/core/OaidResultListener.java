// Stand-in for the 360 device id SDK's com.qihoo360.ld.sdk.oaid.core.OaidResultListener (not served).
package com.qihoo360.ld.sdk.oaid.core;

public interface OaidResultListener {

    void onSuccess(String oaid);

    void onError(int errorCode, Exception e);
}
