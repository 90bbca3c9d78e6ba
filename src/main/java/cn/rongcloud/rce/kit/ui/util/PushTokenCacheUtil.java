/*
 * Seeds the push SDK's local cache and resends vendor push tokens that are not yet marked as
 * reported. seedPushConfigCache stores the config, domain, enabled types and device id.
 * retryUnreportedTokens makes sure a device id and config exist, applies an optional navi token,
 * and stops if no token server is cached. Otherwise it hands each unreported non-RONG token to
 * PushManager.onReceiveToken, with appRetrying set for the length of the loop. Two entry points
 * call it, each at most once per process through its own AtomicBoolean: a main-thread call delayed
 * by 2.5 s, and a direct call after the IM connects. pruneStaleRongToken rewrites the cached list
 * without RONG entries.
 */
package cn.rongcloud.rce.kit.ui.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imlib.common.DeviceUtils;
import io.rong.push.PushManager;
import io.rong.push.PushType;
import io.rong.push.TokenBean;
import io.rong.push.common.PushCacheHelper;
import io.rong.push.pushconfig.PushConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Push token 缓存与补发工具。
 */
public final class PushTokenCacheUtil {
    private static final String TAG = "push信息";
    /**
     * Delay before the scheduled retry runs, in milliseconds.
     */
    private static final long RETRY_AFTER_TOKEN_MS = 2500L;

