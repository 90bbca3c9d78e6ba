/*
 * Delivers IM subscription events from native code to the page of one JSBridgeWebView: received
 * messages, network state, page lifecycle, logout and app permissions. The constructor passes the
 * view to init and also keeps it in mWebView. Every method checks mWebView before doing anything,
 * and a null view only logs. Each method turns its inputs into a map, mostly through
 * Params.requestParams, adds any fixed fields, and hands the map with a method name and the
 * caller's callback to callJS.
 */
package com.brivario.microapplication.sdk.openapi.calljs;

import cn.rongcloud.common.cache.TeamsCacheUtil;
import cn.rongcloud.common.util.log.SLog;

import com.brivario.microapplication.sdk.openapi.CallJsMethodImp;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.Params;

import java.util.HashMap;
import java.util.Map;

public class SubscribeMethod extends CallJsMethodImp {
    private JSBridgeWebView mWebView;
    private static final String METHOD_SUBCRIBE_RECEIVE_MESSAGE = "im.subscribe.receiveMessage";//通知消息
    private static final String METHOD_SUBCRIBE_NETWORK_STATE = "im.subscribe.networkState";//通知网络状态
    private static final String METHOD_SUBCRIBE_PAGE_LIFECYCLER = "im.subscribe.pageLifecycler";//通知页面生命状态
    private static final String METHOD_SUBCRIBE_APP_LOGOUT = "im.subscribe.appLogout";//通知用户退出登录

    /**
     * Used only by appPermission.
     */
    private static final String METHOD_SUBCRIBE_APP_PERMISSION = "im.subscribe.appPermission";
    /**
     * This namespace is the common prefix of every method-name constant in this class.
     */
    @Override
    public String getNamespace() {
        return "im.subscribe";
    }


    public SubscribeMethod(JSBridgeWebView webView) {
        super();
        this.init(webView);
        this.mWebView=webView;
    }


    /**
     *  接受IM消息
     * @param appId 必选
     * @param messageTypes 必选  消息类型（as，Message），多个值用逗号分隔
     *
     * @param params 请求参数
     * @param callback 回调
     */
    public void receiveMessage(String appId, String messageTypes, String params,
            ICallback callback) {
        if(mWebView==null){
            SLog.d("Teams-Log", TAG, "请先执行init()");
            return;
        }
        // appId and messageTypes are put after the params map is built, so they replace any
        // same-named entries it already holds. For example, params carrying appId X with argument
        // appId Y sends Y.
        Map<String, Object> paramsMap = Params.requestParams(params);
        paramsMap.put("appId", appId);
        paramsMap.put("messageTypes", messageTypes);
        callJS(mWebView,METHOD_SUBCRIBE_RECEIVE_MESSAGE,paramsMap,callback);
    }


    /**
     * 发布消息
     * @param appId 必选 app Id
     * @param messageTypes 必选 消息类型（as，Message），多个值用逗号分隔
     * @param params 请求参数
     * @param callback 回调
     */
    public void notify(String appId, String messageTypes, String params,ICallback callback){
        if(mWebView==null){
            SLog.d("Teams-Log", TAG, "请先执行init()");
            return;
        }
        // Builds the same map as receiveMessage and sends it under the same method name, so the
        // page receives both calls in the same form.
        Map<String, Object> paramsMap = Params.requestParams(params);
        paramsMap.put("appId", appId);
        paramsMap.put("messageTypes", messageTypes);
        callJS(mWebView,METHOD_SUBCRIBE_RECEIVE_MESSAGE,paramsMap,callback);
    }

    /**
     * 网络状态变化
     * @param params
     * @param callback
     */
    public void networkState(String params,ICallback callback){
        if(mWebView==null){
            SLog.d("Teams-Log", TAG, "请先执行init()");
            return;
        }
        Map<String, Object> paramsMap = Params.requestParams(params);
        // The page receives the parameter map parsed from params.
        callJS(mWebView,METHOD_SUBCRIBE_NETWORK_STATE,paramsMap,callback);
    }

    /**
     *页面生命状态        {"type":"onHide","moduleId":"moduleId","messageTypes":"a,b,c"}
     * @param params
     * @param callback
     */
    public void pageLifecycler(String params,ICallback callback){
        if(mWebView==null){
            SLog.d("Teams-Log", TAG, "请先执行init()");
            return;
        }
        Map<String, Object> paramsMap = Params.requestParams(params);
        // As with networkState, the page receives the map parsed from params.
        callJS(mWebView,METHOD_SUBCRIBE_PAGE_LIFECYCLER,paramsMap,callback);
    }


    /**
     * as触发退出登录
     * @param callback 回调
     */
    public void appLogout(ICallback callback){
        if(mWebView==null){
            SLog.d("Teams-Log", TAG, "请先执行init()");
            return;
        }

        // Logout carries no data, so an empty map is sent.
        Map<String, Object> paramsMap=new HashMap<>();//请求参数
        callJS(mWebView,METHOD_SUBCRIBE_APP_LOGOUT,paramsMap,callback);
    }

    /**
     * as应用触发权限
     * @param callback 回调
     */
    public void appPermission(ICallback callback){
        if(mWebView==null){
            SLog.d("Teams-Log", TAG, "请先执行init()");
            return;
        }

        // The payload comes from the app-permission menu in TeamsCacheUtil, read at the moment of
        // the call rather than taken from any argument. The page therefore sees whatever the cache
        // holds right then.
        Map<String, Object> paramsMap=Params.requestParams(TeamsCacheUtil.getInstance().getAppPermissionMenu());//请求参数
        callJS(mWebView,METHOD_SUBCRIBE_APP_PERMISSION,paramsMap,callback);
    }


    @Override
    public IPlugin bindPlugin() {
        return null;
    }
}
