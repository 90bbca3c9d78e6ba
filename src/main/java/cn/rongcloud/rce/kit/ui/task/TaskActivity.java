package cn.rongcloud.rce.kit.ui.task;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.web.BaseWebView;

import com.gyf.immersionbar.ImmersionBar;
import com.brivario.microapplication.sdk.openapi.calljs.BrowserActiveCallMethod;
import com.brivario.microapplication.sdk.web.BaseBridgeWebActivity;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

public class TaskActivity extends BaseBridgeWebActivity {

    /**
     * Both URLs are built from the current server address each time a page is opened. Only the
     * last "api" in the base address is removed.
     */
    private static final String CREATE = "discover/task/edit".concat("?app_oplatform=360teams");
    private static final String SHOW = "discover/task".concat("?notifyKey=task_index");

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        initStatusBarStyleTranspart();
    }

    @Override
    protected void initStatusBarStyleTranspart() {
        ImmersionBar.with(this)
                .statusBarColor(R.color.rce_qr_color_f2f2f7)
                .navigationBarColor(R.color.color_transparent)
                .autoDarkModeEnable(true)
                .init();
    }

    /**
     * 启动网页Activity
     *
     * @param activity    当前的activity
     * @param cls         目标Activity
     * @param url         加载的h5路径
     * @param title       标题
     * @param appReqCode  requestCode
     * @param messageUId  消息的唯一标识id
     */
    private static void startActivity(Activity activity, Class cls, String url, String title, int appReqCode, String messageUId) {
        // With an empty messageUId the URL is passed on unchanged. Otherwise appendQueryParameter
        // encodes the value and adds the separator the URI needs.
        if (!TextUtils.isEmpty(messageUId)) {
            if (!url.endsWith("?")) {
                url.concat("?");
            }
            url = Uri.parse(url).buildUpon().appendQueryParameter("messageUId", messageUId).build().toString();
        }
        // Hands off to the five-argument overload with request code 0 from the public callers.
        startActivity(activity,cls,url,title,appReqCode);
    }

    /**
     * 启动网页Activity
     *
     * @param context     当前的context
     * @param cls         目标Activity
     * @param url         加载的h5路径
     * @param title       标题
     * @param appReqCode  requestCode
     * @param messageUId  消息的唯一标识id
     *
     */
    private static void startActivity(Context context, Class cls, String url, String title, int appReqCode, String messageUId) {
        // Same as the Activity overload, for callers that only hold a Context.
        if (!TextUtils.isEmpty(messageUId)) {
            if (!url.endsWith("?")) {
                url.concat("?");
            }
            url = Uri.parse(url).buildUpon().appendQueryParameter("messageUId", messageUId).build().toString();
        }
        startActivity(context, cls, url, title, appReqCode);
    }

    /**
     *  创建任务.
     * @param activity     当前的activity
     * @param cls          目标Activity
     * @param messageUId   消息的唯一标识id
     */
    public static void createTask(Activity activity, Class cls,String messageUId) {
        startActivity(activity, cls, ServerAddressManager.getInstance().getWebBase().concat(CREATE), "", 0,messageUId);
    }

    /**
     * 创建任务.
     * @param context      当前的context
     * @param cls          目标Activity
     * @param messageUId   消息的唯一标识id
     */
    public static void createTask(Context context, Class cls,String messageUId) {
        startActivity(context, cls, ServerAddressManager.getInstance().getWebBase().concat(CREATE), "", 0,messageUId);
    }

    /**
     * 展示任务列表界面
     * @param activity     当前的activity
     * @param cls          目标Activity
     */
    public static void showTaskList(Activity activity, Class cls) {
        // An empty messageUId means the list URL is opened without the messageUId parameter.
        startActivity(activity, cls, ServerAddressManager.getInstance().getWebBase().concat(SHOW), "", 0,"");
    }

    @Override
    protected void backToPreCallback(BaseWebView mAGPWebView) {
        super.backToPreCallback(mAGPWebView);
        // super runs first. After that, only a JS-bridge view is told that the page went back.
        if (mAGPWebView instanceof JSBridgeWebView) {
            BrowserActiveCallMethod callMethod = new BrowserActiveCallMethod((JSBridgeWebView) mAGPWebView);
            callMethod.pageGoback(null);
        }
    }



}
