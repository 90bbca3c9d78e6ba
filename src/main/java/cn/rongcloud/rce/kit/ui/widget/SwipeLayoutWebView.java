/*
 * Extends the WebView base class it builds on with three additions: setup done in one call to
 * init, a touch tweak that stops the page from sitting exactly at scroll position 0 when a press
 * starts, and a one-argument loadUrl that always sends an Accept-Language header. The viewGroup
 * field is only stored and returned here.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.BuildConfig;
import cn.rongcloud.utils.BuildTypeUtils;
import cn.rongcloud.web.WebViewHeaderDealUtil;

import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;
import java.util.Map;

public class SwipeLayoutWebView extends WebView {

    private ViewGroup viewGroup;

    public SwipeLayoutWebView(Context context) {
        super(context);
    }

    public SwipeLayoutWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewGroup getViewGroup() {
        return viewGroup;
    }

    public void setViewGroup(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
    }

    /**
     * The constructors apply none of these settings; they take effect only once init is called.
     * File and content access stay off, while JavaScript, DOM storage, databases, zoom without
     * on-screen controls, and multiple windows are on.
     */
    public void init() {
        setWebContentsDebuggingEnabled(false);
        setVerticalScrollbarOverlay(true);
        getSettings().setAllowContentAccess(false);
        getSettings().setAllowFileAccess(false);
        getSettings()
            .setAllowFileAccessFromFileURLs(
                false); // 禁止 file:// 页面中的脚本访问其他 file:// 内容
        getSettings().setAllowUniversalAccessFromFileURLs(
            false); // 禁止 file:// 页面访问任意来源的资源
        getSettings().setAllowFileAccess(false);
        getSettings()
            .setAllowFileAccessFromFileURLs(
                false); // 同上
        getSettings().setAllowUniversalAccessFromFileURLs(
            false); // 同上
        getSettings().setJavaScriptEnabled(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setBuiltInZoomControls(true);
        // Appends the build type, a fixed literal segment, the version code and the language tag
        // to the default agent. If the default agent is empty, the agent is left unchanged.
        String userAgent = getSettings().getUserAgentString();
        if (!TextUtils.isEmpty(userAgent)) {
            String buildType = BuildTypeUtils.getBuildTypeTeams();
            userAgent += buildType;
            userAgent += "5.0.7/";
            userAgent += BuildConfig.VersionCode;
            userAgent += " Language/";
            userAgent += WebViewHeaderDealUtil.getLanguageTag();
            getSettings().setUserAgentString(userAgent);
            SLog.d("Teams-Log", "TAG", "User Agent:" + getSettings().getUserAgentString());
        }
        getSettings().setDisplayZoomControls(false); // 隐藏缩放按钮
        getSettings().setMixedContentMode(
            android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); // 兼容混合内容（HTTPS 页面加载 HTTP 图片、媒体等资源）
        getSettings().setSupportZoom(true); // 支持缩放
        getSettings().setDatabaseEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setMixedContentMode(
            android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); // 兼容混合内容（HTTPS 页面加载 HTTP 图片、媒体等资源）
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On each touch-down at the top, the page is scrolled to 1 px, so getScrollY() is above 0
        // when the gesture begins; the event is then handled as usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getScrollY() <= 0) {
                scrollTo(0, 1);
            }
        }
        return super.onTouchEvent(event);

    }

    /**
     * Routes the one-argument overload through the two-argument one with only the Accept-Language
     * header. Calling the two-argument overload directly sends just the caller's headers.
     */
    @Override
    public void loadUrl(String url) {
        super.loadUrl(url, getHeaderMap());
    }

    /**
     * Builds a fresh map on each call, holding the same language tag that init appends to the user
     * agent.
     */
    private Map<String, String> getHeaderMap() {
        Map<String, String> header = new HashMap<>();
        header.put("Accept-Language", WebViewHeaderDealUtil.getLanguageTag());
        return header;
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
    }
}
