package cn.rongcloud.rce.kit;

/**
 * 华为推送的状态：HMS Core 版本过低、需要升级后才能收到推送时（第三方推送注册返回 907135003）置位。
 */
public class SealNotificationReceiver {

    public static boolean needUpdate;
}