    /**
     * Set by the first scheduleRetryUnreportedTokens call and never reset, so only one delayed
     * retry is ever posted per process.
     */
    private static final AtomicBoolean delayedRetryUsed =
            new AtomicBoolean(false);
    /**
     * Same once-per-process guard for retryUnreportedTokensAfterImConnected, separate from the
     * delayed one, so both paths can each run once.
     */
    private static final AtomicBoolean imConnectedRetryUsed =
            new AtomicBoolean(false);
    /** 逐 token 真正触发 {@link PushManager#onReceiveToken} 期间为 true，避免再套补发 */
    private static final AtomicBoolean appRetrying = new AtomicBoolean(false);
    /**
     * Bound to the main looper, so the delayed retry runs on the main thread whatever thread
     * scheduled it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());


    private PushTokenCacheUtil() {
    }

    /**
     * Returns true only when one cached entry matches the type, the exact token string and the
     * reported flag together. Null or empty inputs and an empty cache give false.
     */
    public static boolean isTokenReported(Context context, PushType pushType, String token) {
        if (context == null || pushType == null || TextUtils.isEmpty(token)) {
            return false;
        }
        List<TokenBean> tokens = PushCacheHelper.getInstance().getToken(context.getApplicationContext());
        if (tokens == null) {
            return false;
        }
        for (TokenBean bean : tokens) {
            if (bean != null && bean.getType() == pushType
                    && token.equals(bean.getToken()) && bean.isReport()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否正在执行 {@link #retryUnreportedTokens} 逐 token 补发流程。
     */
    public static boolean isAppRetrying() {
        // scheduleRetryUnreportedTokens returns early while this is true, so a token callback
        // raised from inside the retry loop does not schedule another retry.
        return appRetrying.get();
    }

    /**
     * 把 push config、push domain、启用的推送类型和 deviceId 写入本地缓存。
     */
    public static void seedPushConfigCache(Context context, PushConfig pushConfig) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        PushCacheHelper cacheHelper = PushCacheHelper.getInstance();
        // A null config skips config, domain and types, but the device id step below still runs.
        if (pushConfig != null) {
            cacheHelper.savePushConfig(appContext, pushConfig);
            String pushDomain = pushConfig.getPushDomain();
            if (!TextUtils.isEmpty(pushDomain)) {
                cacheHelper.savePushDomain(appContext, pushDomain);
            }
            String encodedPushTypes = pushConfig.getEncodedEnabledPushTypes();
            if (!TextUtils.isEmpty(encodedPushTypes)) {
                cacheHelper.saveEnablePushTypes(appContext, encodedPushTypes);
            }
        }
        // The device id is written only when none is cached, so an existing id is never replaced.
        if (TextUtils.isEmpty(cacheHelper.getCachedDeviceId(appContext))) {
            String deviceId = DeviceUtils.getDeviceId(appContext);
            if (!TextUtils.isEmpty(deviceId)) {
                cacheHelper.cacheRongDeviceId(appContext, deviceId);
            }
        }
        SLog.d("Teams-Log", TAG, "seed push cache deviceId=" + cacheHelper.getCachedDeviceId(appContext)
                + " hasPushConfig=" + (cacheHelper.getPushConfig(appContext) != null));
    }

    /**
     * 把本地缓存的未上报 token 重新补发一次。
     */
    public static void retryUnreportedTokens(Context context, String naviToken) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        PushCacheHelper cacheHelper = PushCacheHelper.getInstance();
        if (TextUtils.isEmpty(cacheHelper.getCachedDeviceId(appContext))) {
            String deviceId = DeviceUtils.getDeviceId(appContext);
            if (!TextUtils.isEmpty(deviceId)) {
                cacheHelper.cacheRongDeviceId(appContext, deviceId);
            }
        }
        // The cache is filled from PushManager's in-memory config only when the cache has none.
        if (cacheHelper.getPushConfig(appContext) == null
                && PushManager.getInstance().getPushConfig() != null) {
            cacheHelper.savePushConfig(appContext, PushManager.getInstance().getPushConfig());
        }
        if (!TextUtils.isEmpty(naviToken)) {
            // This is applied before tokenServer is read below, so the check sees any server info
            // it stores.
            PushManager.getInstance().updatePushServerInfoFromToken(naviToken);
        }
        String tokenServer = cacheHelper.getTokenServer(appContext);
        // Returning here still counts as the attempt for whichever entry point called, since both
        // guards are set before this method runs.
        if (TextUtils.isEmpty(tokenServer)) {
            SLog.d("Teams-Log", TAG, "skip retry: tokenServer empty, wait IM connected / navi");
            return;
        }

        List<TokenBean> tokens = cacheHelper.getToken(appContext);
        if (tokens == null || tokens.isEmpty()) {
            SLog.d("Teams-Log", TAG, "retryUnreportedTokens: no cached tokens");
            return;
        }

        // Cleared in finally, so the flag drops even if onReceiveToken throws.
        appRetrying.set(true);
        int count = 0;
        try {
            for (TokenBean tokenBean : tokens) {
                // Skipped: null entries, untyped entries, RONG entries, entries already reported,
                // and empty tokens. For example, [RONG, vendor reported, vendor unreported with a
                // token] gives count 1.
                if (tokenBean == null || tokenBean.getType() == null
                        || tokenBean.getType() == PushType.RONG || tokenBean.isReport()
                        || TextUtils.isEmpty(tokenBean.getToken())) {
                    continue;
                }
                SLog.d("Teams-Log", TAG, "retry onReceiveToken type="
                        + tokenBean.getType() + " tokenLength=" + tokenBean.getToken().length());
                PushManager.getInstance().onReceiveToken(appContext, tokenBean.getType(),
                        tokenBean.getToken());
                count++;
            }
        } finally {
            appRetrying.set(false);
        }
        SLog.d("Teams-Log", TAG, "retryUnreportedTokens count=" + count
                + " configPushType=" + cacheHelper.getConfigPushType(appContext)
                + " tokenServerEmpty=false");
    }

    /**
     * 延迟补发一次未上报 token，整个进程内只执行一次。
     */
    public static void scheduleRetryUnreportedTokens(Context context, String naviToken) {
        // The appRetrying check comes before the compareAndSet, so a call made during a retry
        // returns without using up the one-time slot.
        if (context == null || appRetrying.get()) {
            return;
        }
        if (!delayedRetryUsed.compareAndSet(false, true)) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        // The lambda keeps the naviToken of the first successful call. Later calls with other
        // tokens are ignored.
        MAIN.postDelayed(() -> retryUnreportedTokens(appContext, naviToken), RETRY_AFTER_TOKEN_MS);
    }

    /**
     * 在 IM connect 之后，再给一次补发机会。
     */
    public static void retryUnreportedTokensAfterImConnected(Context context, String naviToken) {
        if (context == null) {
            return;
        }
        if (!imConnectedRetryUsed.compareAndSet(false, true)) {
            SLog.d("Teams-Log", TAG, "IM connected retry already used, skip");
            return;
        }
        // Runs at once on the caller's thread, unlike the scheduled path.
        retryUnreportedTokens(context, naviToken);
    }

    /**
     * 移除本地缓存中仍为 {@link PushType#RONG} 的 token 条目。
     *
     * @return 是否写入了新的缓存列表
     */
    public static boolean pruneStaleRongToken(Context context) {
        // Passing null leaves the purge decision to the configured push type alone.
        return pruneStaleRongToken(context, null);
    }

    /**
     * @param activePushTypeOrNull 本次上报触发类型；它或 config 中的推送类型为非 RONG 的厂商类型时才剔除 RONG 条目；可传 null。
     */
    public static boolean pruneStaleRongToken(Context context, PushType activePushTypeOrNull) {
        if (context == null) {
            return false;
        }
        Context app = context.getApplicationContext();
        PushType configured = PushCacheHelper.getInstance().getConfigPushType(app);
        // Pruning happens only if either the given type or the configured type is a non-RONG
        // vendor. For example, null given and RONG configured returns false with the cache
        // untouched.
        boolean purge = (activePushTypeOrNull != null && activePushTypeOrNull != PushType.RONG)
                || (configured != null && configured != PushType.RONG);
        if (!purge) {
            return false;
        }
        List<TokenBean> tokens = PushCacheHelper.getInstance().getToken(app);
        if (tokens == null || tokens.isEmpty()) {
            return false;
        }
        List<TokenBean> filtered = new ArrayList<>(tokens.size());
        boolean changed = false;
        for (TokenBean t : tokens) {
            // Null entries are left out of the filtered list, but they do not mark a change on
            // their own. A list with nulls and no RONG entries is therefore not rewritten.
            if (t == null) {
                continue;
            }
            if (t.getType() == PushType.RONG) {
                changed = true;
                continue;
            }
            filtered.add(t);
        }
        if (!changed) {
            return false;
        }
        // Saved only after at least one RONG entry was removed, and the method then returns true.
        PushCacheHelper.getInstance().saveToken(app, filtered);
        SLog.d("Teams-Log", TAG, "prune stale RONG token, config=" + configured
                + " active=" + activePushTypeOrNull + " left=" + filtered.size());
        return true;
    }

}
