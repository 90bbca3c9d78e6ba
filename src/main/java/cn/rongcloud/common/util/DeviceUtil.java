/*
 * Static and instance helpers that read device facts; the ID and address lookups fall back to an
 * empty string rather than returning null.
 */
package cn.rongcloud.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 设备信息：厂商、Android ID、本机 IPv4 地址。
 */
public class DeviceUtil {

    private static class Holder {
        private static final DeviceUtil INSTANCE = new DeviceUtil();
    }

    private DeviceUtil() {
    }

    public static DeviceUtil getInstance() {
        return Holder.INSTANCE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @SuppressLint("HardwareIds")
    public String getAndroidID(Context context) {
        if (context == null) {
            return "";
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The system may report no ID; callers still get a string.
        return androidId == null ? "" : androidId;
    }

    /**
     * 第一个非回环的 IPv4 地址，取不到时返回空串。
     */
    public String getInetAddressWithString() {
        try {
            // Takes the first match in interface enumeration order, which may belong to any active
            // network; a null interface list makes Collections.list throw, and the catch turns
            // that into an empty string.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
