/*
 * Ties a capture screen's lifecycle to its DecoratedBarcodeView and decides what a scanned code
 * does. onResume opens the camera only when the camera permission is granted, and
 * onRequestPermissionsResult does it once the permission is given. onPause and onDestroy release
 * the camera. decode starts a single-shot scan whose result reaches onScanned. That method beeps
 * and vibrates, then either returns the text to a calling screen or passes it to the static
 * handleQrCodeResult. handleQrCodeResult routes by prefix and closes the scanner, and other
 * screens may call it too.
 */
package com.brivario.teams.qrcode.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.WindowManager;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.ui.login.LoginToComputerActivity;

import com.google.zxing.ResultPoint;
import com.brivario.teams.qrcode.QRCodeResultActivity;
import com.brivario.teams.qrcode.qrcodemanager.QRCodeManager;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupSingleMemberInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.utils.RouteUtils;

import java.util.List;

/**
 * Runs the scanner of a capture screen: starts and stops the camera with the screen, decodes one
 * code at a time, then beeps and vibrates (QRCodeManager.QR_VOICE_MODE / QR_VIBRATE_MODE) and either
 * hands the text back to the screen that asked for a scan (extras SCAN_RESULT and
 * SCAN_RESULT_FORMAT, RESULT_OK) or acts on it with handleQrCodeResult.
 */
public class CaptureManager {

    private static final String TAG = "CaptureManager";
    public static final String SCAN_RESULT = "SCAN_RESULT";
    public static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
    private static final String PREFIX_HTTP = "http://";
    private static final String PREFIX_HTTPS = "https://";
    private static final String LOGIN_TOKEN = "login_token";
    private static final String LOGIN_PLATFORM = "login_platform";
    /**
     * Request code for the join-group screen started from a group code.
     */
    private static final int REQUEST_JOIN_GROUP = 1;

    private final Activity activity;
    private final DecoratedBarcodeView barcodeView;
    /**
     * Set in initializeFromIntent. It is true when the screen was started for a result.
     */
    private boolean returnResult;
    /**
     * Set in onDestroy so a result arriving later is ignored.
     */
    private boolean destroyed;
    /**
     * Created at the first beep, reused after that, and released in onDestroy.
     */
    private ToneGenerator tone;

    /**
     * Forwards each decoded code to onScanned and ignores the result points.
     */
    private final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            onScanned(result);
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    public CaptureManager(Activity activity, DecoratedBarcodeView barcodeView) {
        this.activity = activity;
        this.barcodeView = barcodeView;
    }

    /**
     * A screen started for a result gets the scanned text back; otherwise the text is acted on.
     */
    public void initializeFromIntent(Intent intent, Bundle savedInstanceState) {
        // Keeps the screen on while the scanner is shown.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // getCallingActivity is non-null only for a screen started for a result. This must run
        // before a scan ends, or the text is acted on instead of returned.
        returnResult = activity.getCallingActivity() != null;
    }

    /** Starts looking for one code. */
    public void decode() {
        // Single mode gives one code. Scanning again needs another decode call.
        barcodeView.decodeSingle(callback);
    }

    public void stopDecode() {
        barcodeView.stopDecoding();
    }

    public void onResume() {
        // Without the permission the camera stays closed until onRequestPermissionsResult reports
        // a grant.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        }
    }

    public void onPause() {
        barcodeView.pause();
    }

    public void onDestroy() {
        // Set before anything else so onScanned drops a result that is still queued.
        destroyed = true;
        barcodeView.pause();
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }

