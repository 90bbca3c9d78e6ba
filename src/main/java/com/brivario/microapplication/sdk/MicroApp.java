/*
 * Static entry point the host app calls. init stores a Config and sets initFinish; the getters
 * then read tokens, versions and the debug flag from it, falling back to an empty string or false
 * while it is null. Two lazily created maps link url keys to JSBridgeWebView instances and back,
 * and a stack tracks open BaseBridgeWebActivity pages. Popping the last page calls clear, which
 * drops both maps. Bridge calls are forwarded to the web view's manager and skipped when it has
 * none.
 */
package com.brivario.microapplication.sdk;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import cn.rongcloud.common.util.log.SLog;

import com.brivario.microapplication.sdk.openapi.ApiInterface;
import com.brivario.microapplication.sdk.util.Utils;
import com.brivario.microapplication.sdk.web.BaseBridgeWebActivity;
import com.brivario.microapplication.sdk.web.OnWebViewControlListener;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.OnReturnValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Description：sdk提供出去的api,供宿主使用
 */
public class MicroApp {

    /**
     * Set only by init and null before it, which is why every getter checks it first.
     */
    private static Config mConfig;
    /**
     * Created lazily in addWebView and reset to null by clear; one web view can sit here under two
     * keys, a notifyKey query value and its url without parameters.
     */
    private static Map<String, JSBridgeWebView> webViewMap;
    /**
     * WebView到url的逆向映射
     */
    private static Map<JSBridgeWebView, String> reverseMap;
    /**
     * 不需要鉴权的域名数组
     */
    private static List<String> noRequiredAuthDomain = new ArrayList<>();

    static {
        // Filled once when the class loads; getNoRequiredAuthDomain hands out this same list
        // instance once init has run.
        noRequiredAuthDomain.add("sit-im.chat.example");
        noRequiredAuthDomain.add("sit-portal.office.example");
        noRequiredAuthDomain.add("sit-approval.office.example");
        noRequiredAuthDomain.add("im.chat.example");
        noRequiredAuthDomain.add("approval.office.example");
        noRequiredAuthDomain.add("approval.office.example");
    }

    /**
     * 是否初始化完成
     */
    public static boolean initFinish = false;

    /**
     * Pushed by addActivity and popped by popActivity; when it becomes empty, both url maps are
     * cleared.
     */
    public static Stack<BaseBridgeWebActivity> activityStack = new Stack<>();

    public final static String TASK_APP_ID = "teams-discover";

    /**
     * SDK 初始化API
     *
     * @param application
     * @param config
     */
    public static void init(Context application, Config config) {
        // A later init call replaces the stored config, and every getter then reads the new one.
        initFinish = true;
        mConfig = config;
        if (config.isDebug) {
        }
    }

    /**
     * 清理sdk内缓存的数据
     */
    public static void clear() {
        // Sets the maps to null rather than just emptying them, so the lookups take their null-map
        // paths until addWebView creates them again.
        if (webViewMap != null) {
            webViewMap.clear();
            webViewMap = null;
        }
        if (reverseMap != null) {
            reverseMap.clear();
            reverseMap = null;
        }

    }

