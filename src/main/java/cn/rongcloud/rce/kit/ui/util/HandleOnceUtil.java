/*
 * Runs a set of one-time actions for the current user, gated by a flag stored in CacheManager
 * under the user id. handle creates a manual customer through UserTask and clears IM notification
 * quiet hours. It then records the flag and reports push receipt data. The report reads the cached
 * vendor tokens from PushCacheHelper and prefers the token of the configured push type. It posts
 * that token with the device id and provider name to an address from UniformAuth and ignores the
 * reply.
 */
package cn.rongcloud.rce.kit.ui.util;

import android.text.TextUtils;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.env.EnvResolver;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.net.client.BaseResult;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.net.service.IUserService;

import com.brivario.teamslib.config.UniformAuth;

import io.rong.imkit.RongIM;
import io.rong.imkit.rcelib.SettingTask;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imlib.RongIMClient;
import io.rong.push.PushType;
import io.rong.push.TokenBean;
import io.rong.push.common.PushCacheHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HandleOnceUtil {

    /**
     * The two earlier calls and the report are fired without waiting for their results. The flag
     * is set no matter how they turn out.
     */
    public static void handle() {
        boolean handled = CacheManager.getInstance().getOnceHandled(CacheManager.getInstance().getUserId());
        if (handled) {
            return;
        }
        createTeamsManualCustomer();
        removeNotificationQuiteHours();
        // The flag is written before the report runs, so a report that is skipped or fails is not
        // tried again on later calls for the same user.
        CacheManager.getInstance().cacheOnceHandle(CacheManager.getInstance().getUserId());
        reportAndroidPushReceiptInfo();
    }

    /**
     * 上报安卓推送回执信息（设备 token、设备 id、推送厂商），仅在生产环境且配置了上报地址时执行
     */
    private static void reportAndroidPushReceiptInfo() {
        String reportUrl = UniformAuth.getInstance().getAndroidPushReceiptApi();
        if (!EnvResolver.isProdEnv() || TextUtils.isEmpty(reportUrl)){
            return;
        }
        IUserService userService = RetrofitClient.newInstance().createService(IUserService.class);
        // Pruning runs before the cache is read. With a non-RONG configured type, RONG entries are
        // dropped from the stored list first.
        PushTokenCacheUtil.pruneStaleRongToken(BaseApplication.getContext());
        PushType pushType = PushCacheHelper.getInstance().getConfigPushType(BaseApplication.getContext());
        // brand starts as the configured type's name and follows the vendor whose token is sent
        // when the token is taken from another vendor's entry.
        String brand = pushType == null ? null : pushType.getName();
        String brandPath = null;
        List<TokenBean> token = PushCacheHelper.getInstance().getToken(BaseApplication.getContext());

        Map<String, Object> params = new HashMap<>();
        if (null != token) {
            // 找到已缓存的触发的推送方式的token
            for (TokenBean tokenBean : token) {
                // The first pass looks only for the entry whose type name equals the configured
                // type's name. RONG entries are never chosen in either pass.
                if (tokenBean != null && tokenBean.getType() != null && tokenBean.getType() != PushType.RONG) {
                    if (tokenBean.getType().getName().equals(brand)) {
                        brandPath = tokenBean.getToken();
                        break;
                    }

                }
            }
            // 没找到触发的推送方式的token，找另外一个厂商的
            if (null == brandPath) {
                // Fallback pass: takes the first non-RONG entry with a non-empty token. For
                // example, with cached entries [RONG, vendor A] and vendor B configured, the first
                // pass finds nothing, so A's token is sent and brand becomes A's name.
                for (TokenBean tokenBean : token) {
                    if (tokenBean != null && tokenBean.getType() != null && tokenBean.getType() != PushType.RONG
                            && !TextUtils.isEmpty(tokenBean.getToken())) {
                        brandPath = tokenBean.getToken();
                        brand = tokenBean.getType().getName();
                        break;
                    }
                }
            }
            // The key is present only when a token list exists, and its value can still be null
            // when neither pass matched.
            params.put("deviceToken", brandPath);
        }
        params.put("deviceId", PushCacheHelper.getInstance().getCachedDeviceId(BaseApplication.getContext()));
        // Null when no push type is configured and no fallback entry set it.
        params.put("deviceProvider", brand);
        // Both callbacks are empty, so the outcome is not logged and a failed report is not
        // retried.
        userService.postObject(reportUrl, params).enqueue(new Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
            }

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
            }
        });
    }

    private static void createTeamsManualCustomer() {
        UserTask.getInstance().createTeamsManualCustomer();
    }

    private static void removeNotificationQuiteHours() {
        RongIM.getInstance().removeNotificationQuietHours(new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                // Only on success is the local quiet-hours setting cleared through SettingTask
                // with null and 0. On error nothing is done, and since the once flag is already
                // set, it is not retried.
                SettingTask.getInstance().updateNotificationQuiteHours(null, 0);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
    }
}
