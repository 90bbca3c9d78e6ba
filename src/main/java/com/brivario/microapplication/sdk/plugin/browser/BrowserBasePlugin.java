/*
 * Implements the browser-side JS API for a JSBridgeWebView. Most public methods first check the
 * host activity, then post a Runnable to the UI thread that changes the window, the action bar or
 * navigation, and answer through the IPluginCallback. init must run first, because it stores the
 * web view and takes both the control listener and the host activity from it; those three fields
 * are the state every other method shares. Most UI work is delegated to the
 * OnWebViewControlListener, and when that listener is absent the call still reports success.
 * webIpc differs: it finds another web view by its context key and forwards a JS call to it on the
 * calling thread.
 */
package com.brivario.microapplication.sdk.plugin.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.TextView;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.microapplication.sdk.MicroApp;
import com.brivario.microapplication.sdk.MicroAppEvent;
import com.brivario.microapplication.sdk.openapi.CallJsMethodImp;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.openapi.calljs.BrowserActiveCallMethod;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.web.OnWebViewControlListener;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

import io.rong.imkit.utils.RouteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class BrowserBasePlugin implements IBrowserBasePlugin{

    /**
     * Supplied by the web view in init; every UI method below calls it only when it is non-null.
     */
    private OnWebViewControlListener listener ;
    private int REQ_OPEN_LINK = 11111 ;
    private JSBridgeWebView mWebView;
    /**
     * Taken from the listener in init, so it stays null when the web view has no listener; its
     * window, orientation and UI thread are what every UI method works on.
     */
    private Activity mActivity ;
    /**
     * Fallback text color for text buttons, used when the action's color is empty or
     * Color.parseColor rejects it.
     */
    private final String defaultActionBarTextColor= "#4273F6";

    public BrowserBasePlugin(){}

    @Override
    public IPlugin init(JSBridgeWebView webView) {
        // Must be called before any other method; it returns this plugin itself.
        this.mWebView = webView ;
        listener = mWebView.getWebControlListener() ;
        if(null!=listener){
            mActivity = listener.getHostActivity() ;
        }
        return this ;
    }

    /**
     *     vertical ：竖屏
     *     landscape ：横屏
     * @param orientation
     * @param iPluginCallback
     */
    @Override
    public void setScreenOrientation(String orientation,IPluginCallback iPluginCallback) {
        // The activity is checked before anything is posted, so an unusable activity fails at once
        // on the calling thread.
        if(!SystemUtil.checkContextValid(mActivity)){
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        // runOnUiThread runs the Runnable immediately when already on the UI thread and queues it
        // otherwise; the callback is answered inside it, so results arrive on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // TextUtils.equals tolerates null, so only "vertical" and "landscape" match; null
                // or any other string falls to the failure branch.
                if(TextUtils.equals(orientation,SCREEN_ORIENTATION_VERTICAL)){
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    iPluginCallback.onSuccess(new Object());
                }else if(TextUtils.equals(orientation,SCREEN_ORIENTATION_LANDSCAPE)){
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    iPluginCallback.onSuccess(new Object());
                }else{
                    iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                }
            }
        });
    }

    @Override
    public void setScreenFull(boolean full,IPluginCallback iPluginCallback) {
        if(!SystemUtil.checkContextValid(mActivity)){
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both flags are added or cleared together, so leaving full screen also
                        // removes the no-limits layout.
                        if(full){
                            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                        }else{
                            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                        }
                        iPluginCallback.onSuccess(new Object());
                    }
        });
    }

    /**
     * 控制导航栏显示和隐藏
     * @param param
     * @param callback
     */
    @Override
    public void toggleNativeNav(Object param,IPluginCallback callback){
        if(!SystemUtil.checkContextValid(mActivity)){
            SLog.d("Teams-Log",TAG,"toggleNativeNav: mActivity不可用",true);
            callback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        // Anything other than a JSONObject, including null, fails without touching the UI.
        if(!(param instanceof JSONObject)){
            callback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        JSONObject jsonObj = (JSONObject) param ;
        // optString gives an empty string for a missing key, so absent fields reach the listener
        // as empty strings rather than null, and both values are passed on as text.
        String isShow =  jsonObj.optString("isShow") ;
        String animate = jsonObj.optString("animate") ;
        Log.d(TAG,"toggleNativeNav: isShow:"+isShow +" animate:"+animate);
        // Success is reported even when there is no listener to toggle the bar.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null!=listener){
                    listener.toggleNativeNav(isShow,animate);
                }
                callback.onSuccess(new Object());
            }
        });
    }

    /**
     *设置工作台Actionbar上按钮
     * @param webNaviAction
     * @param IPluginCallback
     */
    @Override
    public void setActionBarButton(WebNaviAction webNaviAction, IPluginCallback IPluginCallback){
        if(!SystemUtil.checkContextValid(mActivity)){
            IPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<WebNaviAction.ActionConfig> rightActions = webNaviAction.getRightAction();
                List<View> actionViews = new ArrayList<View>() ;
                // With a null or empty list the existing buttons stay in place and the callback is
                // never called.
                if (rightActions != null && rightActions.size() > 0) {
                    // Reverses the list returned by getRightAction in place, so buttons are added
                    // last-first: for actions A, B, C the listener receives C, then B, then A.
                    Collections.reverse(rightActions);
                    if(null!=listener){
                        // Old right buttons are removed only when new ones are about to be added.
                        listener.removeRightActionButtonViews();
                    }
                    // The 24dp icon size is converted to pixels once and used for every icon
                    // button.
                    int width = ScreenUtil.dip2px(mActivity,24f) ;
                    for (WebNaviAction.ActionConfig action : rightActions) {
                        int actionType = action.getActionType() ;
                        // Type 1 builds a circular icon on white and type 2 a 14sp text button;
                        // any other type is skipped and gets no view.
                        if (actionType == 1) {
                            IconBackgroundView actionIconView = new IconBackgroundView(mActivity);
                            actionIconView
                                    .setBgColor(Color.WHITE)
                                    .setIconSize(width,width)
                                    .setCircle(true)
                                    .commit();
                            actionIconView.setIconUrl(action.getActionIconUrl());
                            // The action id stored as the tag is the value the click handler later
                            // returns.
                            actionIconView.setTag(action.getActionId()) ;
                            if(null!=listener){
                                listener.addRightActionButton(actionType,actionIconView);
                            }
                            actionViews.add(actionIconView) ;
                        } else if (actionType == 2) {
                            String actionBGColor = action.getActionTextColor() ;
                            TextView textView = new TextView(mActivity);
                            textView.setText(action.getActionText());
                            textView.setTextSize(14f);
                            int textColor ;
                            try {
                                // An empty color uses the default; an unparsable one such as "#12"
                                // throws IllegalArgumentException, and the catch also falls back
                                // to the default.
                                textColor = Color.parseColor(TextUtils.isEmpty(actionBGColor)?defaultActionBarTextColor:actionBGColor);
                            } catch (IllegalArgumentException e) {
                                textColor = Color.parseColor(defaultActionBarTextColor);
                            }
                            textView.setTextColor(textColor);
                            textView.setTag(action.getActionId()) ;
                            if(null!=listener){
                                listener.addRightActionButton(actionType,textView);
                            }
                            actionViews.add(textView) ;
                        }
                    }
                    // Click listeners are attached only after every view exists; each click
                    // reports that button's action id through the same callback, so one
                    // setActionBarButton call can report success many times.
                    for (View view : actionViews) {
                        view.setOnClickListener(new NoDoubleClickListener() {
                            @Override
                            public void onNoDoubleClick(View v) {
                                IPluginCallback.onSuccess(view.getTag());
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     *设置工作台Actionbar上标题
     * @param actionBarTitle
     * @param iPluginCallback
     */
    @Override
    public void setActionBarTitle(String actionBarTitle, IPluginCallback iPluginCallback) {
        // A null or empty title fails before the UI thread is used.
        if(!SystemUtil.checkContextValid(mActivity)|| TextUtils.isEmpty(actionBarTitle)){
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null!=listener){
                    listener.setActionBarTitle(actionBarTitle);
                }
                iPluginCallback.onSuccess(new Object());
            }
        });
    }

    /**
     * 设置工作台Actionbar上标题的颜色
     * @param actionBarTitleColor
     * @param iPluginCallback
     */
    @Override
    public void setActionBarTitleColor(String actionBarTitleColor, IPluginCallback iPluginCallback) {
        // Both an unusable activity and an empty color fail here; the color string is passed to
        // the listener unparsed.
        if(!SystemUtil.checkContextValid(mActivity)|| TextUtils.isEmpty(actionBarTitleColor)){
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null!=listener){
                    listener.setActionBarTitleColor(actionBarTitleColor);
                }
                iPluginCallback.onSuccess(new Object());
            }
        });
    }

    /**
     * 设置工作台Actionbar的背景颜色
     * @param actionBarBgColor
     * @param iPluginCallback
     */
    @Override
    public void setActionBarBgColor(String actionBarBgColor, IPluginCallback iPluginCallback) {
        // Same checks as for the title color, but this one also logs the rejected value.
        if(!SystemUtil.checkContextValid(mActivity)|| TextUtils.isEmpty(actionBarBgColor)){
            //参数异常时 提示错误
            SLog.d("Teams-Log",TAG,"setActionBarBgColor: mActivity不可用或actionBarBgColor:"+actionBarBgColor,true);
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null!=listener){
                    listener.setActionBarBgColor(actionBarBgColor);
                }
                iPluginCallback.onSuccess(new Object());
            }
        });
    }


    /**
     * 设置Web容器导航栏上icon的颜色
     * @param color
     * @param iPluginCallback
     */
    @Override
    public void setActionBarTintColor(String color, IPluginCallback iPluginCallback) {
        if(!SystemUtil.checkContextValid(mActivity)|| TextUtils.isEmpty(color)){
            //参数异常时 提示错误
            SLog.d("Teams-Log",TAG,"setActionBarTintColor: mActivity不可用或color:"+color,true);
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null!=listener){
                    listener.setActionBarTintColor(color);
                }
                iPluginCallback.onSuccess(new Object());
            }
        });
    }

    /**
     * 重新加载当前页面
     * @param iPluginCallback
     */
    @Override
    public void reloadCurrentPage(IPluginCallback iPluginCallback) {
        // Delegates to the listener's reloadCurrentPage, while reload below delegates to the
        // listener's separate reload method.
        if(!SystemUtil.checkContextValid(mActivity)){
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null!=listener){
                    listener.reloadCurrentPage();
                }
                iPluginCallback.onSuccess(new Object());
            }
        });
    }

    /**
     * 页面刷新
     * @param iPluginCallback
     */
    @Override
    public void reload(IPluginCallback iPluginCallback) {
        if(!SystemUtil.checkContextValid(mActivity)){
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null!=listener){
                    listener.reload();
                }
                iPluginCallback.onSuccess(new Object());
            }
        });
    }
    /**
     * 返回上一页
     * @param iPluginCallback
     */
    @Override
    public void backToPre(IPluginCallback iPluginCallback) {
        if(!SystemUtil.checkContextValid(mActivity)){
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        // Goes back through the listener; when no listener exists nothing moves, but success is
        // still reported.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null!=listener){
                    listener.backToPre();
                }
                iPluginCallback.onSuccess(new Object());
            }
        });
    }

    /**
     * web打开一个新窗口
     * @param url
     * @param pageType
     * @param iPluginCallback
     */
    @Override
    public void openWindow(String url, int pageType, IPluginCallback iPluginCallback) {
        if(!SystemUtil.checkContextValid(mActivity)){
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null!=listener){
                    // url and pageType pass through unchanged, with an empty string as the
                    // listener's second argument.
                    listener.openWindow(url,"",pageType);
                }
                iPluginCallback.onSuccess(new Object());
            }
        });
    }


    /**
     * 关闭当前窗口
     * @param abortAndRelease
     * @param iPluginCallback
     */
    @Override
    public void closeWindow(boolean abortAndRelease, IPluginCallback iPluginCallback) {
        if(!SystemUtil.checkContextValid(mActivity)){
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null!=listener){
                    listener.closeWindow();
                }
                iPluginCallback.onSuccess(new Object());
            }
        });
    }

    /**
     * 打开一个链接
     * @param url link地址
     * @param pageType 为1时传入true
     * @param title
     * @param winId 为"teams-combine-message"时按合并转发打开，否则按普通链接打开
     * @param openType
     * @param iPluginCallback
     */
    @Override
    public void openLink(String url, int pageType,String title,String winId,String openType, IPluginCallback iPluginCallback) {
        // Logs the web view tag before the activity check, so it relies on mWebView having been
        // set by init.
        SLog.d("Teams-Log",TAG, "dispatchActivityResult ID : " + mWebView.getTag() );
        if(!SystemUtil.checkContextValid(mActivity)){
            SLog.d("Teams-Log",TAG, "openLink activity不可用" );
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(TextUtils.equals(winId,"teams-combine-message")){//合并转发
                    RouteUtils.routeToCombineWebViewActivity(mActivity, null,url,  "media",title);
                }else{
                    // title and openType pass through unchanged to the web activity route.
                    RouteUtils.routeToWebActivity(mActivity, url, title, openType, pageType==1, false,null);
                }
                iPluginCallback.onSuccess(new Object());
            }
        });
    }

    /**
     * 关闭页面，nextActionType 非空时发送对应事件
     * @param refresh
     * @param nextActionType
     * @param iPluginCallback
     */
    @Override
    public void closePage(boolean refresh,String nextActionType, IPluginCallback iPluginCallback) {
        if(!SystemUtil.checkContextValid(mActivity)){
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null!=listener){
                    // The browser is quit and success reported before the event is posted; a null
                    // or empty nextActionType sends no event.
                    listener.quitBrowser();
                }
                iPluginCallback.onSuccess(new Object());
                if(!TextUtils.isEmpty(nextActionType)){
                    EventBus.getDefault().post(new MicroAppEvent.SaftyPwdSetSucEvent(nextActionType));
                }
            }
        });
    }

    /**
     * 打开系统外部浏览器
     * @param action
     * @param iPluginCallback
     */
    @Override
    public void openOuterBrowser(String action, IPluginCallback iPluginCallback) {
        if(!SystemUtil.checkContextValid(mActivity)){
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        // A null or empty link fails without launching anything.
        if (TextUtils.isEmpty(action)) {
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("1213","跳转到外部浏览器openOuterBrowser: url:"+action);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK starts the external viewer in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Surrounding whitespace is trimmed before Uri.parse.
                    String url = action.trim();
                    intent.setData(Uri.parse(url));
                    mActivity.startActivity(intent);
                    iPluginCallback.onSuccess(new Object());
                } catch (ActivityNotFoundException anfe) {
                    ToastUtil.showToast("链接格式错误，无法打开");
                    iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                }
            }
        });
    }

    /**
     * 调用 context 对应 web 容器中的 js 方法
     * @param context
     * @param method
     * @param params
     * @param iPluginCallback
     */
    @Override
    public void webIpc(String context, String method, Object params, IPluginCallback iPluginCallback) {
        // This method needs no host activity and runs on the calling thread; the target web view
        // is looked up by the context key.
        JSBridgeWebView jsBridgeWebView = MicroApp.getWebView(context);
        if(jsBridgeWebView!=null){
            BrowserActiveCallMethod browserActiveCallMethod = new BrowserActiveCallMethod(jsBridgeWebView) ;
            browserActiveCallMethod.callJsMethod(method, params, new CallJsMethodImp.ICallback() {
                @Override
                public void onSuccess(Object result) {
                    if(null!=iPluginCallback){
                        // Reports ErrorCode.SUCCESS instead of the JS result, so the result is not
                        // passed back.
                        iPluginCallback.onSuccess(ErrorCode.SUCCESS);
                    }
                }
                @Override
                public void onFail(ErrorCode errorCode) {
                    if(null!=iPluginCallback){
                        iPluginCallback.onFail(errorCode);
                    }
                }
            });
        }else if(null!=iPluginCallback){
            // A missing target web view fails; throughout this method a null callback is
            // tolerated.
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
        }
    }

    @Override
    public void setStatusBarStyle(int color, IPluginCallback iPluginCallback) {
        if(!SystemUtil.checkContextValid(mActivity)){
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return ;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any value other than 1 or 2 leaves the icons unchanged but still reports
                // success.
                setStatusBarIconsColor(color);
                if(null!=iPluginCallback){
                    iPluginCallback.onSuccess(ErrorCode.SUCCESS);
                }
            }
        });
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }



    /**
     * Chooses an implementation by the running SDK level; in both branches 1 means light icons and
     * 2 means dark icons.
     */
    private void setStatusBarIconsColor(int lightStatusBar) {
        // Android 11 (API 30) and later use WindowInsetsController; older releases use the system
        // UI visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setStatusBarIconsColorNew(lightStatusBar);
        }else{
            setStatusBarIconsColorOld(lightStatusBar);
        }
    }

    private void setStatusBarIconsColorOld(int lightStatusBar) {
        // Only the light-status-bar bit is set or cleared, and every other visibility flag on the
        // decor view is kept.
        View decor = mActivity.getWindow().getDecorView();
        if(lightStatusBar == 1){
            //图标颜色为浅色
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }else if(lightStatusBar == 2){
            //图标颜色为深色
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    private void setStatusBarIconsColorNew(int lightStatusBar) {
        View decor = mActivity.getWindow().getDecorView();
        // A null controller leaves the status bar unchanged.
        WindowInsetsController windowInsetsController = decor.getWindowInsetsController();
        if(windowInsetsController!=null){
            // The second argument is the mask, so only the light-status-bar appearance changes: 2
            // turns it on and 1 turns it off.
            if(lightStatusBar == 2){
                //图标颜色为深色
                windowInsetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }else if(lightStatusBar == 1){
                //图标颜色为浅色
                windowInsetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }
    }

}
