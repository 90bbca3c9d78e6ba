package io.rong.imkit.model.imenum;

/**
 * No explicit codes. Anything relying on ordinal() or name() depends on this order and spelling.
 */
public enum AppPermissionType {
    TeamsConfig, // 团队应用配置权限
    AppAuthority,//应用使用权限
    SearchAndContact,//搜索和通讯录
    AppCommonSetting,//应用常用设置
    AppPayAuthority//应用支付权限
}
