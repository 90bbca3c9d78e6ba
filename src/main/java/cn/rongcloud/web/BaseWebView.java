/*
 * Configures a Tencent SDK WebView subclass for in-app pages. Every constructor funnels into init,
 * so all instances share the same settings: file and content access are locked down, JavaScript,
 * DOM storage, zoom and multiple windows are enabled, and build, version and language details are
 * appended to the user agent. Single-argument loadUrl adds an Accept-Language header, while the
 * two-argument form passes headers through untouched. A long press on an image opens a bottom menu
 * to save it, preview it or copy its URL. Saving asks for storage permission through the hosting
 * Activity and writes on a worker thread; preview starts SingleImagePreviewByUrlActivity with the
 * URL as an extra.
 */
package cn.rongcloud.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.core.os.LocaleListCompat;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.R;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.FileUtil;
import cn.rongcloud.common.util.LanguageUtil;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.UnifiedPermissionManager;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.BuildTypeUtils;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;

import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BaseWebView extends WebView {

    /**
     * The tag is the runtime class's simple name, so subclasses log under their own name.
     */
    private String TAG = getClass().getSimpleName();

    public BaseWebView(Context context) {
        super(context);
        init();
    }

    public BaseWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public BaseWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    public BaseWebView(Context context, boolean isMsgPro) {
        super(context, isMsgPro);
        init();
    }

    /**
     * Each constructor calls this after super, so the settings apply before any page loads;
     * because it is public, calling it again reapplies everything and appends the user-agent
     * suffix a second time.
     */
    public void init() {
        setWebContentsDebuggingEnabled(false);
        setVerticalScrollbarOverlay(true);
        // File and content URL access is off, including cross-origin access from file URLs, while
        // JavaScript stays on for page scripts.
        getSettings().setAllowContentAccess(false);
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setGeolocationEnabled(true);
        // Media may autoplay without a tap.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        getSettings().setDisplayZoomControls(false);
        // Compatibility mode lets an HTTPS page load some HTTP subresources, such as images,
        // instead of blocking all of them.
        getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        getSettings().setSupportZoom(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The locale comes from the app-selected locale first, then the first adjusted system
        // locale, then zh-CN when that list is empty.
        Locale currentLocale = LanguageUtil.getInstance().getLocale();
        if (currentLocale == null) {
            LocaleListCompat locales = LocaleListCompat.getAdjustedDefault();
            currentLocale = locales.isEmpty() ? new Locale("zh", "CN") : locales.get(0);
        }
        // Any zh locale maps to zh-CN and any en locale to en-US, and other tags pass through, so
        // fr-FR stays fr-FR and zh-TW becomes zh-CN; an empty tag also leaves zh-CN.
        String languageTag = "zh-CN";
        if (currentLocale != null) {
            String localeTag = currentLocale.toLanguageTag();
            if (!TextUtils.isEmpty(localeTag) && !localeTag.startsWith("zh")) {
                languageTag = localeTag.startsWith("en") ? "en-US" : localeTag;
            }
        }
        String ua = getSettings().getUserAgentString();
        // The suffix is added only when the engine reports a user agent. For example, build type
        // T, version 1.2.0 and code 5 give "<ua>T1.2.0/5 Language/en-US", with no separator
        // between the original agent and the build type.
        if (!TextUtils.isEmpty(ua)) {
            String type = BuildTypeUtils.getBuildTypeTeams();
            ua += (type + ServerAddressManager.getInstance().getServerAddress().getVersionName() + "/" + ServerAddressManager.getInstance().getServerAddress().getVersionCode());
            getSettings().setUserAgentString(ua + " Language/" + languageTag);
            Log.d("TAG", "User Agent111:" + getSettings().getUserAgentString());
        }
        // Registers this view as its own long-click handler so that onLongClick below runs.
        setOnLongClickListener(this);
    }

    /**
     * Writes the cached gateway token into the page's localStorage under a fixed key; the token is
     * inserted as a single-quoted JavaScript string, and the script result is ignored.
     */
    private void _evaluateJavascript() {
        String token = String.format("localStorage.setItem('_TRACERT_SESSION__KEY', '%s');", CacheManager.getInstance().getGetWayToken());
        super.evaluateJavascript(token, null);
    }


    /**
     * Every plain load carries an Accept-Language header taken from WebViewHeaderDealUtil, in a
     * map built fresh on each call.
     */
    @Override
    public void loadUrl(String url) {
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Accept-Language", WebViewHeaderDealUtil.getLanguageTag());
        super.loadUrl(url, extraHeaders);
    }

    /**
     * Passes headers as given and adds no Accept-Language, so callers of this overload supply
     * their own.
     */
    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * Content extents in pixels come from the scroll ranges, not from the view's own size, so they
     * reflect the laid-out page.
     */
    public int getMeasureContentWidth() {
        return computeHorizontalScrollRange();
    }

    public int getMeasureContentHeight() {
        return computeVerticalScrollRange();
    }

    /**
     * Always returns false, so the press is never consumed and the engine's default long-press
     * handling still runs after the menu is shown.
     */
    @Override
    public boolean onLongClick(View v) {
        String url = getUrl();
        Log.d(TAG, "webView onLongClick: url:" + url);
        // 年终总结模块长按不显示
        if (!TextUtils.isEmpty(url) && url.contains(ServerAddressManager.getInstance().getServerAddress().getBaseServer().replace("/api", "").concat("/discover/yearEndReport"))) {
            return false;
        }
        HitTestResult result = getHitTestResult();
        if (null == result) {
            return false;
        }
        int type = result.getType();
        String extra = result.getExtra();
        Log.d(TAG, "webView onLongClick: extra:" + extra);
        // For image hits, extra holds the image URL, which becomes the menu's target; edit-text
        // hits are only logged.
        if (type == HitTestResult.IMAGE_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            SLog.d("Teams-Log", TAG, "IMAGE_TYPE====" + extra);
            showImageDialog(extra);
        } else if (type == HitTestResult.EDIT_TEXT_TYPE) {
            SLog.d("Teams-Log", TAG, "EDIT_TEXT_TYPE====" + extra);
        }
        return false;
    }

    /**
     * Cases 0, 1 and 2 follow the order in which the three buttons are added, so reordering the
     * add calls changes which action each button runs.
     */
    private void showImageDialog(final String pic) {
        List<BottomMenuDialogNew.ButtonInfo> infos = new ArrayList<>();
        infos.add(new BottomMenuDialogNew.ButtonInfo(0, getResources().getString(R.string.comm_save_image)));
        infos.add(new BottomMenuDialogNew.ButtonInfo(0, getResources().getString(R.string.comm_check_image)));
        infos.add(new BottomMenuDialogNew.ButtonInfo(0, getResources().getString(R.string.comm_copy_url)));
        BottomMenuDialogNew dialog = new BottomMenuDialogNew(getContext(), infos, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo buttonInfo, int id) {
                switch (id) {
                    case 0:
                        saveImageDataToAlbum(pic);
                        break;
                    case 1:
                        try {
                            Intent intent = new Intent(getContext(), SingleImagePreviewByUrlActivity.class);
                            // The view's context may not be an Activity, and starting an activity
                            // from a non-Activity context needs the new-task flag.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(CommonConstant.ConversationConst.URL, pic);
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                            SLog.e("Teams-Log", TAG, "图片预览失败");
                        }
                        break;
                    case 2:
                        SystemUtil.copyTextToClipboard(getContext(), pic);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void dismiss() {

            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setButtonGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * getContext() must be an Activity, because both the permission request and the denial dialog
     * cast it; once storage access is granted, the save itself runs on a worker thread.
     */
    protected void saveImageDataToAlbum(String pic) {
        UnifiedPermissionManager.requestStorage((Activity) getContext(), new UnifiedPermissionManager.PermissionCallback() {
            @Override
            public void onAllGranted() {
                ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtil.saveWebDataToAlbum(getContext(), pic);
                    }
                });
            }

            @Override
            public void onDenied(List<String> deniedPermissions) {
                PermissionDialogUtil.showStorageDialog((Activity) getContext(), null);
            }
        });
    }
}
