/*
 * Runs device security baseline checks for the SDK: each public static method reads one platform
 * state (Wi-Fi capabilities, keyguard and password quality, HTTP proxy properties, developer and
 * ADB settings, root markers, CA store, KeyChain bound-key support) and reduces it to a boolean or
 * a small code. The Wi-Fi checks share getCurrentWifiEncryptionType, which matches the connected
 * SSID against the latest scan results. The methods keep no state between calls and log what they
 * find through Logger.
 */
package com.quavetia.vpnclient.sdk.util;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyChain;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

/**
 * 基线检测工具类
 */
public class BaselineCheckUtils {

    /**
     * RK检测 wifi 加密方式
     *
     * @param context
     * @return
     */
    public static String getCurrentWifiEncryptionType(Context context) {
        // The capabilities come from the cached scan list, so an access point missing from the
        // last scan yields null even while the device is connected to it.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // 获取扫描到的接入点列表
        List<ScanResult> list = wifiManager.getScanResults();
        // 获取连接的wifi名称
        String connectedWifiName = wifiInfo.getSSID().replace("\"", "");
        // Stays null when no SSID is known or no scan result carries the connected SSID; the
        // callers below treat null and empty alike as not connected.
        String encryptionType = null;
        if (!TextUtils.isEmpty(connectedWifiName)) {
            for (ScanResult scanResult : list) {
                // getSSID wraps the name in double quotes, which were stripped above so it can
                // equal the bare ScanResult.SSID; the first match wins, so when several access
                // points share a name only the first listed one's capabilities are used.
                if (scanResult.SSID.equals(connectedWifiName)) {
                    encryptionType = scanResult.capabilities;
                    break;
                }
            }
        } else {
            Logger.e("未连接wifi");
        }
        Logger.e("SSID  " + connectedWifiName);
        Logger.e("encryptionType  " + encryptionType);
        return encryptionType;
    }

