/*
 * Hosts a stack of JS-bridge web views and routes IM traffic into their scripts. onAttach stores
 * the host activity as the navigation listener when it implements OnWebViewControlListener.
 * onCreate registers a message router with IMTask, and onDestroy removes it. The router forwards
 * received messages through subscribeMethod and turns some notice types into JS calls through
 * callJs. subscribeMethod is shared state: newWebView binds it to each new view, and
 * closeLastWebView rebinds it to the new top of the stack. Navigation calls such as backToPre,
 * quitBrowser and reloadCurrentPage act on that stack or finish the host activity.
 */
package com.brivario.microapplication.sdk.web;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.rongcloud.common.R;
import cn.rongcloud.common.cache.TeamsCacheUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.sentry.SentryReportUtil;
import cn.rongcloud.web.BaseWebView;

import com.google.gson.Gson;
import com.brivario.biometric.BiometricViewModel;
import com.brivario.microapplication.sdk.MicroApp;
import com.brivario.microapplication.sdk.openapi.calljs.BrowserActiveCallMethod;
import com.brivario.microapplication.sdk.openapi.calljs.SubscribeMethod;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.password.PasswordViewModel;
import com.brivario.teamslib.config.UniformAuth;
import com.brivario.vpn.VpnViewModel;

import io.rong.imkit.message.AppReadNoticeMessage;
import io.rong.imkit.message.AppUpdateNoticeMessage;
import io.rong.imkit.message.UpdateStatusMessage;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  WebView的fragment 基类
 */
public class BaseBridgeWebFragment extends BaseWebFragment {
    private static final String TAG = "BaseBridgeWebFragment";
    /**
     * Module name passed to SLog by the message router and by onActivityResult.
     */
    private static final String ClassName = "BaseBridgeWebFragment";
    /**
     * Stays null when the host context does not implement the interface, and is cleared in
     * onDestroy, so most callers check it for null first.
     */
    protected OnWebViewControlListener onWebViewControlListener;

    /**
     * Kept in a field so that onDestroy can unregister the same instance that onCreate registered.
     */
    private IMTask.ReceiveMessageWrapperRouter receiveMessageWrapperRouter;
    /**
     * Bridge that pushes IM messages to JS; it tracks the newest or top web view and is null after
     * the last view is closed.
     */
    private SubscribeMethod subscribeMethod;
    private boolean isStartFinger;

