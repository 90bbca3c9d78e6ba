/*
 * Hosts the camera scanner. createApp inflates a DecoratedBarcodeView and, once camera permission
 * is present or granted, creates a CaptureManager that drives decoding, started only when the
 * network is available. Lifecycle callbacks are passed to the manager only when it exists, since
 * it stays null until permission is granted. EventBus delivers IM connection changes, which stop
 * or resume decoding and update the viewfinder's network state, plus finish events that close the
 * screen. An album path lets the user pick an image, which QRCodeManager decodes and passes to
 * CaptureManager.handleQrCodeResult. getQrCodeAccessResult posts a scanned token to the QR access
 * endpoint.
 */
package com.brivario.teams.qrcode.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.bean.ScanOneQrCodeVoInfo;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.net.service.IUserService;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.web.image.down.PermissionCheckUtil;

import com.brivario.teams.qrcode.R;
import com.brivario.teams.qrcode.qrcodemanager.QRCodeManager;
import com.xuexiang.xaop.util.PermissionUtils;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.picture.PictureSelector;
import io.rong.imkit.picture.config.PictureMimeType;
import io.rong.imkit.picture.entity.LocalMedia;
import io.rong.imkit.picture.tools.SdkVersionUtils;
import io.rong.imkit.rcelib.utils.Utils;
import io.rong.imlib.RongIMClient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CaptureActivity extends BaseNoActionbarActivity {
    /**
     * The same key QRCodeResultActivity reads its text from.
     */
    public static final String QR_RESULT = "qr_result";
    private static String PREFIX_HTTP = "http://";
    private static String PREFIX_HTTPS = "https://";
    private static final String TAG = "CaptureActivity";

    /**
     * Null until camera permission is granted, so every use below checks it first.
     */
    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    /**
     * Request code for the gallery picker, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_OPEN_PHOTO_ALBUM = 999;


    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        barcodeScannerView = initializeContent();
        initStatusBarStyle(findViewById(R.id.lly_titlebar));
        // Registered here and unregistered in onDestroy; both @Subscribe handlers depend on this.
        EventBus.getDefault().register(this);

        // With permission already granted, the manager is built at once. The viewfinder is told
        // whether Utils sees a network, and decoding starts only when it does.
        if (PermissionCheckUtil.checkPermissions(this, new String[]{Manifest.permission.CAMERA})) {
            capture = new CaptureManager(this, barcodeScannerView);
            capture.initializeFromIntent(getIntent(), savedInstanceState);
            barcodeScannerView.getViewFinder().networkChange(!Utils.isNetWorkAvailable(this));
            if (!Utils.isNetWorkAvailable(this)) {
                capture.stopDecode();
            } else {
                capture.decode();
            }
        } else {
            // Otherwise the request runs asynchronously and onGranted repeats the same setup,
            // using the savedInstanceState passed to createApp.
            PermissionUtils.permission(Manifest.permission.CAMERA)
                    .callback(new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            capture = new CaptureManager(CaptureActivity.this, barcodeScannerView);
                            capture.initializeFromIntent(getIntent(), savedInstanceState);
                            barcodeScannerView.getViewFinder()
                                    .networkChange(!Utils.isNetWorkAvailable(
                                            CaptureActivity.this));
                            if (!Utils.isNetWorkAvailable(CaptureActivity.this)) {
                                capture.stopDecode();
                            } else {
                                capture.decode();
                            }
                        }

                        @Override
                        public void onDenied() {
                            // On denial, a dialog is shown and capture stays null, so the
                            // lifecycle forwarding does nothing.
                            PermissionDialogUtil.showSaoDialog(CaptureActivity.this,null);
                        }
                    }).request();

            // Checked right after request(): if permission is still missing at this point, the
            // tips view is shown.
            if (!PermissionUtils.isGranted(Manifest.permission.CAMERA)) {
                PermissionDialogUtil.showSaoTips(this);
            }
        }
        // The album listener is set whether or not the camera is allowed, so picking an image
        // works without camera permission.
        barcodeScannerView.setBarcodeViewClickListener(new BarcodeViewClickListener() {
            @Override
            public void onClickPhotoAlbum() {
                openPictureSelector(CaptureActivity.this, REQUEST_CODE_OPEN_PHOTO_ALBUM);
            }
        });

    }

    /**
     * Override to use a different layout.
     *
     * @return the DecoratedBarcodeView
     */
    protected DecoratedBarcodeView initializeContent() {
        // The layout must contain a DecoratedBarcodeView with the zxing_barcode_scanner id, since
        // the cast assumes it.
        setContentView(R.layout.qr_zxing_capture);
        return (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
        if (capture != null) {
            // The manager's resume runs only after a grant has created it.
            capture.onResume();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (capture != null) {
            capture.onPause();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (capture != null) {
            capture.onDestroy();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (capture != null) {
            // Lets the manager store its own state alongside the activity's.
            capture.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (capture != null) {
            // Passes permission results the manager may have requested itself.
            capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view sees the key first; only keys it does not consume reach the default
        // handling.
        return barcodeScannerView.onKeyDown(keyCode, event)
                || super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isNoWaterMarkVisible() {
        return false;
    }

    /**
     * Takes a View parameter, the signature an android:onClick attribute requires, and closes with
     * the exit transition.
     */
    public void finishPager(View view) {
        finishAfterTransition();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
        // Any status other than CONNECTED counts as offline: the viewfinder shows the offline
        // state and decoding stops, while CONNECTED restarts decoding.
        barcodeScannerView.getViewFinder()
                .networkChange(!status.equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED));
        if (!status.equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED)) {
            if (capture != null) {
                capture.stopDecode();
            }

        } else {
            if (capture != null) {
                capture.decode();
            }
        }
    }

    /**
     * 打开相册
     */
    private void openPictureSelector(Activity activity, int requestCode) {
        // A null activity does nothing. The picker shows images only, with no camera entry, in
        // four columns and without GIFs; onActivityResult uses only the first entry of what it
        // returns.
        if (activity != null) {
            PictureSelector.create(activity).openGallery(PictureMimeType.ofImage())
                    .isCamera(false).loadImageEngine(GlideKitImageEngine.getInstance())
                    .setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    //选择模式：单选
                    .selectionMode(1).videoDurationLimit(
                    RongIMClient.getInstance().getVideoLimitTime())
                    //最大选择9张图片
                    .maxSelectNum(9)
                    //以几列来显示图片
                    .imageSpanCount(4)
                    //不显示动图
                    .isGif(false).forResult(requestCode);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.FinishEvent event) {
        // A router finish event closes the scanner with its exit transition.
        finishAfterTransition();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The selection is read from the "extra_result_media" extra as a LocalMedia list. A
        // missing extra or an empty list ends here silently, with no toast.
        if (requestCode == REQUEST_CODE_OPEN_PHOTO_ALBUM) {
            if (data != null) {
                Serializable resultMedia = data.getSerializableExtra("extra_result_media");
                if (resultMedia != null) {
                    List<LocalMedia> selectedMedias = (List<LocalMedia>) resultMedia;
                    if (selectedMedias != null && selectedMedias.size() > 0) {
                        LocalMedia media = selectedMedias.get(0);
                        SdkVersionUtils.checkedAndroid_Q();
                        String imagePath = media.getPath();
                        if (!TextUtils.isEmpty(imagePath)) {
                            // Loading is shown before the asynchronous decode and cancelled in
                            // both callbacks, so any new callback path must also call
                            // cancelLoading.
                            showLoading();
                            QRCodeManager.discernImage(imagePath,
                                    new QRCodeManager.AnalyzeCallback() {
                                        @Override
                                        public void onAnalyzeSuccess(Bitmap mBitmap,
                                                                     String result) {
                                            // The decoded text goes to
                                            // CaptureManager.handleQrCodeResult, which acts on it.
                                            CaptureActivity.this.cancelLoading();
                                            CaptureManager.handleQrCodeResult(
                                                    CaptureActivity.this, result);
                                        }

                                        @Override
                                        public void onAnalyzeFailed() {
                                            CaptureActivity.this.cancelLoading();
                                            ToastUtil.showToast("识别失败");
                                        }
                                    });
                        } else {
                            // An empty path gets the failure toast and is logged.
                            ToastUtil.showToast("识别失败");
                            SLog.e("Teams-Log", TAG, "imagePath is null");
                        }
                    }
                }
            }
        }
    }

    /**
     * 请求二维码扫描结果
     *
     * @param token
     * @param callBack
     */
    public void getQrCodeAccessResult(String token,
                                      ResultCallBack<ScanOneQrCodeVoInfo> callBack) {
        // Posts the token with a fixed "teams-app" source and this device's id to the QR access
        // URL. The response is logged as JSON, then the parsed model or the error is relayed to
        // callBack when callBack is not null.
        IUserService service =
                RetrofitClient.newInstance().createService(IUserService.class);
        Map<String, Object> map = new HashMap<>();
        map.put("token", token);
        map.put("source", "teams-app");
        map.put("deviceId", CacheManager.getInstance().getDeviceId());
        service.requestQrCodeAccessResult(IUserService.QR_CODE_ACCESS_SCAN_REQUEST_URL, map)
                .enqueue(new ResultCallBack<ScanOneQrCodeVoInfo>() {
                    @Override
                    public void onResponse(ScanOneQrCodeVoInfo model) {
                        Log.d(TAG, "扫码页面onResponse: " + GsonUtil.getInstance().objToJson(model));
                        if (callBack != null) {
                            callBack.onResponse(model);
                        }
                    }

                    @Override
                    public void onError(ErrorCodeResult result) {
                        if (callBack != null) {
                            callBack.onError(result);
                        }
                    }
                });
    }
}