    /**
     * RK检测 wifi 是否为 WPA WEP方式加密
     *
     * @param context
     * @return 可接受不为WEP方式  可接受 true 否则false
     */
    public static boolean isWifiSafe(Context context) {
        String encryptionType = getCurrentWifiEncryptionType(context);

        // Null from the lookup counts as unsafe. Since "WPA2" also contains "WPA", every WPA or
        // WEP network returns false, and true comes only when the capabilities string holds
        // neither token.
        if (TextUtils.isEmpty(encryptionType)) {
            Logger.e("未连接wifi");
            return false;
        } else if (encryptionType.contains("WPA") || encryptionType.contains("WEP")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * RK检测 wifi 否为 WEP方式加密
     *
     * @param context
     * @return 是 true 否则 false
     */
    public static boolean isWifiByWEP(Context context) {
        String encryptionType = getCurrentWifiEncryptionType(context);

        // True only for a capabilities string containing "WEP"; a missing match is reported as
        // false, the same as a non-WEP network.
        if (TextUtils.isEmpty(encryptionType)) {
            Logger.e("未连接wifi");
            return false;
        } else if (encryptionType.contains("WEP")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取锁屏密码类型
     *
     * @param context
     * @return 0未设置 1设置密码 2设置过图形密码
     */
    public static int getLockScreenPwd(Context context) {
        //检测是否开启了锁屏密码
        int type = 0;
        KeyguardManager km = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        // Without a secure keyguard the result is 0 and the password quality is never queried.
        if (km.isKeyguardSecure()) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // A null admin component is passed to the query; if the service is missing, type stays
            // 0, which is not the complex constant, so the method still returns 1.
            type = dpm != null ? dpm.getPasswordQuality(null) : 0;
            // Only the exact PASSWORD_QUALITY_COMPLEX value maps to 2; every other quality,
            // including unspecified, maps to 1 once the keyguard is secure.
            if (type == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
                Logger.e("有设置图案密码");
                return 2;
            } else {
                Logger.e("设置有密码，没有图案密码");
                return 1;
            }
        } else {
            Logger.e("没有设置任何类型的锁屏密码");
            return 0;
        }
    }

    /**
     * 判断网络代理
     *
     * @param context
     * @return
     */
    public static boolean isWifiProxy(Context context) {
        // Reads the JVM-wide proxy properties, so it reports whatever HTTP proxy the runtime
        // exposes rather than querying WifiManager.
        String proxyAddress = System.getProperty("http.proxyHost");
        String portStr = System.getProperty("http.proxyPort");
        // A missing port becomes -1; a non-numeric port string makes parseInt throw
        // NumberFormatException to the caller.
        int proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
        Logger.e("代理主机：" + proxyAddress + "代理端口：" + proxyPort);
        // Both values are needed: a host with port 8080 gives true, the same host with no port
        // gives false.
        return !TextUtils.isEmpty(proxyAddress) && proxyPort != -1;
    }

    /**
     * 调用隐藏api获取系统属性
     *
     * @param property
     * @param defaultValue
     * @return
     */
    private static String getSystemProperty(String property, String defaultValue) {
        // Starts at the default so that a failed reflective lookup (class or method absent, access
        // denied) falls back to it.
        String value = defaultValue;
        try {
            Class clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getMethod("get", String.class, String.class);
            // The static get is invoked reflectively with the empty string as its own fallback, so
            // an unset property yields "" rather than defaultValue.
            value = (String) (get.invoke(clz, property, ""));
        } catch (Exception e) {
        }
        String usb = getSystemProperty("persist.sys.usb.config", "");
        return value;
    }

    /**
     * 检测开发者模式是否开启
     *
     * @param context
     * @return 是否开启
     */
    public static boolean isOpenDevelopmentSetting(Context context) {
        // The Global key name is read through Settings.Secure with default 0, so an absent setting
        // counts as disabled and any non-zero value as enabled.
        int state = Settings.Secure.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        return state != 0;
    }

    /**
     * 检测USB调试是否开启
     *
     * @param context
     * @return
     */
    public static boolean isUSBDebugSetting(Context context) {
        // ADB功能是否开启,1:开启 0:关闭
        int state = Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        return state != 0;
    }

    /**
     * su binary locations plus several other file names treated as root markers; hasRootPrivilege
     * only tests whether any of these paths exists.
     */
    private static final String[] rootRelatedDirs = new String[]{
            "/su", "/su/bin/su",
            "/sbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su",
            "/system/xbin/su", "/system/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/system/bin/cufsdosck",
            "/system/xbin/cufsdosck", "/system/bin/cufsmgr",
            "/system/xbin/cufsmgr", "/system/bin/cufaevdd",
            "/system/xbin/cufaevdd", "/system/bin/conbb",
            "/system/xbin/conbb"};

    /**
     * 检查是否已经root
     *
     * @return
     */
    public static boolean hasRootPrivilege() {
        int fileExistCount = 0;
        for (String path : rootRelatedDirs) {
            File file = new File(path);
            if (file.exists()) {
                fileExistCount += 1;
                // Stops at the first existing path, so the count is only ever 0 or 1 and acts as a
                // flag.
                break;
            }
        }
        // A build tagged with test-keys counts as rooted even when none of the paths exist.
        boolean checkBuildTag = Build.TAGS != null && Build.TAGS.contains("test-keys");
        return checkBuildTag || fileExistCount > 0;
    }

    /**
     * 用户证书检测(检测用户证书，非部署系统证书)
     *
     * @return
     */
    public static boolean checkUserCertificate() {
        try {
            // The platform CA store is loaded without an input stream, so load receives null.
            KeyStore credentialStorage = KeyStore.getInstance("AndroidCAStore");
            credentialStorage.load(null);
            Enumeration<String> aliases = credentialStorage.aliases();
            X509Certificate c = null;
            while (aliases.hasMoreElements()) {
                c = (X509Certificate) credentialStorage.getCertificate(aliases.nextElement());
                // Returns true at the first certificate whose issuer DN equals its subject DN,
                // that is, a self-issued one.
                if (c.getIssuerDN().equals(c.getSubjectDN())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Any failure while loading or reading the store, including an entry that fails the
            // X509Certificate cast, ends in false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 证书存在检测
     *
     * @return
     */
    public static boolean hasTrustedCredentials(Context context) {
        // True only when KeyChain reports both RSA and EC keys as bound to the device; if either
        // algorithm is not, the result is false.
        boolean rsaBoundKey = KeyChain.isBoundKeyAlgorithm(KeyProperties.KEY_ALGORITHM_RSA);
        boolean ecBoundKey = KeyChain.isBoundKeyAlgorithm(KeyProperties.KEY_ALGORITHM_EC);
        return rsaBoundKey && ecBoundKey;
    }

}