    /**
     * 构建微应用WebView ,宿主需要使用此api 初始化sdk提供的自定义的WebView,才能访问jsbridge的api
     */
    public static void buildWebView(OnWebViewControlListener onWebViewControlListener,
                                    JSBridgeWebView webView) {
        // Before init the web view never gets its listener and a short toast is all the user sees,
        // so its bridge API is not wired up.
        if (initFinish) {
            webView.initWithListener(onWebViewControlListener);
        } else {
            Toast.makeText(webView.getContext(), "SDK 未初始化完成", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * 获取不需要鉴权的域名数组
     *
     * @return 不需要鉴权的域名
     */
    public static List<String> getNoRequiredAuthDomain() {
        // Callers get no exempt domains until init has run.
        if (!initFinish) {
            return Collections.emptyList();
        }
        return noRequiredAuthDomain;
    }

    /**
     * 获取 skToken
     */
    public static String getSkToken() {
        if (mConfig != null) {
            return mConfig.skToken;
        }
        return "";
    }

    /**
     * 获取 imToken
     */
    public static String getImToken() {
        if (mConfig != null) {
            return mConfig.imToken;
        }
        return "";
    }

    /**
     * 获取开发者模式是否开启
     */
    public static boolean isDebug() {
        if (mConfig != null) {
            return mConfig.isDebug;
        }
        return false;
    }

    public static String getSdkVersion() {
        if (mConfig != null) {
            return mConfig.sdkVersion;
        }
        return "";
    }

    /**
     * Raw map with exactly two keys; values are empty strings only when there is no config, and
     * may be null if the Builder never set them.
     */
    public static Map getAppVersion() {
        Map map = new HashMap();
        map.put("versionCode", mConfig != null ? mConfig.appVersionCode : "");
        map.put("versionName", mConfig != null ? mConfig.appVersionName : "");
        return map;
    }

    public static void addOpenAPI(JSBridgeWebView webView, ApiInterface v) {
        // These forwarders do nothing when the manager is null, and in that case any OnReturnValue
        // passed in is never called.
        if (webView.getManager() != null) {
            webView.getManager().addOpenAPI(v);
        }
    }

    public static void hasJavascriptMethod(JSBridgeWebView webView, String methodName,
                                           OnReturnValue<Boolean> v) {
        if (webView.getManager() != null) {
            webView.getManager().hasJavascriptMethod(webView, methodName, v);
        }
    }

    /**
     * Only this overload is synchronized, on the MicroApp class, so it does not serialize against
     * the other two callHandler overloads.
     */
    public synchronized static <T> void callHandler(JSBridgeWebView webView, String handlerName,
                                                    Object[] arg, OnReturnValue<T> v) {
        if (webView.getManager() != null) {
            webView.getManager().callHandler(webView, handlerName, arg, v);
        }
    }

    public static void callHandler(JSBridgeWebView webView, String handlerName, Object[] arg) {
        if (webView.getManager() != null) {
            webView.getManager().callHandler(webView, handlerName, arg);
        }
    }

    public static <T> void callHandler(JSBridgeWebView webView, String handlerName,
                                       OnReturnValue<T> v) {
        if (webView.getManager() != null) {
            webView.getManager().callHandler(webView, handlerName, v);
        }
    }

    public static void addActivity(BaseBridgeWebActivity activity) {
        activityStack.push(activity);
    }


    public static void peekActivity() {
        if (!activityStack.empty()) {
            activityStack.peek();
        }
    }

    public static void popActivity() {
        // Popping an empty stack is a no-op; removing the last page triggers clear.
        if (!activityStack.empty()) {
            activityStack.pop();
            if (activityStack.size() == 0) {
                //全部关闭,清理sdk数据
                clear();
            }
        }
    }

    /**
     * 记录url与WebView的对应关系
     *
     * @param url     url
     * @param webView webview
     */
    public static void addWebView(String url, JSBridgeWebView webView) {
        // An empty or null url records nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        try {
            if (webViewMap == null) {
                webViewMap = new HashMap<>();
            }
            if (reverseMap == null) {
                reverseMap = new HashMap<>();
            }
            String key;
            if (uri.isHierarchical()) {
                String path = uri.getQueryParameter("notifyKey");
                if (!TextUtils.isEmpty(path)) {
                    webViewMap.put(path, webView);
                }
            } else {
                // An opaque uri such as mailto:x has no query to read, so only the stripped-url
                // key is stored.
                SLog.d("Teams-Log", "MicroApp", "当前url不是一个scheme-specific part starts with a '/的链接即" + url, true);
            }
            key = Utils.getNoParamUrl(uri);
            webViewMap.put(key, webView);
            // The reverse entry keeps only the stripped-url key, never the notifyKey, and a later
            // registration of the same view overwrites it.
            reverseMap.put(webView, key);
        } catch (
                UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }

    public static void removeAllUrlByWebView(JSBridgeWebView webView) {
        if (webViewMap == null) return;
        // Removing through the values iterator deletes entries from webViewMap itself. The match
        // is by identity, so both the notifyKey and url entries of the view go. reverseMap is left
        // untouched.
        Collection<JSBridgeWebView> values = webViewMap.values();
        Iterator<JSBridgeWebView> iterator = values.iterator();
        while (iterator.hasNext()) {
            JSBridgeWebView next = iterator.next();
            if (next == webView) {
                iterator.remove();
            }
        }
    }

    public static void removeWebViewByReverseMap(JSBridgeWebView jsBridgeWebView) {
        if (reverseMap == null || jsBridgeWebView == null) {
            return;
        }
        reverseMap.remove(jsBridgeWebView);
    }

    public static String getUrlByReverseMap(JSBridgeWebView jsBridgeWebView) {
        if (reverseMap == null || jsBridgeWebView == null) {
            return "";
        }
        // Returns "" when the map or view is null, but null when the view was never registered.
        return reverseMap.get(jsBridgeWebView);

    }

    public static JSBridgeWebView getWebView(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String path;
        try {
            // The key choice follows addWebView: notifyKey when present, else the stripped url. A
            // url carrying notifyKey=abc looks up only abc and does not fall back to its stripped
            // url.
            if (uri.isHierarchical()) {
                path = uri.getQueryParameter("notifyKey");
                if (TextUtils.isEmpty(path)) {
                    path = Utils.getNoParamUrl(uri);
                }
            } else {
                path = Utils.getNoParamUrl(uri);
            }
        } catch (Exception e) {
            return null;
        }
        if (webViewMap == null) {
            return null;
        }
        if (!TextUtils.isEmpty(path)) {
            return webViewMap.get(path);
        }
        return null;
    }

    public static JSBridgeWebView getWebViewByKey(String Key) {
        if (TextUtils.isEmpty(Key)) {
            return null;
        }
        if (webViewMap != null) {
            // This is a substring match, not an exact one, so Key abc finds a key like xabcy. With
            // several matches, HashMap order decides which view is returned.
            for (Map.Entry<String, JSBridgeWebView> entry : webViewMap.entrySet()) {
                if (entry.getKey().contains(Key)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }
}
