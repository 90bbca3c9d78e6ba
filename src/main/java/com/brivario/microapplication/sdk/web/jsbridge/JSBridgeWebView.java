/*
 * Turns a WebView into the native end of a JavaScript bridge. initWithListener runs the base init
 * and registers the bridge objects and default API namespaces in this view's own JsBridge. It then
 * adds the open and business APIs and adjusts the user agent and storage settings. Each loadUrl of
 * a real page registers the view with MicroApp and starts a fresh pending-call queue in the
 * JsBridge, so native-to-page calls made before the page reports ready are held back. Activity
 * results fan out to every added plugin, and destroy drops the listener and the view's MicroApp
 * registrations.
 */
package com.brivario.microapplication.sdk.web.jsbridge;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.web.BaseWebView;

import com.brivario.microapplication.business.api.biz.TaskApi;
import com.brivario.microapplication.business.api.biz.VpnApi;
import com.brivario.microapplication.sdk.MicroApp;
import com.brivario.microapplication.sdk.openapi.auth.BaseApi;
import com.brivario.microapplication.sdk.openapi.biz.AiMinutesApi;
import com.brivario.microapplication.sdk.openapi.biz.OfficeApi;
import com.brivario.microapplication.sdk.openapi.biz.QiFuPayApi;
import com.brivario.microapplication.sdk.openapi.biz.ShareApi;
import com.brivario.microapplication.sdk.openapi.biz.UtilApi;
import com.brivario.microapplication.sdk.openapi.device.SystemApi;
import com.brivario.microapplication.sdk.openapi.im.ContactApi;
import com.brivario.microapplication.sdk.openapi.im.MessageApi;
import com.brivario.microapplication.sdk.openapi.im.SubscribeApi;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.web.OnWebViewControlListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础网页加载
 */


public class JSBridgeWebView extends BaseWebView {
    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    private String TAG = getClass().getSimpleName();

    private OnWebViewControlListener webViewControlListener;
    /**
     * Set only by initWithListener; addOpenAPI refuses to run while this is false.
     */
    private boolean isInit;

    /**
     * One bridge per view. It holds the namespace-to-API map, the pending-call queue and the reply
     * handlers for this page.
     */
    private JsBridge manager = new JsBridge();
    /**
     * Receives activity results in the order the plugins were added.
     */
    private List<IPlugin> pluginList = new ArrayList<>();

    public JSBridgeWebView(Context context) {
        super(context);
    }

    public JSBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JSBridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public JSBridgeWebView(Context context, boolean preloadEnabled) {
        super(context, preloadEnabled);
    }

    /**
     * Registers each API object in the manager under its own namespace. An object whose namespace
     * is already present replaces the earlier entry, so calling this again swaps in fresh
     * instances.
     */
    public void addOpenAPI() {

        // initWithListener sets isInit before calling this, so the guard only rejects calls made
        // before initialisation.
        if (!isInit) {
            SLog.e("Teams-Log", TAG,"请先调用init方法");
            return;
        }

        manager.addOpenAPI(new BaseApi(this));
        //SystemApi 包含获取各种权限功能
        manager.addOpenAPI(new SystemApi(this));
        //UtilApi toast等
        manager.addOpenAPI(new UtilApi(this));

        //分享
        manager.addOpenAPI(new ShareApi(this));
        //获取联系人
        manager.addOpenAPI(new ContactApi(this));
        //消息订阅
        manager.addOpenAPI(new SubscribeApi(this));

        manager.addOpenAPI(new QiFuPayApi(this));
        manager.addOpenAPI(new AiMinutesApi(this));
        manager.addOpenAPI(new MessageApi(this));
        manager.addOpenAPI(new OfficeApi(this));

        // Business APIs are registered through MicroApp keyed by this view rather than directly in
        // the manager.
        addBusinessAPI();
    }

    public void addPlugin(IPlugin plugin) {
        pluginList.add(plugin);
    }

    /**
     * Order matters: isInit must be true before addOpenAPI, or its guard returns early. The
     * default bridge objects are registered first, so an open API with the same namespace
     * overrides a default.
     */
    public void initWithListener(OnWebViewControlListener webViewControlListener) {
        super.init();
        isInit = true;
        this.webViewControlListener = webViewControlListener;
        if (pluginList == null) {
            pluginList = new ArrayList<>();
        }
        // Exposes the _dsb and _dsbridge bridge objects to page JavaScript and fills the namespace
        // map with the built-in APIs.
        manager.addDefaultJavascriptObject(JSBridgeWebView.this);
        addOpenAPI();

        //设置WebView的代理
        String userAgentString = this.getSettings()
                .getUserAgentString();
        // Appends the bridge marker only when a user agent exists, e.g. "Mozilla/5.0 ..." becomes
        // "Mozilla/5.0 ... _dsbridge/1.0".
        if (!TextUtils.isEmpty(userAgentString)) {
            this.getSettings()
                    .setUserAgentString(userAgentString + " _dsbridge/1.0");
        }

        //添加缓存数据库
        getSettings().setAppCacheEnabled(true);
        // Uses normal HTTP caching and turns on DOM storage and the database API for pages.
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
    }

    @Override
    public void loadUrl(String url) {
        // Empty and "javascript:" URLs are dropped without loading; scripts go through
        // JsBridge.evaluateJavascript instead.
        if (TextUtils.isEmpty(url) || url.startsWith("javascript:")) {
            return;
        }
        Log.d(TAG, "openlink loadUrl: " + url);
        // Registering the view and resetting the queue before the load means later callHandler
        // calls wait until the page sends dsinit.
        MicroApp.addWebView(url, this);
        manager.newCallList();
        super.loadUrl(url);
    }


    //添加web 调用api
    public void addBusinessAPI() {
        MicroApp.addOpenAPI(this, new TaskApi(this));
        MicroApp.addOpenAPI(this, new VpnApi(this));
    }

    public OnWebViewControlListener getWebControlListener() {
        return webViewControlListener;
    }

    public JsBridge getManager() {
        return manager;
    }

    /**
     * Every plugin sees every result, so each plugin must filter by requestCode itself.
     */
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        for (IPlugin plugin : pluginList) {
            plugin.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void destroy() {
        // After the base destroy, the listener is cleared and MicroApp drops the URL entries and
        // reverse-map entry it holds for this view.
        super.destroy();
        webViewControlListener = null;
        //清除此WebView 使用在MicroApp里面的web携带的相关api内容
        MicroApp.removeAllUrlByWebView(this);
        MicroApp.removeWebViewByReverseMap(this);
    }
}
