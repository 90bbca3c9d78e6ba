/*
 * Exposes device functions to a JSBridge web view as an IDevicePlugin. init must run first: it
 * stores the web view's control listener and, when that listener exists, the host Activity, which
 * getActivity later returns. Of the request methods, requestUUID is the one that answers its
 * callback, using an identifier read from CacheManager.
 */
package com.brivario.microapplication.sdk.plugin.device;

import android.app.Activity;
import android.content.Intent;

import cn.rongcloud.common.manager.CacheManager;

import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.web.OnWebViewControlListener;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

public class DevicePlugin implements IDevicePlugin {

    private OnWebViewControlListener listener;
    private Activity mActivity;

    public DevicePlugin() {
    }

    @Override
    public IPlugin init(JSBridgeWebView webView) {
        // The listener can be null. In that case mActivity stays unset and getActivity returns
        // null.
        listener = webView.getWebControlListener();
        if (listener != null) {
            mActivity = listener.getHostActivity();
        }
        return this;
    }

    @Override
    public void requestMobileInfo(IPluginCallback callback) {

    }

    @Override
    public void requestWifiState(IPluginCallback callback) {

    }

    @Override
    public void requestNetInfo(IPluginCallback callback) {

    }

    @Override
    public void requestUUID(String uuid, IPluginCallback callback) {
        // The uuid argument is not read. The callback receives whatever CacheManager's singleton
        // returns from getOaid, which may be null if nothing was cached.
        callback.onSuccess(CacheManager.getInstance().getOaid());
    }

    @Override
    public void showCallMenu(IPluginCallback callback) {

    }

    @Override
    public void camera(IPluginCallback callback) {

    }

    @Override
    public void lbum(IPluginCallback callback) {

    }

    @Override
    public void startVibration(IPluginCallback callback) {

    }

    @Override
    public void openSystemSetting(IPluginCallback callback) {

    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Returns the host Activity captured by init, or null if init has not run or the web view had
     * no control listener.
     */
    public Activity getActivity() {
        return this.mActivity;
    }
}
