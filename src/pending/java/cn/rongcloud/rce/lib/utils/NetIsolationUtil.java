/*
 * Decides whether a file URL must be treated as isolated. The answer is true when the file
 * isolation feature is on and the URL's scheme or authority differs from a configured media
 * server. The two methods differ only in the server they compare against: the IM media server or
 * the RCE download URL.
 */
package cn.rongcloud.rce.lib.utils;

import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;

import java.util.Objects;

public class NetIsolationUtil {

    private static final String TAG = NetIsolationUtil.class.getSimpleName();

    public static boolean isIMIsolation(String srcFileUrl){
        // A null or empty URL is never isolated, and the configuration is not read.
        if (TextUtils.isEmpty(srcFileUrl)) {
            return false;
        }

        Uri srcUri = Uri.parse(srcFileUrl);
        String urlAuthority = srcUri.getAuthority();
        String urlScheme = srcUri.getScheme();
        SLog.d(TAG, "IM isolation start------------------------");
        SLog.d(TAG, "urlScheme: " + urlScheme + " urlAuthority: " + urlAuthority);

        String rongIMFileUrl = FeatureConfigManager.getInstance().getRongIMInfo().getMediaServer();
        Uri rongIMUri = Uri.parse(rongIMFileUrl);
        String mediaServerAuthority = rongIMUri.getAuthority();
        String mediaServerScheme = rongIMUri.getScheme();
        SLog.d(TAG, "mediaServerScheme: " + mediaServerScheme + " mediaServerAuthority: " + mediaServerAuthority);

        // The authority includes any port and user info, so host:443 and the bare host count as
        // different. Objects.equals lets two nulls match, as happens with relative URLs.
        boolean isSameBaseUrl = Objects.equals(urlScheme, mediaServerScheme) && Objects.equals(urlAuthority, mediaServerAuthority);
        SLog.d(TAG, "isSameBaseUrl: " + isSameBaseUrl);
        SLog.d(TAG, "IM isolation end------------------------");
        // With isolation disabled the result is false whatever the host.
        return FeatureConfigManager.getInstance().getFileIsolationEnable() && !isSameBaseUrl;
    }

    public static boolean isRceIsolation(String srcFileUrl) {
        if (TextUtils.isEmpty(srcFileUrl)) {
            return false;
        }

        Uri srcUri = Uri.parse(srcFileUrl);
        String urlAuthority = srcUri.getAuthority();
        String urlScheme = srcUri.getScheme();
        SLog.d(TAG, "RCE isolation start------------------------");
        SLog.d(TAG, "urlScheme: " + urlScheme + " urlAuthority: " + urlAuthority);

        // The download URL string is parsed as one URI, and only its scheme and authority are
        // compared.
        String mediaServerStr = FeatureConfigManager.getInstance().getMediaServerInfo().getDownloadUrls();
        Uri mediaServerUri = Uri.parse(mediaServerStr);
        String mediaServerAuthority = mediaServerUri.getAuthority();
        String mediaServerScheme = mediaServerUri.getScheme();
        SLog.d(TAG, "mediaServerScheme: " + mediaServerScheme + " mediaServerAuthority: " + mediaServerAuthority);

        boolean isSameBaseUrl = Objects.equals(urlScheme, mediaServerScheme) && Objects.equals(urlAuthority, mediaServerAuthority);
        SLog.d(TAG, "isSameBaseUrl: " + isSameBaseUrl);
        SLog.d(TAG, "RCE isolation end------------------------");
        return FeatureConfigManager.getInstance().getFileIsolationEnable() && !isSameBaseUrl;
    }
}
