/*
 * Native side of the auth JS APIs, where each method hands its result to the supplied
 * IPluginCallback. config delegates to the JSAPIAuth singleton, and requestUserInfo fetches staff
 * data through UserTask and maps it into UserInfo JSON. The token and version requests answer
 * synchronously from MicroApp. init only captures the WebView's control listener.
 */
package com.brivario.microapplication.sdk.plugin.auth;

import android.content.Intent;

import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brivario.microapplication.sdk.MicroApp;
import com.brivario.microapplication.sdk.authentication.AuthConfig;
import com.brivario.microapplication.sdk.authentication.AuthResultCallback;
import com.brivario.microapplication.sdk.authentication.JSAPIAuth;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.openapi.auth.UserInfo;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.web.OnWebViewControlListener;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;

import java.util.HashMap;
import java.util.Map;

public class AuthBasePlugin implements IAuthBasePlugin{

    private IPluginCallback mPluginCallback;
    private OnWebViewControlListener listener;

    @Override
    public AuthBasePlugin init(JSBridgeWebView view) {
        listener = view.getWebControlListener();
        return this;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void config(String appId, String authUrl, AuthConfig config, final IPluginCallback iPluginCallback) {
        // JSAPIAuth's result string or ErrorCode is passed on unchanged to the plugin callback.
        JSAPIAuth.getInstance().startAuthAsyn(appId, authUrl, config, new AuthResultCallback() {
            @Override
            public void onSuccess(String result) {
                iPluginCallback.onSuccess(result);
            }

            @Override
            public void onFail(ErrorCode errorCode) {
                iPluginCallback.onFail(errorCode);
            }
        });
    }

    @Override
    public void requestAccessToken(String appId, IPluginCallback callback) {
        String skToken = MicroApp.getSkToken();
        String imToken = MicroApp.getImToken();
        // A HashMap accepts null values, so either key is still present, holding null, if MicroApp
        // returns no token.
        Map map = new HashMap();
        map.put("skToken", skToken);
        map.put("imToken", imToken);
        // The success callback runs synchronously on the calling thread.
        callback.onSuccess(map);
    }

    @Override
    public void requestUserInfo(String appId, String accessToken, final IPluginCallback iPluginCallback) {
        // Created before the async call so the anonymous callback can fill it in.
        UserInfo userInfo = new UserInfo();
        // accessToken is the argument given to getStaffInfo for the lookup.
        UserTask.getInstance().getStaffInfo(accessToken, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                // extra holds JSON text, and Gson returns null for null or empty input; that is
                // why staffExtraInfo is null-checked below.
                String extra = staffInfo.getExtra();
                Gson gson = new Gson();
                try {
                    StaffExtraInfo staffExtraInfo = gson.fromJson(extra, StaffExtraInfo.class);
                    // These basic fields come from StaffInfo itself. The four extra fields stay
                    // unset when extra has no content.
                    userInfo.mdmCode = staffInfo.getUserId();
                    userInfo.name = staffInfo.getName();
                    userInfo.email = staffInfo.getEmail();
                    userInfo.portrait = staffInfo.getPortraitUrl();
                    userInfo.emCode = staffInfo.getStaffNo();
                    if (staffExtraInfo != null) {
                        userInfo.domainAccount = staffExtraInfo.userName;
                        userInfo.sex = staffExtraInfo.sex;
                        userInfo.workPlaceCode = staffExtraInfo.workPlaceCode;
                        userInfo.workPlaceName = staffExtraInfo.workPlaceName;
                    }
                    iPluginCallback.onSuccess(userInfo.toJSON());
                } catch (JsonSyntaxException e) {
                    SLog.e("Teams-Log",IPlugin.TAG, e.getMessage());
                    iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                } catch (NullPointerException e) {
                    SLog.e("Teams-Log",IPlugin.TAG, e.getMessage());
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode failErrorCode) {
                // The base handling runs first, then the caller always receives the generic
                // JSAPI_EXECUTE_FAIL.
                super.onFailOnUiThread(failErrorCode);
                iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            }
        });
    }

    @Override
    public void requestSdkVersion(String appId, IPluginCallback callback) {
        // The version is answered synchronously with no lookup.
        callback.onSuccess(MicroApp.getSdkVersion());
    }

    @Override
    public void requestClientVersion(String appId, IPluginCallback callback) {
        callback.onSuccess(MicroApp.getAppVersion());
    }
}
