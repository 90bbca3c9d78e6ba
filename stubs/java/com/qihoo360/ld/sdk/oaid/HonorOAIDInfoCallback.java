// Stand-in for the 360 device id SDK's com.qihoo360.ld.sdk.oaid.HonorOAIDInfoCallback (not served): the OAID from
// the Honor system service and from the Honor SDK.
package com.qihoo360.ld.sdk.oaid;

public interface HonorOAIDInfoCallback {

    void onOAIDGetComplete(boolean isSupported, String oaid, boolean isHonorSdkSupported, String honorSdkOaid);

    void onOAIDGetError(boolean isSupported, int errorCode, Exception e);
}
