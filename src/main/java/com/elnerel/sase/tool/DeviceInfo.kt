/*
 * Collects device facts (model name, OS version, IPv4 address and netmask, hardware MAC, Wi-Fi
 * SSID, app version and location permission) from Build fields, reflection on system properties,
 * java.net interfaces and Android system services. Most lookups catch their own errors and fall
 * back to an empty string, null or false instead of throwing. collectionDeviceInfo ties the
 * network lookups together: it takes the MAC, the SSID and the first non-loopback IPv4 address
 * with its mask, wraps them with the caller's uuid and DNS list in a UserAttrRequest, and
 * serializes that through GSonConverter. The object keeps no state between calls, so every result
 * reflects the moment it was asked for.
 */
package com.elnerel.sase.tool

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.elnerel.sase.data.NetInterface
import com.elnerel.sase.data.UserAttrRequest
import com.elnerel.sase.data.Wifi
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Locale
import java.util.TimeZone
import kotlin.text.Charsets

/**
 * 用户设备信息收集器（Kotlin）
 * - 通过设备名、操作系统版本、IP、MAC 地址等信息收集
 * - 手机设备名 (例如：samsung S10)
 * - 手机操作系统版本 (例如：Android 10)
 * - 手机的IP地址
 */
object DeviceInfo {

    /**
     * Placeholder text that may come back instead of a real SSID; it is rejected in getWifiSsid
     * and checked again in collectionDeviceInfo.
     */
    private const val UNKNOWN_SSID = "<unknown ssid>"

    /**
     * 获取主机名称（手机设备名）
     */
    fun getHostName(): String {
        val model = Build.MODEL
        val brand = Build.BRAND
        // Avoids repeating the brand when the model already contains it: brand X with model "X 9"
        // gives "X 9", and with model "9" it also gives "X 9". The check is case-sensitive.
        return if (model.contains(brand)) {
            model
        } else {
            "$brand $model"
        }
    }

    /**
     * 获取操作系统版本号（区分鸿蒙和安卓系统，例如：Android 10 or HarmonyOS 3.0）
     */
    fun getOsVersion(): String {
        // Falls back to the Android release string whenever the brand probe fails or reports a
        // different brand.
        return if (isHarmonyOs()) {
            getHarmonyVersion()
        } else {
            "Android ${Build.VERSION.RELEASE}"
        }
    }

    /**
     * 获取鸿蒙系统版本号
     */
    private fun getHarmonyVersion(): String {
        // If the property is missing or unreadable, getProp returns the empty default, so the
        // result is the prefix followed by a trailing space.
        return "HarmonyOS ${getProp("hw_sc.build.platform.version", "")}"
    }

    /**
     * 利用反射调用 SystemProperties 读取系统属性，为空或失败时返回默认值
     */
    private fun getProp(property: String, defaultValue: String): String {
        // SystemProperties is reached by reflection and its static get(String) is invoked with the
        // class as receiver. An empty value or any Throwable, such as a missing class or method,
        // yields defaultValue.
        return try {
            val clz = Class.forName("android.os.SystemProperties")
            val method = clz.getDeclaredMethod("get", String::class.java)
            val value = method.invoke(clz, property) as String
            if (TextUtils.isEmpty(value)) defaultValue else value
        } catch (e: Throwable) {
            e.printStackTrace()
            defaultValue
        }
    }

