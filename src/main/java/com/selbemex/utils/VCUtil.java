package com.selbemex.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.selbemex.webrtc.RTCManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Helpers of the conference SDK: hashing, asset copies, device checks, the texts shown for the
 * server's disconnect reasons, error reports and the SDK's licence check.
 */
public class VCUtil {
    private static final String TAG = "VCUtil";

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(:\\d{1,5})?$");

    /**
     * Answer of checkAuthorize.
     */
    public interface AuthorizeCallBack {
        void authorized();

        void unauthorized();
    }

    /**
     * The SDK's licence check. This build carries no licence for the SDK, so the check refuses:
     * the answer is always unauthorized (on the main thread), and the caller runs the SDK as it
     * does for an unauthorised copy.
     */
    public static void checkAuthorize(Context context, AuthorizeCallBack callBack) {
        if (callBack == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(callBack::unauthorized);
    }

    /**
     * Upper-case hex MD5 of the UTF-8 bytes; "" for null.
     */
    public static String MD5(String text) {
        if (text == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Copies an asset into the app's files dir under the same name, unless it is already there.
     * A missing asset is only logged.
     */
    public static void copyAssetsFileToFilesDir(Context context, String fileName) {
        File target = new File(context.getFilesDir(), fileName);
        if (target.exists()) {
            return;
        }
        try (InputStream in = context.getAssets().open(fileName);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.w(TAG, "copy asset " + fileName + " failed: " + e.getMessage());
        }
    }

    /**
     * "SELBEMEX-Android/<sdk version> (<model>; Android <release>; <device type>)".
     */
    public static String getUserAgent() {
        String version = TextUtils.isEmpty(RTCManager.VERSION_NAME) ? "1.0" : RTCManager.VERSION_NAME;
        String deviceType = TextUtils.isEmpty(RTCManager.DEVICE_TYPE) ? "Android" : RTCManager.DEVICE_TYPE;
        return "SELBEMEX-Android/" + version + " (" + Build.MODEL + "; Android " + Build.VERSION.RELEASE
                + "; " + deviceType + ")";
    }

    /**
     * True on a TV (television UI mode) or a tablet-sized screen (large or bigger).
     */
    public static boolean isTVorPad(Context context) {
        if (context == null) {
            return false;
        }
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Whether the app may show its floating call window over other apps.
     */
    public static boolean checkFloatPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    /**
     * A dotted IPv4 address, optionally with a port ("10.1.2.3", "10.1.2.3:5060").
     */
    public static boolean isIPAddress(String address) {
        return address != null && IPV4.matcher(address).matches();
    }

    /**
     * A participant's overlay name as shown on a tile: trimmed, "" when absent.
     */
    public static String formatName(String name) {
        return name == null ? "" : name.trim();
    }

    /**
     * The texts shown for the disconnect reasons the conference server and the SDK send, keyed by
     * the reason as sent.
     */
    public static Map<String, String> getTipsMessageMap() {
        Map<String, String> map = new HashMap<>();
        map.put("User initiated disconnect", "您已离开会议");
        map.put("Timer expired awaiting token refresh", "网络连接超时，已退出会议");
        map.put("Invalid TOKEN", "会议令牌无效，请重新加入");
        map.put("same account enter meeting again", "您的账号已在其他设备加入会议");
        map.put("Conference terminated by another participant", "会议已被主持人结束");
        map.put("Disconnected by another participant", "您已被主持人移出会议");
        return map;
    }

    /**
     * Opens (truncating) the echo-canceller dump file in the app's files dir and hands its
     * descriptor to the caller, which owns it from then on; -1 when it cannot be opened.
     */
    public static int getAecDumpFileFD() {
        RTCManager manager = RTCManager.getInstance();
        if (manager == null || manager.getContext() == null) {
            return -1;
        }
        File file = new File(manager.getContext().getFilesDir(), "audio.aecdump");
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
            return pfd.detachFd();
        } catch (IOException e) {
            Log.w(TAG, "open aecdump failed: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Records a failed SDK request (errType 1: joining, 2: other requests) in the log.
     */
    public static void reportError(int errType, String apiServer, String account, String displayName,
                                   String conference, String api, String message) {
        Log.e(TAG, "error type:" + errType + " server:" + apiServer + " account:" + account + " name:"
                + displayName + " conference:" + conference + " api:" + api + " message:" + message);
    }

    public static void reportError(int errType, String apiServer, String account, String displayName,
                                   String conference, String api, int code, String message) {
        reportError(errType, apiServer, account, displayName, conference, api, "code " + code + ", " + message);
    }
}
