package cn.rongcloud.rce.kit.ui.login.model

/**
 * 保密 token 获取使用的请求体参数
 * data class for secure login request
 * @param username String?
 * @param password String? = null
 * @param agent LoginAgent
 * @param status String?
 * @param device_info LoginDeviceInfo
 */
data class LoginRequestBody(
    val username: String?,
    val password: String? = null,
    val agent: LoginAgent,
    val status: String?,
    val device_info: LoginDeviceInfo
)
