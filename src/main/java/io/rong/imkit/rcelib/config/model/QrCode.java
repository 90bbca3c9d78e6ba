/*
 * Holds QR code settings: a login flag and a list of share addresses. getShareUrl reduces that
 * list to one string through UrlHelper.getConfigUrl on each call, with no caching.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

import io.rong.imkit.rcelib.UrlHelper;

import java.util.List;

public class QrCode {

    @SerializedName("login_enable")
    private boolean loginEnable;

    @SerializedName("share_urls")
    private List<String> shareUrls;

    public boolean isLoginEnable() {
        return loginEnable;
    }

    public void setLoginEnable(boolean loginEnable) {
        this.loginEnable = loginEnable;
    }

    public String getShareUrl() {
        return UrlHelper.getConfigUrl(shareUrls);
    }

    public void setShareUrls(List<String> shareUrls) {
        this.shareUrls = shareUrls;
    }
}
