/*
 * Shows toasts on behalf of the web page, choosing the toast length from a string. It keeps the
 * web view's control listener from init, and ignores activity results.
 */
package com.brivario.microapplication.sdk.plugin.dialog;

import android.content.Intent;
import android.text.TextUtils;

import cn.rongcloud.common.util.ToastUtil;

import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.web.OnWebViewControlListener;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

public class DialogPlugin implements IDialogPlugin {

    private OnWebViewControlListener listener;

    public DialogPlugin() {
    }

    @Override
    public IPlugin init(JSBridgeWebView webView) {
        this.listener = webView.getWebControlListener();
        return this;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void toast(String msg, String duration,IPluginCallback pluginCallback) {
        // Only the exact strings "short" and "long" show a toast. Any other duration, including
        // null, shows nothing. The callback still gets onSuccess with a fresh Object either way,
        // so callers can't tell whether a toast appeared.
        if(TextUtils.equals(duration,"short")){
            ToastUtil.showToast(msg);
        }else if(TextUtils.equals(duration,"long")){
            ToastUtil.showToastLong(msg);
        }
        //通过给定的方式给出toast内容
        pluginCallback.onSuccess(new Object());
    }
}
