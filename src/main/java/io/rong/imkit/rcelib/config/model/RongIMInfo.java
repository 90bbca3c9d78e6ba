/*
 * Holds IM connection settings: the app key plus lists of navigation, statistics and media server
 * addresses. Each list is reduced to one string by UrlHelper.getConfigUrl on every getter call.
 */
package io.rong.imkit.rcelib.config.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import io.rong.imkit.rcelib.UrlHelper;

import java.util.List;

public class RongIMInfo {

    @SerializedName("navi_urls")
    private List<String> naviList;

    @SerializedName("stats_urls")
    private List<String> statsList;

    @SerializedName("media_urls")
    private List<String> mediaList;

    @SerializedName("app_key")
    private String appKey;

    /**
     * A null or empty key is replaced by a fixed default and written back into the field. Later
     * calls return that default until setAppKey changes it.
     */
    public String getAppKey() {
        if (TextUtils.isEmpty(appKey)) {
            appKey = "YOUR_RONG_APP_KEY";
        }
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getStatsServer() {
        return UrlHelper.getConfigUrl(statsList);
    }

    public String getNaviServer() {
        return UrlHelper.getConfigUrl(naviList);
    }

    public String getMediaServer() {
        return UrlHelper.getConfigUrl(mediaList);
    }
}
