package cn.rongcloud.rce.kit.ui.login.model

/**
 * 设备信息 - 登录接口用
 * @param app_version String?
 * @param app_version_code String?
 * @param app_language String
 * @param os_version String?
 * @param device_name String?
 * @param device_model String?
 * @param network String?
 * @param timezone String?
 * @param operator String? = ""
 * @param imei String? = null
 * @param package_name String?
 */
data class LoginDeviceInfo(
    val app_version: String?,
    val app_version_code: String?,
    val app_language: String,
    val os_version: String?,
    val device_name: String?,
    val device_model: String?,
    val network: String?,
    val timezone: String?,
    val operator: String? = "",
    val imei: String? = null,
    val package_name: String?
)
