/*
 * Exposes device functions to page JavaScript through @JavascriptInterface methods: a UUID, basic
 * device information, and opening system or app settings screens. Every method relies on
 * iDevicePlugin, which is only assigned when bindPlugin runs, so bindPlugin must be called before
 * any page call. The casts to DevicePlugin hold because bindPlugin always creates one. Results go
 * back through the CompletionHandler, wrapped with Params.returnSuccessParams or with
 * returnFailParams(JSAPI_EXECUTE_FAIL).
 */
package com.brivario.microapplication.sdk.openapi.device;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.rongcloud.common.router.RouterFactory;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivario.microapplication.constant.ConstantData;
import com.brivario.microapplication.sdk.openapi.ApiInterface;
import com.brivario.microapplication.sdk.openapi.ApiInterfaceImp;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.plugin.device.DevicePlugin;
import com.brivario.microapplication.sdk.plugin.device.IDevicePlugin;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.CompletionHandler;
import com.brivario.microapplication.sdk.web.jsbridge.service.Params;

import io.rong.imkit.rcelib.utils.DeviceInfo;
import io.rong.imkit.rcelib.utils.DeviceInfoUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemApi extends ApiInterfaceImp {
    /**
     * Set only in bindPlugin, and null until then.
     */
    private IDevicePlugin iDevicePlugin;

    public SystemApi(JSBridgeWebView webView) {
        super(webView);
    }

    @Override
    public IPlugin bindPlugin() {
        iDevicePlugin=new DevicePlugin();
        return iDevicePlugin;
    }


    /**
     * 请求获取UUID
     * @param object
     * @param handler
     */
    @JavascriptInterface
    public void requestUUID(Object object, CompletionHandler<Object> handler){
        // The plugin is called with an empty string as its argument; the page's object appears
        // only in the log lines.
        iDevicePlugin.requestUUID("", new IPluginCallback() {
            @Override
            public void onSuccess(Object result) {
                handler.complete(Params.returnSuccessParams(result));
                SLog.d("Teams-Log", ApiInterface.TAG,"JSBridge:requestUUID，请求参数："+new Gson().toJson(object)+",返回参数："+new Gson().toJson(result));
            }

            @Override
            public void onFail(ErrorCode error) {
                // Whatever error the plugin reports, the page always receives the generic
                // JSAPI_EXECUTE_FAIL code. The specific message goes only to the log.
                handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
                SLog.e("Teams-Log", ApiInterface.TAG,"JSBridge:requestUUID，请求参数："+new Gson().toJson(object)+",返回参数："+error.errorMessage);
            }
        });
    }

    /** 获取设备基础信息
     * @param handler
     */
    @JavascriptInterface
    public void getInfo(Object params,CompletionHandler<Object> handler){
        Activity activity=((DevicePlugin)iDevicePlugin).getActivity();
        if(activity!=null){
            DeviceInfo deviceInfo= DeviceInfoUtils.getDeviceInfo(activity);
            Log.d(TAG, "状态栏getInfo: "+GsonUtil.getInstance().objToJson(deviceInfo));

            // DeviceInfo is serialized to JSON and read back as a Map so the page gets plain
            // key-value data. Gson reads numbers back as Double, so a field of 1080 arrives as
            // 1080.0.
            Gson gson = new Gson();
             Map map= gson.fromJson(gson.toJson(deviceInfo),
                     new TypeToken<Map<String, Object>>(){}.getType());
            handler.complete(Params.returnSuccessParams(map));
        }else{
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            SLog.e("Teams-Log", TAG,"getInfo "+"获取设备基础信息失败："+ErrorCode.JSAPI_EXECUTE_FAIL.errorMessage,true);

        }


    }

    /**
     * 跳转手机系统设置    {"action":"notification"}
     * @param params
     * @param handler
     * @throws JSONException
     */
    @JavascriptInterface
    public void openSystemSetting(Object params, CompletionHandler<Object> handler) throws JSONException
    {
        JSONObject jsonObject = (JSONObject) params;

        // getString throws JSONException when action is absent, so a missing key leaves the method
        // before the handler is completed. Only a value that is present but empty reaches the
        // failure branch below.
        String action = jsonObject.getString("action");
        if (TextUtils.isEmpty(action)) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }

        // ConstantData maps the page's short action name to an Intent action string. A null result
        // means the name is unknown, and the call fails without starting anything.
        String settingAction = ConstantData.getInstance().getSettingAction(action);
        if (settingAction == null) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }

        Activity activity= ((DevicePlugin)iDevicePlugin).getActivity();
        Intent intent = new Intent(settingAction);
        activity.startActivity(intent);
        // Success is reported as soon as startActivity returns, with an empty object as data.
        handler.complete(Params.returnSuccessParams(new JSONObject()));
    }



    /**
     * 跳转App设置
     * @param params
     * @param handler
     * @throws JSONException
     */
    @JavascriptInterface
    public void appSetting(Object params, CompletionHandler<Object> handler) throws JSONException {
        JSONObject jsonObject = (JSONObject) params;

        String action = jsonObject.getString("action");
        if (TextUtils.isEmpty(action)) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }

        Activity activity = ((DevicePlugin) iDevicePlugin).getActivity();
        // aiMinutes is handled before the ConstantData lookup: it opens the SettingActivity class
        // resolved through RouterFactory. The call fails if that route yields no class.
        if (TextUtils.equals(action, "aiMinutes")) {
            Class cls = RouterFactory.getInstance().getRouteToActivity(RouterFactory.RouterActivityType.SettingActivity);

            if (cls == null) {
                handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
                return;
            }
            activity.startActivity(new Intent(activity, cls));
            handler.complete(Params.returnSuccessParams(new JSONObject()));
            return;
        }

        // Every other action falls back to the same lookup and launch as openSystemSetting.
        String settingAction = ConstantData.getInstance().getSettingAction(action);
        if (settingAction == null) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }
        Intent intent = new Intent(settingAction);
        activity.startActivity(intent);
        handler.complete(Params.returnSuccessParams(new JSONObject()));
    }


}
