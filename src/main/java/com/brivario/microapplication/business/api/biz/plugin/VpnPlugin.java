/*
 * Keeps the web view passed to init and returns itself from init so the bridge can bind it. It
 * handles no activity results.
 */
package com.brivario.microapplication.business.api.biz.plugin;

import android.content.Intent;

import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

public class VpnPlugin implements IVpnPlugin{

    private JSBridgeWebView mWebView;
    @Override
    public IPlugin init(JSBridgeWebView webView) {
        this.mWebView = webView;
        return this;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
