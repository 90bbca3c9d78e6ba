/*
 * Reads facts about the device, the installed app and the active network from Build,
 * PackageManager, ConnectivityManager, TimeZone and the display metrics. Each getter stands alone
 * and reads fresh values on each call. getDeviceInfo combines several of them with the screen
 * metrics and the status bar height into one DeviceInfo for mini apps. Package lookups go through
 * getPackageInfo, which turns a failed lookup into null, so the version getters fall back to "" or
 * 0.
 */
package io.rong.imkit.rcelib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the device and the app that are reported with a login and to mini apps.
 */
public class DeviceInfoUtils {

    public static String getVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? "" : packageInfo.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    /**
     * The Android version, e.g. "14".
     */
    public static String getBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPhoneBrand() {
        return Build.BRAND;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * The kind of the active network: "wifi", "2g", "3g", "4g", "5g", "mobile", or "none".
     */
    public static String getCurrentNetType(Context context) {
        // A missing system service, no active network, and a network that is not connected all end
        // in "none".
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // Any connected network that is neither Wi-Fi nor cellular is also reported as "mobile".
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        }
        // For a cellular network the radio subtype picks the generation. Subtypes not listed here,
        // such as an unknown one, fall back to "mobile".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "mobile";
        }
    }

    /**
     * The device's time zone id, e.g. "Asia/Shanghai".
     */
    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static DeviceInfo getDeviceInfo(Activity activity) {
        DeviceInfo deviceInfo = new DeviceInfo();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        deviceInfo.brand = getPhoneBrand();
        deviceInfo.model = getPhoneModel();
        deviceInfo.system = "Android " + getBuildVersion();
        deviceInfo.platform = "android";
        deviceInfo.version = getVersionName(activity);
        // A BCP 47 tag such as "zh-CN" or "en-US".
        deviceInfo.language = Locale.getDefault().toLanguageTag();
        // Density is the scale from dp to pixels, e.g. 3.0 on a 480 dpi screen.
        deviceInfo.pixelRatio = metrics.density;
        // Width and height come from the activity's resources, so they follow its current
        // orientation.
        deviceInfo.screenWidth = metrics.widthPixels;
        deviceInfo.screenHeight = metrics.heightPixels;
        Resources resources = activity.getResources();
        // The system's own dimension resource is looked up by name. An id of 0 means it was not
        // found, and the height is then 0.
        int statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android");
        deviceInfo.statusBarHeight = statusBarId > 0 ? resources.getDimensionPixelSize(statusBarId) : 0;
        return deviceInfo;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks only for the plain package record. A NameNotFoundException is caught
            // and becomes null for the callers.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
