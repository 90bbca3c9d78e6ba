// Stand-in for the 360 device id SDK's com.qihoo360.ld.sdk.oaid.OAIDInfoCallback (not served).
package com.qihoo360.ld.sdk.oaid;

public interface OAIDInfoCallback {

    void onOAIDGetComplete(boolean isSupported, String oaid);

    void onOAIDGetError(boolean isSupported, int errorCode, Exception e);
}
