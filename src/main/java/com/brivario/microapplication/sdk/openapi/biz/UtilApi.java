/*
 * Provides two page-facing utilities on the bridged web view. appPermission returns the cached
 * user permission list as a JSON array once the inherited verify check passes. qrScan starts a
 * native QR scan through the util plugin created in bindPlugin, and sends the scan result back to
 * the page only when the request asks for it with resp equal to 1.
 */
package com.brivario.microapplication.sdk.openapi.biz;

import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.rongcloud.common.cache.TeamsCacheUtil;
import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import com.brivario.microapplication.sdk.openapi.ApiInterfaceImp;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.plugin.biz.UtilPlugin;
import com.brivario.microapplication.sdk.web.OnWebViewControlListener;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.CompletionHandler;
import com.brivario.microapplication.sdk.web.jsbridge.service.Params;
import com.brivario.teamslib.config.UniformAuth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilApi extends ApiInterfaceImp {
    /**
     * Passed as the first argument of the nativeQrScan call in qrScan.
     */
    private static final String CLASS_PATH = "biz.util.qrScan";

    private JSBridgeWebView mWebView;
    private UtilPlugin iUtilPlugin;
    private OnWebViewControlListener listener;
    private final String PERMISSION_DATA = "[{\"appKey\":\"teams\",\"id\":1873,\"pid\":0,\"permitCode\":\"\",\"menuName\":\"客户端\",\"menuType\":\"M\",\"menuOrder\":0,\"menuIcon\":\"#\",\"component\":null},{\"appKey\":\"teams\",\"id\":1551,\"pid\":0,\"permitCode\":\"\",\"menuName\":\"工作台\",\"menuType\":\"M\",\"menuOrder\":0,\"menuIcon\":\"#\",\"component\":null},{\"appKey\":\"teams\",\"id\":1384,\"pid\":0,\"permitCode\":\"\",\"menuName\":\"日程\",\"menuType\":\"M\",\"menuOrder\":2,\"menuIcon\":\"el-icon-document\",\"component\":null},{\"appKey\":\"teams\",\"id\":1385,\"pid\":0,\"permitCode\":\"\",\"menuName\":\"周报\",\"menuType\":\"M\",\"menuOrder\":3,\"menuIcon\":\"el-icon-money\",\"component\":null},{\"appKey\":\"teams\",\"id\":1386,\"pid\":0,\"permitCode\":\"\",\"menuName\":\"云文档\",\"menuType\":\"M\",\"menuOrder\":4,\"menuIcon\":\"el-icon-finished\",\"component\":null},{\"appKey\":\"teams\",\"id\":1387,\"pid\":0,\"permitCode\":\"\",\"menuName\":\"动态\",\"menuType\":\"M\",\"menuOrder\":5,\"menuIcon\":\"el-icon-user\",\"component\":null},{\"appKey\":\"teams\",\"id\":1844,\"pid\":1383,\"permitCode\":\"calendar.meeting.manage\",\"menuName\":\"会议管理\",\"menuType\":\"C\",\"menuOrder\":0,\"menuIcon\":\"#\",\"component\":null},{\"appKey\":\"teams\",\"id\":1862,\"pid\":1551,\"permitCode\":\"explore:feedback\",\"menuName\":\"意见反馈\",\"menuType\":\"F\",\"menuOrder\":0,\"menuIcon\":\"#\",\"component\":null},{\"appKey\":\"teams\",\"id\":2581,\"pid\":1551,\"permitCode\":\"explore:taxi\",\"menuName\":\"晚归打车\",\"menuType\":\"C\",\"menuOrder\":6,\"menuIcon\":\"el-icon-user\",\"component\":null},{\"appKey\":\"teams\",\"id\":2714,\"pid\":1873,\"permitCode\":\"client:approval\",\"menuName\":\"待办审批\",\"menuType\":\"C\",\"menuOrder\":0,\"menuIcon\":\"#\",\"component\":null},{\"appKey\":\"teams\",\"id\":2768,\"pid\":1873,\"permitCode\":\"client:task\",\"menuName\":\"任务\",\"menuType\":\"C\",\"menuOrder\":0,\"menuIcon\":\"#\",\"component\":null},{\"appKey\":\"teams\",\"id\":1874,\"pid\":1873,\"permitCode\":\"client:conversation:boot\",\"menuName\":\"智能群助手\",\"menuType\":\"F\",\"menuOrder\":0,\"menuIcon\":\"#\",\"component\":null},{\"appKey\":\"teams\",\"id\":2664,\"pid\":1873,\"permitCode\":\"client:doc\",\"menuName\":\"云文档\",\"menuType\":\"C\",\"menuOrder\":0,\"menuIcon\":\"#\",\"component\":null},{\"appKey\":\"teams\",\"id\":2713,\"pid\":1873,\"permitCode\":\"client:explore\",\"menuName\":\"工作台\",\"menuType\":\"C\",\"menuOrder\":0,\"menuIcon\":\"#\",\"component\":null},{\"appKey\":\"teams\",\"id\":1383,\"pid\":1873,\"permitCode\":\"client:calendar\",\"menuName\":\"日程会议\",\"menuType\":\"C\",\"menuOrder\":1,\"menuIcon\":\"icon-calendar\",\"component\":\"calendar\"}]";
    public UtilApi(JSBridgeWebView webView) {
        super(webView);
        this.mWebView = webView;
        listener = mWebView.getWebControlListener();
    }

    @Override
    public IPlugin bindPlugin() {
        iUtilPlugin = new UtilPlugin();
        return iUtilPlugin;
    }


    /**
     * 获取用户权限
     * @param object
     * @param handler
     */
    @JavascriptInterface
    public void appPermission(Object object, CompletionHandler<Object> handler) {
        // As in the other bridge methods, any non-SUCCESS verify result is reported as
        // JSAPI_NO_AUTH, and the cache is not read.
        if (verify(object, true, false) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_NO_AUTH));
            return;
        }
        try {
            // The cached permission string is parsed into a new JSONArray on each call. Text that
            // is not a valid JSON array throws JSONException, and the page then gets
            // JSAPI_EXECUTE_FAIL.
            JSONArray object1 = new JSONArray(UniformAuth.getInstance().getAllPermissionFromCache());
            handler.complete(Params.returnSuccessParams(object1));
            // This log line prints the menu permission cache from TeamsCacheUtil, which is a
            // separate value from the array just returned to the page.
            SLog.d("Teams-Log",TAG, "JSBridge:appPermission，请求参数："+new Gson().toJson(object)+ ",返回参数："+ TeamsCacheUtil.getInstance().getAppPermissionMenu());
        } catch (JSONException e) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
        }
    }

    @JavascriptInterface
    public void qrScan(Object object, CompletionHandler<Object> handler){
        try {
            JSONObject data = (JSONObject) object;
            // getInt accepts either a number or a numeric string. The value of resp decides
            // whether the scan outcome is reported back to the page.
            final int resp = data.getInt("resp");
            // No verify check runs before the scan starts, and the resp value is passed to the
            // plugin along with CLASS_PATH.
            iUtilPlugin.nativeQrScan( CLASS_PATH,resp, new IPluginCallback<String>() {
                        @Override
                        public void onSuccess(String callBack) {
                            // Only resp == 1 returns the scanned text. For any other value this
                            // callback ends without completing the handler, so the page receives
                            // no result from this call. For example, resp 0 starts a scan whose
                            // outcome the page never sees.
                            if (resp==1){
                                Log.d(TAG, "onSuccess: 扫码回传数据："+ Params.returnSuccessParams(callBack));
                                // The page receives the toString() text of the success wrapper
                                // rather than the wrapper object itself, unlike the other bridge
                                // methods here.
                                handler.complete(Params.returnSuccessParams(callBack).toString());
                            }
                        }

                        @Override
                        public void onFail(ErrorCode code) {
                            // Failure follows the same rule: the ErrorCode wrapper is sent as
                            // text, and only when resp is 1.
                            if (resp==1){
                                Log.d(TAG, "扫码qrScan onFail: 回传失败");
                                handler.complete(Params.returnFailParams(code).toString());
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
