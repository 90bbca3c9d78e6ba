/*
 * Records, per app id, which message object name a web page wants to receive, by passing the pair
 * to TeamsCacheUtil's shared instance. init stores the web view's control listener, and activity
 * results are not handled.
 */
package com.brivario.microapplication.sdk.plugin.subscribe;

import android.content.Intent;

import cn.rongcloud.common.cache.TeamsCacheUtil;

import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.web.OnWebViewControlListener;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

import java.util.HashMap;

/**
 * 缓存h5页面接受的消息id集合
 */
public class SubscribePlugin implements ISubscribePlugin{

    private OnWebViewControlListener listener;
    private IPluginCallback mPluginCallback;

    public SubscribePlugin() {
    }

    @Override
    public SubscribePlugin init(JSBridgeWebView webView) {
        this.listener = webView.getWebControlListener();
        return this;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void receiveMessage(String appId, String objectName,IPluginCallback pluginCallback) {
        new HashMap<>().put(appId, objectName);
        // The pair is stored by the shared cache rather than by this plugin instance. How a
        // repeated appId is treated is decided by cacheReceiveMessageObjectName.
        TeamsCacheUtil.getInstance().cacheReceiveMessageObjectName(appId,objectName);
    }
}
