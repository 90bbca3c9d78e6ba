package cn.rongcloud.rce.kit.ui.login.utils;

import android.net.Uri;

import cn.rongcloud.common.manager.ServerAddressManager;

/**
 * Addresses of the user agreement and the privacy policy: pages on the base server's host, over
 * https ("/terms" and "/privacy"), read from the server address in use at the time of the call.
 */
public class PrivacyUtils {

    private PrivacyUtils() {
    }

    public static String getUserAgreementUrl() {
        return "https://" + baseServerHost() + "/terms";
    }

    public static String getPrivacyAgreementUrl() {
        return "https://" + baseServerHost() + "/privacy";
    }

    private static String baseServerHost() {
        return Uri.parse(ServerAddressManager.getInstance().getServerAddress().getBaseServer()).getHost();
    }
}
