// Stand-in for the 360 device id SDK's com.qihoo360.ld.sdk.DeviceIdCallback (not served).
package com.qihoo360.ld.sdk;

public interface DeviceIdCallback {
    void onValue(DeviceIdInfo info);
}
