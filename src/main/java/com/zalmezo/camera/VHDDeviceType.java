package com.zalmezo.camera;

/**
 * Kind of a VHD USB video device: a camera, or an HDMI-to-USB capture box.
 */
public enum VHDDeviceType {
    UNKNOWN, CAMERA, HDMI2USB
}
