/*
 * Starts a QR scan activity for the web bridge and hands its text result back to the page.
 * nativeQrScan stores the callback and the resp flag, then asks for the camera permission. On
 * grant, startScan resolves the capture activity through RouterFactory, refuses while a meeting or
 * call is active, and launches the scanner. With resp == 1 the scanner is started for a result
 * with REQUEST_CODE_SCAN, and handleActivityResult later passes the SCAN_RESULT extra to the
 * stored callback. The callback and resp live in fields, so a new scan request replaces the
 * pending one.
 */
package com.brivario.microapplication.sdk.plugin.biz;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.camera.ServiceRegistry;
import cn.rongcloud.common.router.RouterFactory;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;

import com.brivario.microapplication.R;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.web.OnWebViewControlListener;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.xuexiang.xaop.util.PermissionUtils;

public class UtilPlugin implements IUtilPlugin {
    /**
     * Scan results reach the callback only when the host forwards activity results with this code
     * to handleActivityResult.
     */
    public static int REQUEST_CODE_SCAN = 1020;
    public static int REQUEST_CODE_EXPRESS = 1021;
    private static final String SCAN_RESULT_URL = "scanResultUrl";
    private static final String PREFIX_HTTP = "http://";
    private static final String PREFIX_HTTPS = "https://";

    private IPluginCallback mPluginCallback;
    private OnWebViewControlListener listener;

    @Override
    public void nativeQrScan(String classPath, int resp, IPluginCallback<String> pluginCallback) {
        // Kept in fields because the permission callback and later handleActivityResult read them;
        // a second call before the first finishes overwrites both.
        mPluginCallback = pluginCallback;
        mResp = resp;
        Log.d(TAG, "扫码nativeQrScan: classPath = " + classPath);
        Log.d(TAG,"扫码nativeQrScan: resp = "+resp);

        PermissionUtils.permission(Manifest.permission.CAMERA).callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                startScan(classPath);
            }

            @Override
            public void onDenied() {
                // On denial the page is told first; the permission dialog is shown only if a live
                // host activity exists.
                if (null != mPluginCallback) {
                    mPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                }
                if (listener == null) {
                    return;
                }
                Activity activity = listener.getHostActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                PermissionDialogUtil.showSaoDialog(listener.getHostActivity(), null);
            }
        }).request();
    }

    /**
     * 1 means the page wants the scan text back. Any other value just opens the scanner, and no
     * scan result is delivered to the callback.
     */
    private int mResp;
    private void startScan(String classPath) {
        Class activity = RouterFactory.getInstance()
                .getRouteToActivity(RouterFactory.RouterActivityType.CaptureActivity);
        // A null route means no capture activity is registered; the request fails and the problem
        // is logged.
        if (null == activity) {
            if (null != mPluginCallback) {
                mPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            }
            SLog.e("Teams-Log", TAG, "扫码qrScan activity 未在 ProviderConfig中注册");
            return;
        }

        if (listener == null || listener.getHostActivity() == null) {
            if (null != mPluginCallback) {
                mPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            }
            return;
        }

        // 扫码判断是否有会议
        if (ServiceRegistry.getMeetingService() != null && ServiceRegistry.getMeetingService().isConference()) {
            // Reached while a meeting is active: the camera counts as busy, so the request fails
            // and a toast is shown.
            if (null != mPluginCallback) {
                mPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            }
            ToastUtil.showToast("扫码qrScan" + "摄像头被占用，暂时不能使用扫一扫功能"+11);
            return;
        }

        // 扫码判断是否有通话
        if (ServiceRegistry.getCallService() != null && ServiceRegistry.getCallService().isCall()) {
            // Same handling while a call is active.
            if (null != mPluginCallback) {
                mPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            }
            ToastUtil.showToast("扫码qrScan " + "摄像头被占用，暂时不能使用扫一扫功能"+22);
            return;
        }

        Intent intent = getIntent(classPath, activity);
        Activity hostActivity = listener.getHostActivity();
        // Both launches use the same bottom slide animation; only the resp == 1 launch can return
        // a result.
        if (mResp == 1) {
            hostActivity.startActivityForResult(intent, REQUEST_CODE_SCAN, ActivityOptions.makeCustomAnimation(hostActivity, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle());
        } else {
            hostActivity.startActivity(intent, ActivityOptions.makeCustomAnimation(hostActivity, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle());
        }
    }

    private Intent getIntent(String classPath, Class<? extends Activity> activity) {
        Intent intent = new Intent(listener.getHostActivity(), activity);
        // The action and the SCAN_MODE extra follow the ZXing scan intent convention.
        intent.setAction("com.google.zxing.client.android.SCAN");
        // classPath is passed under the key biz.util.qrScan only when a result is expected.
        if (mResp == 1) {
            // 识别结果回调
            intent.putExtra("biz.util.qrScan", classPath);
        }
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        return intent;
    }

    @Override
    public IPlugin init(JSBridgeWebView webView) {
        listener = webView.getWebControlListener();
        return this;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than RESULT_OK, or one with no intent, leads to no callback call.
        if (resultCode == Activity.RESULT_OK && null != data) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                if (null != mPluginCallback) {
                    mPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                }
                return;
            }
            // Only REQUEST_CODE_SCAN is handled; other codes that carry extras fall through
            // without a callback call.
            if (requestCode == REQUEST_CODE_SCAN) {
                //扫一扫功能调用后的回调
                String result = bundle.getString("SCAN_RESULT");
                Log.d(TAG, "扫码handleActivityResult: result = "+ result);
                // An empty or missing SCAN_RESULT counts as failure; otherwise the raw scanned
                // text goes to onSuccess.
                if (TextUtils.isEmpty(result)) {
                    SLog.e("Teams-Log", TAG, "scanner result is null");
                    if (null != mPluginCallback) {
                        mPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                    }
                } else {
                    if (null != mPluginCallback) {
                        mPluginCallback.onSuccess(result);
                    }
                }
                return;
            }
        }
    }

    /**
     * Applies the right-slide transition only when given an Activity; any other context is logged
     * and left alone.
     */
    public static void activityAnimate(Context activity) {
        SLog.i(TAG, "activityAnimate", activity.toString());
        if (activity instanceof Activity) {
            ((Activity) activity).overridePendingTransition(io.rong.imkit.R.anim.dialog_right_in, io.rong.imkit.R.anim.dialog_right_out);
        }
    }
}
