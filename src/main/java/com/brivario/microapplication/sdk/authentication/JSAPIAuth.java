/*
 * A singleton that checks an access token against the app permission list cached locally. It finds
 * the cached AppPermission whose permit code equals the appKey and builds a decrypt key from its
 * id and menu order. It then decrypts the token on a worker thread and succeeds only when the
 * result equals the appKey. On success the pair is recorded in authMap, which verify, getAuth and
 * deleteAuth read under the instance lock.
 */
package com.brivario.microapplication.sdk.authentication;

import android.text.TextUtils;

import cn.rongcloud.common.cache.TeamsCacheUtil;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.sp.EncryptManager;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;

import com.google.common.reflect.TypeToken;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.teamslib.login.model.AppPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSAPIAuth {

    private static final String TAG = "JSAPIAuth";

    /**
     * The instance is created once, by class initialization, on the first getInstance call.
     */
    private static class Instance {
        static JSAPIAuth jsapiAuth = new JSAPIAuth();
    }

    /**
     * Maps a key to a list of strings that saveAuth appends to. It is only touched inside
     * synchronized methods.
     */
    private final Map<String, List<String>> authMap = new HashMap<>();

    private JSAPIAuth() {
    }

    public static JSAPIAuth getInstance() {
        return Instance.jsapiAuth;
    }

    public void startAuthAsyn(String url, String appId, AuthConfig authConfig,
            AuthResultCallback callback) {
        // A null callback is allowed on every path; the result is then simply dropped.
        if (authConfig == null) {
            if (callback != null) {
                callback.onFail(ErrorCode.JSAPI_AUTH_FAIL);
            }
            return;
        }
        String appKey = authConfig.appKey;
        String accessToken = authConfig.accessToken;
        if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(accessToken)) {
            SLog.d("Teams-Log", TAG, "开始鉴权流程 startAuthAsyn appkey和token 两个都不为空", true);
            String menuPermission = TeamsCacheUtil.getInstance().getAppPayPermissionMenu();
            // The cached permission JSON is parsed into a list, and a null or empty result ends in
            // the failure path of decryptKey.
            List<AppPermission> permissions = (List<AppPermission>) GsonUtil.getInstance()
                    .fromJson(menuPermission, new TypeToken<List<AppPermission>>() {
                    }.getType());
            decryptKey(callback, permissions, appKey, accessToken);
        } else {
            if (callback != null) {
                callback.onFail(ErrorCode.JSAPI_AUTH_FAIL);
            }
        }

    }

    private void decryptKey(AuthResultCallback callback, List<AppPermission> list,
            String appKey, String accessToken) {
        // Failures found here call back on the caller's thread, while the decrypt outcome calls
        // back on the worker thread.
        if (list == null || list.isEmpty()) {
            SLog.d("Teams-Log", TAG, "开始鉴权流程 decryptKey 支付权限列表为空", true);
            handleFail(callback);
            return;
        }
        AppPermission permission = findMatchingPermission(list, appKey);
        if (permission == null) {
            SLog.d("Teams-Log", TAG, "开始鉴权流程 decryptKey 支付权限匹配失败", true);
            handleFail(callback);
            return;
        }
        // For a permission with id 12 and menu order 3, the key is 12-3.
        String key = generateDecryptKey(permission);
        ThreadManager.getInstance().runOnWorkThread(() -> {
            String r = EncryptManager.getInstance().decrypt(accessToken, key);
            // A null decrypt result does not equal the appKey, so it fails.
            if (appKey.equals(r)) {
                // The appKey is stored as the map key and the accessToken as its list entry, so
                // verify matches only with those two values in that order.
                saveAuth(appKey, accessToken);
                if (callback != null) {
                    callback.onSuccess(r);
                }
                return;
            }
            SLog.d("Teams-Log", TAG, "开始鉴权流程 decryptKey 解密拿到的结果与appKey不相同", true);
            handleFail(callback);
        });
    }

    private String generateDecryptKey(AppPermission permission) {
        return permission.getId() + "-" + permission.getMenuOrder();
    }

    private AppPermission findMatchingPermission(List<AppPermission> permissions,
            String appKey) {
        for (AppPermission permission : permissions) {
            // The first match wins; null entries and empty permit codes are skipped.
            if (permission != null && !TextUtils.isEmpty(permission.getPermitCode()) && permission.getPermitCode().equals(appKey)) {
                return permission;
            }
        }
        return null;
    }

    private void handleFail(AuthResultCallback callback) {
        if (callback != null) {
            callback.onFail(ErrorCode.JSAPI_AUTH_FAIL);
        }
    }

    public synchronized boolean verify(String url, String appId) {
        // An unknown key is false; otherwise the answer is whether the stored list contains the
        // given value.
        if (!authMap.containsKey(url)) {
            return false;
        } else {
            List list = getAuth(url);
            return list.contains(appId);
        }
    }

    public synchronized void saveAuth(String url, String appId) {
        List<String> list;
        // Repeated saves append duplicates; the list is never deduplicated.
        if (authMap.containsKey(url)) {
            list = authMap.get(url);
        } else {
            list = new ArrayList<>();
        }
        list.add(appId);
        authMap.put(url, list);
    }

    public synchronized List<String> getAuth(String url) {
        if (authMap.containsKey(url)) {
            // Returns the stored list itself. An unknown key gets a fresh empty list that is not
            // stored.
            return authMap.get(url);
        }
        return new ArrayList<>();
    }

    /**
     * Returns true only when an entry existed and was removed.
     */
    public synchronized boolean deleteAuth(String url) {
        if (authMap.containsKey(url)) {
            authMap.remove(url);
            return true;
        }
        return false;
    }
}
