package io.rong.imkit.model

/**
 *[公众号设置]
 *
 */
class PublicServiceSettings(
    // 菜单是否可用
    var menuEnabled: String,
    // 在公众号中消息输入框的是否可用
    var inputEnabled: String
)