    /** Nothing of a scan is kept: a recreated screen starts a new scan. */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Walks both arrays up to the shorter one, and any granted camera entry resumes the view.
        // The request code is not checked.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.CAMERA.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                barcodeView.resume();
            }
        }
    }

    private void onScanned(BarcodeResult result) {
        // Results that arrive while the screen is finishing or destroyed are dropped.
        if (destroyed || activity.isFinishing()) {
            return;
        }
        beepAndVibrate();
        String text = result.getText();
        if (returnResult) {
            Intent data = new Intent();
            data.putExtra(SCAN_RESULT, text);
            // The format's enum name, for example QR_CODE.
            data.putExtra(SCAN_RESULT_FORMAT, result.getBarcodeFormat().toString());
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
            return;
        }
        handleQrCodeResult(activity, text);
    }

    private void beepAndVibrate() {
        if (QRCodeManager.QR_VOICE_MODE) {
            try {
                if (tone == null) {
                    // Notification stream at volume 80 of ToneGenerator's 0–100 range. If creation
                    // throws, tone stays null and the next scan tries again.
                    tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
                }
                // Beep of 150 ms.
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            } catch (RuntimeException e) {
                SLog.e("Teams-Log", TAG, "beep failed");
            }
        }
        if (QRCodeManager.QR_VIBRATE_MODE) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Vibration of 200 ms.
                vibrator.vibrate(200L);
            }
        }
    }

    /**
     * Acts on a scanned code: a group code (…/QR.html?key=rce://group/join?code&groupId&sharerId)
     * opens the group chat for a member and the join screen otherwise; RCE_LOGIN@token[@platform]
     * confirms a computer's login; RCE_USER@userId opens that person's profile;
     * VPN_360@params[@computerName] confirms a computer's VPN login; a web address opens in the web
     * screen; any other text is shown as it is. The scanning screen is closed afterwards.
     */
    public static void handleQrCodeResult(Activity activity, String result) {
        // A null activity or empty text does nothing, and the scanner stays open.
        if (activity == null || TextUtils.isEmpty(result)) {
            return;
        }
        // Group codes are checked first. Their handling is asynchronous and closes the scanner in
        // its callback, so this method returns here.
        if (QRCodeManager.isQRGroupAction(result)) {
            handleGroupCode(activity, result);
            return;
        }
        if (result.startsWith(QRCodeManager.PREFIX_LOGIN)) {
            // Splitting with limit 2 turns a remainder of T@P@Q into token T and platform P@Q.
            // Without an @, the platform falls back to the Other platform value.
            String[] parts = result.substring(QRCodeManager.PREFIX_LOGIN.length()).split("@", 2);
            Intent intent = new Intent(activity, LoginToComputerActivity.class);
            intent.putExtra(LOGIN_TOKEN, parts[0]);
            intent.putExtra(LOGIN_PLATFORM, parts.length > 1 ? parts[1] : QRCodeManager.PlatformType.Other.getPlatformType());
            activity.startActivity(intent);
        } else if (result.startsWith(QRCodeManager.PREFIX_USER)) {
            RouteUtils.routeToUserDetailActivity(activity, result.substring(QRCodeManager.PREFIX_USER.length()));
        } else if (result.startsWith(QRCodeManager.PREFIX_VPN)) {
            String[] parts = result.substring(QRCodeManager.PREFIX_VPN.length()).split("@", 2);
            // Same split. A missing computer name is passed as an empty string.
            RouteUtils.routeToVpnVerifyTokenToComputerActivity(activity, parts[0], parts.length > 1 ? parts[1] : "");
        } else {
            // Lowercased only for the prefix check. The unchanged text goes to the web screen.
            String lower = result.toLowerCase();
            if (lower.startsWith(PREFIX_HTTP) || lower.startsWith(PREFIX_HTTPS)) {
                RouteUtils.routeToWebActivity(activity, result);
            } else {
                // Any other text is shown as it is, under CaptureActivity's QR_RESULT key.
                Intent intent = new Intent(activity, QRCodeResultActivity.class);
                intent.putExtra(CaptureActivity.QR_RESULT, result);
                activity.startActivity(intent);
            }
        }
        // The scanner closes after the next screen has been started.
        finishScanner(activity);
    }

    private static void handleGroupCode(Activity activity, String result) {
        // Asks the server for the current user's membership in the group named by the code.
        final String groupId = QRCodeManager.getGroupIdByEncodeString(result);
        GroupTask.getInstance().getGroupMemberFromServer(groupId, CacheTask.getInstance().getUserId(), new SimpleResultCallback<GroupSingleMemberInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupSingleMemberInfo selfInfo) {
                if (selfInfo != null && selfInfo.getStatus() == GroupSingleMemberInfo.GroupMemberStatus.MEMBER) {
                    GroupInfo groupInfo = GroupTask.getInstance().getGroupInfoFromDbWithMember(groupId, false);
                    // The group name comes from the local database, falling back to the group id.
                    String title = groupInfo != null ? groupInfo.getName() : groupId;
                    IMTask.IMKitApi.startGroupChat(activity, groupId, title);
                } else {
                    // For a null answer or any other status, the join screen gets the whole
                    // scanned string.
                    RouteUtils.routeToJoinGroupStatusActivityForResult(activity, result, REQUEST_JOIN_GROUP);
                }
                finishScanner(activity);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode rceErrorCode) {
                super.onFailOnUiThread(rceErrorCode);
                // Only a not-found member leads to the join screen. Other errors just close the
                // scanner.
                if (RceErrorCode.GROUP_MEMBER_NOT_FOUND == rceErrorCode) {
                    RouteUtils.routeToJoinGroupStatusActivityForResult(activity, result, REQUEST_JOIN_GROUP);
                }
                finishScanner(activity);
            }
        });
    }

    private static void finishScanner(Activity activity) {
        // Only a CaptureActivity is closed, and only once. Other callers of handleQrCodeResult
        // stay open.
        if (activity instanceof CaptureActivity && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
