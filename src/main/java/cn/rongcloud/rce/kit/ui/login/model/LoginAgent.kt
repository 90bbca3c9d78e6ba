package cn.rongcloud.rce.kit.ui.login.model

/**
 * agent - 登录接口用
 */
data class LoginAgent(val platform: String, val device_id: String?)
