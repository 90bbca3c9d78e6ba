/*
 * Static helpers supplying the device fields that MgmChannel.setToken puts in its token. Model and
 * OS release come from android.os.Build, the browser fields return empty strings, and the MAC
 * address is a fixed dash.
 */
package com.quavetia.vpnclient.sdk.auth;

import android.os.Build;

import com.quavetia.vpnclient.sdk.util.DeviceUuidFactory;

public class DeviceInfo {

    public static String getClientVersion() {
        return DeviceUuidFactory.getAppVersion();
    }

    /**
     * 用户端设备名称
     */
    public static String getHostName() {
        String deviceType = Build.MODEL;
        // Strips every whitespace run, so "A B C" becomes "ABC". A null model yields an empty
        // string.
        return deviceType != null ? deviceType.trim().replaceAll("\\s*","") :"";
    }

    /**
     * 用户端浏览器版本号
     */
    public static String getBrowserVersion() {
        return "";
    }

    /**
     * 用户端浏览器用户代理
     */
    public static String getBrowserUserAgent() {
        return "";
    }

    /**
     * 用户端平台
     */
    public static String getPlatform() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     *移动端暂时还获取不到macAddress
     */
    public static String getMacAddress() {
        return "-";
    }
}
