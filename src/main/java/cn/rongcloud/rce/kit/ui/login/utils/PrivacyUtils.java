package cn.rongcloud.rce.kit.ui.login.utils;

import android.net.Uri;

import cn.rongcloud.common.manager.ServerAddressManager;

/**
 * 用户协议与隐私政策的页面地址：放在 IM 服务（BaseServer）所在站点的根路径下（/terms、/privacy），
 * 与网页菜单里不允许分享的两个协议地址一致。
 */
public final class PrivacyUtils {

    private PrivacyUtils() {
    }

    public static String getUserAgreementUrl() {
        return siteRoot() + "/terms";
    }

    public static String getPrivacyAgreementUrl() {
        return siteRoot() + "/privacy";
    }

    /**
     * The scheme, host and port of the base server, without its path.
     */
    private static String siteRoot() {
        Uri base = Uri.parse(ServerAddressManager.getInstance().getServerAddress().getBaseServer());
        return base.getScheme() + "://" + base.getEncodedAuthority();
    }
}