    /**
     * 判断是否为鸿蒙系统，反射调用失败时返回 false
     */
    private fun isHarmonyOs(): Boolean {
        // Any failure, including the class not existing on the device, makes the probe answer
        // false. Only a brand string equal to "harmony", ignoring case, answers true.
        return try {
            val clz = Class.forName("com.huawei.system.BuildEx")
            val method = clz.getMethod("getOsBrand")
            val osBrand = method.invoke(clz).toString()
            "harmony".equals(osBrand, ignoreCase = true)
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * 获取本地IP地址
     */
    fun getLocalIpAddress(): String {
        // Walks the addresses of every interface in enumeration order and returns the text of the
        // first IPv4 address that is not loopback. The result therefore depends on interface
        // order, and "" means no address matched or enumeration threw.
        return try {
            NetworkInterface.getNetworkInterfaces()
                .toList()
                .asSequence()
                .flatMap { iface -> iface.inetAddresses.toList().asSequence() }
                .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
                ?.hostAddress
                ?: ""
        } catch (e: SocketException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * 将网络前缀长度转换为点分十进制子网掩码
     */
    private fun prefixLengthToSubnetMask(prefixLength: Int): String {
        // -1 has all 32 bits set, and shifting it left by (32 - prefixLength) clears the host
        // bits. For prefix 24 the shift is 8, which gives 0xFFFFFF00.
        val mask = -0x1 shl (32 - prefixLength)
        val octets = listOf(
            mask shr 24 and 0xff,
            mask shr 16 and 0xff,
            mask shr 8 and 0xff,
            mask and 0xff
        )
        return octets.joinToString(".")
    }

    /**
     * 获取本机IP及掩码
     */
    private fun getLocalIpAndMask(): Pair<String, String> {
        // Uses interfaceAddresses rather than inetAddresses because only InterfaceAddress carries
        // the prefix length. It returns on the first non-loopback IPv4 entry, so the IP and the
        // mask always describe the same address.
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces().toList()
            for (iface in interfaces) {
                val addresses = iface.interfaceAddresses
                for (interfaceAddress in addresses) {
                    val address = interfaceAddress.address
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        val ip = address.hostAddress ?: ""
                        val mask = interfaceAddress.networkPrefixLength
                        // 将网络前缀长度转换为子网掩码
                        val subnet = prefixLengthToSubnetMask(mask.toInt())
                        return Pair(ip, subnet)
                    }
                }
            }
            // Both strings are empty when no interface has a non-loopback IPv4 address, the same
            // result as on a SocketException.
            return Pair("", "")
        } catch (e: SocketException) {
            e.printStackTrace()
            return Pair("", "")
        }
    }

    /**
     * 获取本地 IPv4 InetAddress（非 loopback）
     */
    private fun getLocalInetAddress(): InetAddress? {
        // Uses the same selection rule as getLocalIpAddress but returns the InetAddress itself, so
        // that getMacAddressFromIp can look up the interface that owns it.
        return try {
            NetworkInterface.getNetworkInterfaces()
                .toList()
                .asSequence()
                .flatMap { iface -> iface.inetAddresses.toList().asSequence() }
                .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
        } catch (e: SocketException) {
            e.printStackTrace()
            null
        }
    }

    // ==================== MAC 地址 - 版本 1: 仅使用 WifiManager ====================
    @Suppress("DEPRECATION")
    private fun getMacDefault(wm: WifiManager): String? {
        try {
            val wifiInfo = wm.connectionInfo
            val address = wifiInfo?.macAddress
            // Empty or null becomes null. Otherwise the value is uppercased with Locale.ROOT, so
            // the result does not vary with the device language.
            return if (!address.isNullOrEmpty()) address.uppercase(Locale.ROOT) else null
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    // ==================== MAC 地址 - 版本 2: 从系统文件读取 ====================
    // 读取 /sys/class/net/wlan0/address 的第一行
    private fun getMacAddress(): String? {
        return try {
            // Spawns a cat of the wlan0 sysfs file and reads only its first line; useLines closes
            // the reader afterwards. A blank first line yields "", not null.
            val process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address")
            val reader = process.inputStream.bufferedReader(Charsets.UTF_8)
            reader.useLines { lines ->
                lines.firstOrNull()?.trim()?.uppercase(Locale.ROOT)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    // ==================== MAC 地址 - 版本 3: 根据 IP 地址获取 ====================
    /**
     * 根据IP地址获取MAC地址
     */
    private fun getMacAddressFromIp(): String? {
        try {
            // The chain stops with null at any missing step: no local IPv4 address, no interface
            // owning it, or no hardware address reported for that interface.
            val address = getLocalInetAddress() ?: return null
            val networkInterface = NetworkInterface.getByInetAddress(address) ?: return null
            val mac = networkInterface.hardwareAddress
            if (mac == null) return null
            // Each byte is formatted as two uppercase hex digits and the bytes are joined with
            // colons, so bytes 0x0A and 0x1B give "0A:1B".
            return mac.joinToString(":") {
                String.format("%02X", it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * 获取MAC地址
     */
    fun getMac(@Suppress("UNUSED_PARAMETER") context: Context): String {
        // 尝试通过IP地址获取
        val macFromIp = getMacAddressFromIp()
        // Returns the MAC found through the IP lookup when there is one; otherwise the caller gets
        // "".
        if (macFromIp != null) return macFromIp

        return ""
    }

    // ==================== 获取 SSID ====================
    /**
     * 获取 WiFi SSID（Wi‑Fi 名称）并返回；如果无法获取，返回空字符串 ""。
     * 同时确保过滤系统返回的未知占位符字符串。
     */
    private fun getWifiSsid(context: Context): String {
        val appContext = context.applicationContext
        try {
            // Android 8.1（API 27）：从 ConnectivityManager 的 activeNetworkInfo 的 extraInfo 获取
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                    // On API 27 the SSID is read from the extra info of the active network. The
                    // method returns only when a connected network has non-null extra info;
                    // otherwise it falls through to "".
                    val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    @Suppress("DEPRECATION")
                    val activeNetworkInfo = cm?.activeNetworkInfo
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                        @Suppress("DEPRECATION")
                        val extra = activeNetworkInfo.extraInfo
                        if (extra != null) {
                            // Removes every double quote, so a name wrapped in quote marks comes
                            // back bare.
                            return extra.replace("\"", "")
                        }
                    }
                }
            } else {
                // 其他版本：使用 WifiManager
                @Suppress("DEPRECATION")
                val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                // This path is used on every API level except 27. A null manager or a null
                // connection info leaves ssid null and skips to "".
                @Suppress("DEPRECATION")
                val ssid = wifiManager?.connectionInfo?.ssid
                // 系统在无法获取时可能返回 UNKNOWN_SSID 字符串，判断后过滤
                if (ssid != null && ssid != UNKNOWN_SSID) {
                    // The placeholder comparison runs before quotes are removed. For a real
                    // network name, the surrounding quotes are then stripped.
                    return ssid.replace("\"", "")
                }
            }
        } catch (e: Exception) {
            // Any exception is printed and swallowed, and the method falls through to "".
            e.printStackTrace()
        }

        // 没有获取到 SSID 或被拒绝（权限不足等），返回空字符串
        return ""
    }

    /**
     * 收集设备详细信息（JSON）
     *
     * 注意：使用给定 uuid 为 devSerialNumber
     */
    fun collectionDeviceInfo(context: Context, uuid: String, dnsServers: List<String>): String {
        // Each lookup falls back to empty values on failure, so missing data shows up as empty
        // fields in the JSON rather than as an error.
        val macAddress = getMac(context)
        val ssidRaw = getWifiSsid(context)
        val (ip, mask) = getLocalIpAndMask()
        // Short, non-daylight display name of the default time zone, for example a GMT offset such
        // as "GMT+08:00".
        val timezoneName = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)

        // Always exactly one entry with an empty gateway.
        val netInterfaces = listOf(
            NetInterface(
                gateway = "",
                ipv4Addr = ip,
                macAddr = macAddress,
                netmask = mask
            )
        )

        // isConnected is true only when a usable SSID was found. A blank or placeholder SSID
        // reports the single Wi-Fi entry as not connected, with ssid "".
        val validSsid = ssidRaw.isNotBlank() && ssidRaw != UNKNOWN_SSID
        val stringValue = if (ssidRaw.isNotBlank() && ssidRaw != UNKNOWN_SSID) ssidRaw else ""
        val wifis = listOf(
            Wifi(
                isConnected = validSsid,
                ssid = stringValue
            )
        )

        // osType is fixed, and devSerialNumber is the uuid the caller passed in, not a hardware
        // serial.
        val userAttrRequest = UserAttrRequest(
            osType = "android",
            devSerialNumber = uuid,
            dnsServers = dnsServers,
            netInterfaces = netInterfaces,
            timezone = timezoneName,
            wifi = wifis
        )

        // Serialized with the same shared Gson instance that GSonConverter uses for parsing.
        return GSonConverter.toJson(userAttrRequest)
    }

    /**
     * 获取Android 应用版本（去掉所有 V 字符）
     */
    fun getVersionNameWithoutV(context: Context): String {
        try {
            // Flag 0 asks for basic package info only. A missing package or any other exception
            // gives "".
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionName = packageInfo.versionName
            // Regex("V") removes every uppercase V anywhere in the string, so "V1.2.3" becomes
            // "1.2.3"; a lowercase v is kept.
            return if (versionName != null) versionName.replace(Regex("V"), "") else ""
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    /**
     * 检查是否已授予定位权限
     */
    fun hasLocationPermission(context: Context): Boolean {
        val fineLocationPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val coarseLocationPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Either fine or coarse location counts as granted.
        return fineLocationPermission || coarseLocationPermission
    }
}