    protected boolean isJsWebView = false;
    /**
     * This class never assigns it, which is why onDestroy checks it for null before cleanup.
     */
    protected VpnViewModel vpnViewModel;
    protected PasswordViewModel passwordViewModel;
    protected BiometricViewModel biometricViewModel;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "BaseBridgeWebFragment onAttach: ");
        // Only hosts that implement the interface get navigation callbacks; any other context
        // leaves the listener null.
        if( context instanceof OnWebViewControlListener){
            Log.d(TAG, "BaseBridgeWebFragment onAttach: ");
            onWebViewControlListener =(OnWebViewControlListener) context;
        }else{
            onWebViewControlListener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate lets messages arrive before the view exists; they are dropped
        // until a web view has set subscribeMethod.
        addReceiveMessage();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void startConnectTrustVpn() {
        super.startConnectTrustVpn();
        // The host is told after the base class has started the VPN connection.
        if (onWebViewControlListener != null) {
            onWebViewControlListener.onStartConnectVpn();
        }
    }

    private void addReceiveMessage() {
        // The cached value has the form appId_types. For "abc_X,Y", appId is "abc" and the filter
        // is "X,Y". For "abc_", the split with -1 keeps the empty tail, so the filter is empty.
        // For "a_b_c", only "b" is used.
        String receiveMessageObjectName = TeamsCacheUtil.getInstance().getReceiveMessageObjectName();
        String appId="";
        String finalAppId;
        String finalMessageTypes;
        if (!TextUtils.isEmpty(receiveMessageObjectName)) {
            if (receiveMessageObjectName.contains("_")) {
                String[] strings = receiveMessageObjectName.split("_", -1);
                appId = strings[0];
                finalMessageTypes = strings[1];
            }else {
                // Without an underscore, appId stays "" and the filter is empty, so every message
                // is forwarded.
                finalMessageTypes = "";
            }
        } else {
            finalMessageTypes = "";
        }
        // Final copies are required so that the anonymous router can capture them.
        finalAppId = appId;
        receiveMessageWrapperRouter = new IMTask.ReceiveMessageWrapperRouter() {
            @Override
            public boolean onReceived(Message message, int i, boolean b, boolean b1) {
                try {
                    String objectName = message.getObjectName();
                    if (!TextUtils.isEmpty(finalMessageTypes)) {
                        // This is a substring test on the filter string, so an objectName is
                        // forwarded whenever it occurs anywhere in it. A null objectName throws
                        // here, and the outer catch handles it.
                        if (finalMessageTypes.contains(objectName)) {
                            if (subscribeMethod != null) {
                                // The whole Message, content included, is serialized with Gson
                                // before it reaches JS.
                                subscribeMethod.receiveMessage(finalAppId,
                                        objectName, new Gson().toJson(message), null);
                            }
                        }
                    } else {
                        if (subscribeMethod != null) {
                            subscribeMethod.receiveMessage(finalAppId,
                                    objectName, new Gson().toJson(message), null);
                        }
                    }
                    // The three content checks are exclusive: a refresh command, a read notice or
                    // an update notice.
                    MessageContent messageContent1 = message.getContent();

                    if(messageContent1 instanceof UpdateStatusMessage){
                        UpdateStatusMessage updateStatusMessage = (UpdateStatusMessage)messageContent1;
                        if (updateStatusMessage.getCommandType() == UpdateStatusMessage.CommandType.APP_TASK_REFRESH) {
                            String msg = updateStatusMessage.getContent();

                            if(!TextUtils.isEmpty(msg)){
                                try {
                                    JSONObject jsonObject = new JSONObject(msg);
                                    // The payload's "url" field serves as the app id for callJs,
                                    // and "method" is the JS function name.
                                    String appid = jsonObject.optString("url");
                                    String notifyKey = jsonObject.optString("notifyKey");
                                    String method = jsonObject.optString("method");
                                    callJs(appid, notifyKey, method, jsonObject);
                                } catch (JSONException e) {
                                    // The rethrown exception is caught by the outer catch, so a
                                    // malformed payload is logged and reported rather than
                                    // crashing the router.
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }else{
                        MessageContent messageContent = message.getContent();
                        if(messageContent instanceof AppReadNoticeMessage){
                            AppReadNoticeMessage readNoticeMessage = (AppReadNoticeMessage) messageContent;
                            // Only notices whose app sign is "t5t" produce a refresh.
                            if(TextUtils.equals(readNoticeMessage.getAppSign(),"t5t")){
                                Log.d(TAG, "T5t onReceived onReceived: appReadNoticeMessage t5t");
                                try {
                                    // The fixed payload tells the page to refresh with refreshType
                                    // "read". The appId is empty, so callJs depends on the
                                    // "t5t.home" key lookup.
                                    JSONObject appSendMessage = new JSONObject( "{\"data\":{\"type\":\"refreshData\",\"refreshType\":\"read\"}}");
                                    callJs("","t5t.home","browser.base.notifyChange",appSendMessage);
                                } catch (JSONException e) {

                                }
                            }
                        }else{
                            MessageContent messageContent2 = message.getContent();
                            if(messageContent2 instanceof AppUpdateNoticeMessage){
                                AppUpdateNoticeMessage updateNoticeMessage = (AppUpdateNoticeMessage) messageContent2;
                                if(TextUtils.equals(updateNoticeMessage.getAppSign(),"t5t")){
                                    Log.d(TAG, "T5t onReceived onReceived: appUpdateNoticeMessage t5t");
                                    try {
                                        // Same as the read notice, except that refreshType is
                                        // "add".
                                        JSONObject appSendMessage = new JSONObject( "{\"data\":{\"type\":\"refreshData\",\"refreshType\":\"add\"}}");
                                        callJs("","t5t.home","browser.base.notifyChange",appSendMessage);
                                    } catch (JSONException e) {

                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while handling a message is logged and reported, never
                    // propagated to IMTask.
                    SLog.e("Teams-Log", ClassName, e.getMessage());
                    SentryReportUtil.getInstance().reportException(e);
                }
                // Every path returns false, including the error path.
                return false;
            }
        };
        IMTask.getInstance().addReceiveMessageWrapperRouter(receiveMessageWrapperRouter);
    }

    /**
     * Picks the target view by notifyKey first and falls back to appId. For example, key
     * "t5t.home" with no registered view falls back to getWebView("").
     */
    private void callJs(String appId,String notifyKey, String funcName, Object param) {
        JSBridgeWebView jsBridgeWebView = null;
        if(!TextUtils.isEmpty(notifyKey)){
            jsBridgeWebView = MicroApp.getWebViewByKey(notifyKey);
            if(jsBridgeWebView==null){
                jsBridgeWebView = MicroApp.getWebView(appId);
            }
        }else{
            jsBridgeWebView = MicroApp.getWebView(appId);
        }

        // When no view matches, the call is silently dropped.
        if (jsBridgeWebView != null) {
            BrowserActiveCallMethod callMethod = new BrowserActiveCallMethod(jsBridgeWebView);
            callMethod.callJsMethod(funcName, param, null);
        }
    }
    /**
     * Called by the host through the listener and used by backToPre to pop the top web view.
     */
    public void closeWindow() {
        closeLastWebView();
    }

    @Override
    protected void closeLastWebView() {
        super.closeLastWebView();
        JSBridgeWebView topWebView = getTopJsBridgeWebView();
        // Rebinding after the pop keeps IM messages flowing to the page that is now visible; with
        // an empty stack they stop.
        subscribeMethod = topWebView != null ? new SubscribeMethod(topWebView) : null;
    }

    public void quitBrowser() {
        // The guard skips the finish when the fragment is detached; the exit animation is applied
        // after finish.
        if (getActivity() != null) {
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.dialog_bottom_in, R.anim.dialog_bottom_out);
        }
    }

    public void openWindow() {
    }

    public void reloadCurrentPage() {
        // Reloads the view the base class returns from getPopWebView, not the root page.
        BaseWebView webView = getPopWebView();
        if (webView != null) {
            webView.reload();
        }
    }
    public void reload() {
        //重新刷新根页面
        reloadWebView();
    }

    /**
     * 1.如果栈长度为0 直接关闭
     * 2.如果webView有多个列表，则回退
     */
    public void backToPre() {
        // The page history is used first. Only when it is exhausted is the view closed, and the
        // activity finishes once the stack is empty.
        BaseWebView webView = getPopWebView();
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                closeWindow();
                if (isEmpty()) {
                    if (getActivity() != null) {
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.dialog_bottom_in, R.anim.dialog_bottom_out);
                    }
                }
            }
            // The callback receives the view even when it was just closed.
            backToPreCallback(webView);
        } else {
            // With no view to go back in, the host activity is finished right away.
            if (getActivity() != null) {
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.dialog_bottom_in, R.anim.dialog_bottom_out);
            }
        }
    }

    /** 回退后的回调，供子类处理 */
    protected void backToPreCallback(BaseWebView webView) {

    }

    protected void addNewWebView() {
        // newWebView also rebinds subscribeMethod, so incoming messages switch to this view before
        // it is shown.
        JSBridgeWebView webView = newWebView();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Weight 1 with MATCH_PARENT makes the view fill the container.
        params.weight = 1;
        webView.setLayoutParams(params);
        if (webView instanceof JSBridgeWebView){
            ((JSBridgeWebView) webView).initWithListener(onWebViewControlListener);
        }
        webviewContainer.addView(webView);
        Log.d(TAG, "侧滑22addNewWebView: ");
        // Once pushed, the view becomes the top that getTopJsBridgeWebView and onActivityResult
        // use. Pushing happens before addClient and loadDataPre run.
        webViewStack.push(webView);
        addClient((JSBridgeWebView) webView);

        loadDataPre(webView);
    }

    /**
     * 初始化webview
     */
    protected JSBridgeWebView newWebView() {
        // getActivity() is used as the context, so this must run while the fragment is attached.
        JSBridgeWebView newWebView = new JSBridgeWebView(getActivity());
        subscribeMethod = new SubscribeMethod(newWebView);
        return newWebView;
    }

    @Override
    protected void needVpnTelnetSuccess(String ip) {
        // 连通成功后加载页面
        showWebView(0, webUrl);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // With no web view open, activity results are ignored after the base handling.
        if(webViewStack==null||webViewStack.empty()){
            return;
        }

        JSBridgeWebView webView = (JSBridgeWebView) webViewStack.peek();
        // Only the top web view receives activity results.
        webView.dispatchActivityResult(requestCode,resultCode,data);
        SLog.d("Teams-Log", ClassName, "dispatchActivityResult ID : " + webView.getTag());
    }

    @Override
    protected boolean isOpenTrustVpn() {
        // Whether the trusted VPN is opened depends solely on this permission code.
        return UniformAuth.getInstance().hasPermission("g:nss");//微应用的组权限
    }

    public JSBridgeWebView getTopJsBridgeWebView() {
        // Returns null for an empty stack or when the top view is not a JSBridgeWebView.
        if (webViewStack != null && !webViewStack.isEmpty()) {
            BaseWebView webView = webViewStack.peek();
            if (webView instanceof JSBridgeWebView)
                return (JSBridgeWebView) webView;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(vpnViewModel!=null){
            // The page name passed to cleanupPage is a fixed string, not the subclass name.
            vpnViewModel.cleanupPage("BaseBridgeWebFragment");
        }
        if (receiveMessageWrapperRouter != null) {
            // Unregistering stops the router, whose anonymous class holds this fragment, from
            // receiving messages after destruction.
            IMTask.getInstance().removeReceiveMessageWrapperRouter(receiveMessageWrapperRouter);
        }
        // 解除引用，帮助 GC
        if (onWebViewControlListener != null) {
            onWebViewControlListener = null;
        }
    }

}
