package io.rong.imkit.rcelib.utils;

/**
 * The device facts a mini app asks for (DeviceInfoUtils.getDeviceInfo); its fields are sent to the
 * mini app as JSON under their own names. Sizes are in pixels.
 */
public class DeviceInfo {
    String brand;
    String model;
    /**
     * "Android" and the version, e.g. "Android 14".
     */
    String system;
    String platform;
    /**
     * The app version name.
     */
    String version;
    String language;
    float pixelRatio;
    int screenWidth;
    int screenHeight;
    int statusBarHeight;
}
