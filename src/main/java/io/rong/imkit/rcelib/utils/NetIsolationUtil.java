/*
 * Decides whether a URL is isolated from a configured media server by comparing its scheme and
 * authority with those of a server URL from FeatureConfigManager. isIMIsolation compares against
 * the RongIM info's media server, and isRceIsolation against the media server info's download
 * URLs. Both log each step and return true only when file isolation is enabled and the two origins
 * differ.
 */
package io.rong.imkit.rcelib.utils;

import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.rcelib.FeatureConfigManager;

import java.util.Objects;

public class NetIsolationUtil {

    private static final String TAG = "NetIsolationUtil";

    public static boolean isIMIsolation(String url){

        // A null or empty url is never isolated, and the configuration is not read in that case.
        if(TextUtils.isEmpty(url)){
            return false;
        }

        Uri uri = Uri.parse(url);
        // The authority includes any user info and port, so the same host with and without an
        // explicit ":443" counts as different.
        String urlAuthority = uri.getAuthority();
        String urlScheme = uri.getScheme();
        SLog.d("Teams-HttpRequest", TAG, "IM isolation start------------------------");
        SLog.d("Teams-HttpRequest", TAG, "urlScheme: " + urlScheme +" urlAuthority: " + urlAuthority);

        Uri mediaServerUri = Uri.parse(FeatureConfigManager.getInstance().getRongIMInfo().getMediaServer());
        String mediaServerAuthority = mediaServerUri.getAuthority();
        String mediaServerScheme = mediaServerUri.getScheme();
        SLog.d("Teams-HttpRequest", TAG, "mediaServerScheme: " + mediaServerScheme +" mediaServerAuthority: " + mediaServerAuthority);


        //域名隔离的判断依据：协议和域名
        boolean isSameBaseUrl = Objects.equals(urlScheme, mediaServerScheme) && Objects.equals(urlAuthority, mediaServerAuthority);
        SLog.d("Teams-HttpRequest", TAG, "isSameBaseUrl: " + isSameBaseUrl);
        SLog.d("Teams-HttpRequest", TAG, "IM isolation end------------------------");
        // The isolation flag is checked last, so the comparison is logged even when isolation is
        // disabled.
        return FeatureConfigManager.getInstance().getFileIsolationEnable() && !isSameBaseUrl;
    }

    public static boolean isRceIsolation(String url) {
        if(TextUtils.isEmpty(url)){
            return false;
        }

        Uri uri = Uri.parse(url);
        String urlAuthority = uri.getAuthority();
        String urlScheme = uri.getScheme();
        SLog.d("Teams-HttpRequest", TAG, "RCE isolation start------------------------");
        SLog.d("Teams-HttpRequest", TAG, "urlScheme: " + urlScheme +" urlAuthority: " + urlAuthority);

        // The download-URL value is parsed as a single URI, and only its scheme and authority are
        // used.
        Uri mediaServerUri = Uri.parse(FeatureConfigManager.getInstance().getMediaServerInfo().getDownloadUrls());
        String mediaServerAuthority = mediaServerUri.getAuthority();
        String mediaServerScheme = mediaServerUri.getScheme();
        SLog.d("Teams-HttpRequest", TAG, "mediaServerScheme: " + mediaServerScheme +" mediaServerAuthority: " + mediaServerAuthority);


        //域名隔离的判断依据：协议和域名
        boolean isSameBaseUrl = Objects.equals(urlScheme, mediaServerScheme) && Objects.equals(urlAuthority, mediaServerAuthority);
        SLog.d("Teams-HttpRequest", TAG, "isSameBaseUrl: " + isSameBaseUrl);

        SLog.d("Teams-HttpRequest", TAG, "RCE isolation end------------------------");

        // Same rule as isIMIsolation: isolated only when the flag is on and the scheme or
        // authority differs.
        return FeatureConfigManager.getInstance().getFileIsolationEnable() && !isSameBaseUrl;
    }
}
