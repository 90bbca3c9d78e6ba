/*
 * Base class for objects that a web page calls into. It holds the hosting activity and lets
 * subclasses close it, optionally handing a string result back, while the navigation-bar action
 * setup and the VPN prompt are left to subclasses.
 */
package cn.rongcloud.web;

import android.app.Activity;
import android.content.Intent;

public abstract class BaseJsBridgeInterface {
    private final Activity activity;

    protected BaseJsBridgeInterface(Activity activity) {
        this.activity = activity;
    }

    /**
     * Hands the web result back to the calling activity and closes this page.
     */
    protected void closeWindow(String webResult) {
        Intent intent = new Intent();
        intent.putExtra("callBackName", webResult);
        // The caller must check for result code 3 and read the "callBackName" extra to receive
        // `webResult`.
        activity.setResult(3, intent);
        activity.finish();
    }

    protected void closeWindow() {
        activity.finish();
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    protected void openNewWindow(String url, String title) {

    }

    protected abstract void showNaviActionsConfig(String config);

    @Deprecated
    protected abstract void showNaviActions(String config);

    protected abstract void openVpnTips();
}
