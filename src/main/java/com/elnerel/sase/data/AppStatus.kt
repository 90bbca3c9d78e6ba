/*
 * Describes one client heartbeat report that Gson serializes under the snake_case keys. Renaming a
 * Kotlin property keeps the JSON format, but editing a SerializedName value changes it.
 */
package com.elnerel.sase.data

import com.google.gson.annotations.SerializedName

/**
 * Most fields default to null, and Gson omits null fields unless serializeNulls is enabled. osType
 * defaults to android, and permissions is typed Any so it can carry any serializable value. IA
 * counters are Int while PA counters are Long. Only paConnected is a var, so it alone can change
 * after construction.
 */
data class AppStatus(
    @SerializedName("host_name")
    val hostName: String? = null,

    @SerializedName("heartbeat_type")
    val heartBeatType: String? = null,        // 心跳类型

    @SerializedName("app_version")
    val appVersion: String? = null,           // 应用版本

    @SerializedName("yunshu_sdk_version")
    val saseSdkVersion: String? = null,       // SASESDK版本

    @SerializedName("plugin_version")
    val pluginVersion: String? = null,        // 客户端插件版本

    @SerializedName("os_type")
    val osType: String = "android",           // 操作系统类型

    @SerializedName("mac_address")
    val macAddress: String? = null,           // MAC地址

    @SerializedName("private_ip")
    val privateIp: String? = null,            // 设备IP

    @SerializedName("os_version")
    val osVersion: String? = null,            // 系统版本

    @SerializedName("permissions")
    val permissions: Any? = arrayListOf<String>(),        // 设备权限列表

    @SerializedName("ia_traffic_rx")
    val iaTrafficRx: Int = 0,                 // IA入流量

    @SerializedName("ia_traffic_tx")
    val iaTrafficTx: Int = 0,                 // IA出流量

    @SerializedName("pa_traffic_rx")
    val paTrafficRx: Long = 0,                 // PA入流量

    @SerializedName("pa_traffic_tx")
    val paTrafficTx: Long = 0,                 // PA出流量

    @SerializedName("pa_avg_delay")
    val paAvgDelay: Int = 0,                  // PA平均时延

    @SerializedName("pa_connected")
    var paConnected: Int = 0,                 // PA连接数
)
