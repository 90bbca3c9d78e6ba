/*
 * Base contract for native plugins. init binds a plugin to its JSBridgeWebView and returns the
 * plugin so calls can be chained, and handleActivityResult receives activity results.
 */
package com.brivario.microapplication.sdk.plugin;

import android.content.Intent;

import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

public interface IPlugin {

    String TAG = initTag();

    static String initTag() {
        return "IPlugin";
    }

    IPlugin init(JSBridgeWebView view);

    void handleActivityResult(int requestCode, int resultCode, Intent data);
}
