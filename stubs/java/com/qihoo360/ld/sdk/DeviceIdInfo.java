/*
 * Stand-in for the maker's private device-id SDK (not in the tree; it can't be had here): the advertising device
 * id (OAID) the device gives, if it supports one.
 */
package com.qihoo360.ld.sdk;

public class DeviceIdInfo {

    private final boolean supported;
    private final String oaid;

    public DeviceIdInfo(boolean supported, String oaid) {
        this.supported = supported;
        this.oaid = oaid == null ? "" : oaid;
    }

    public boolean isSupported() {
        return supported;
    }

    public String getOAID() {
        return oaid;
    }
}
