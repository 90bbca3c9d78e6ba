/*
 * Stand-in for the maker's private device-id SDK (not in the tree; it can't be had here): receives the device id.
 */
package com.qihoo360.ld.sdk;

public interface DeviceIdCallback {
    void onValue(DeviceIdInfo info);
}
