// Stand-in for the 360 device id SDK's com.qihoo360.ld.sdk.DeviceIdInfo (not served): the device's OAID, if it
// has one.
package com.qihoo360.ld.sdk;

public class DeviceIdInfo {

    private final boolean supported;
    private final String oaid;

    DeviceIdInfo(boolean supported, String oaid) {
        this.supported = supported;
        this.oaid = oaid;
    }

    public boolean isSupported() {
        return supported;
    }

    public String getOAID() {
        return oaid;
    }
}
