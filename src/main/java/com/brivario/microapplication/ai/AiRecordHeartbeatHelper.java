/*
 * Keeps a server-side meeting task alive by sending a refresh request for one task id at once and
 * then every 60 seconds on the main looper. start sets the running id and posts tickRunnable,
 * which calls requestRefresh and reposts itself until runningTaskId becomes empty; stop, or a
 * start with another id, removes pending ticks, cancels the last enqueued call and clears the id.
 * Responses are only logged, so a failed refresh does not end the loop. getTaskInfo is a separate
 * one-off query whose result is only logged.
 */
package com.brivario.microapplication.ai;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.BaseResult;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.net.client.RetrofitClientNoSSL2;
import cn.rongcloud.utils.GsonUtil;

import com.brivario.microapplication.ai.bean.TingwuGetTaskInfoResponse;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Ai灵记 纪听心跳：每分钟调用一次 PUT /agni/v1/meetings/{taskId}/refresh。
 */
public final class AiRecordHeartbeatHelper {

    private static final String TAG = "AiRecordHeartbeat";
    private static final long INTERVAL_MS = 60_000L;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final RequestBody EMPTY_BODY = RequestBody.create(JSON, new byte[0]);

    /**
     * Bound to the main looper, so every tick and its requestRefresh run on the main thread
     * whichever thread called start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because ticks read it on the main thread while start and stop may write it from
     * another thread.
     */
    private volatile String runningTaskId;
    /**
     * Holds only the most recently enqueued refresh, which is the one stopInternal cancels.
     */
    private Call<BaseResult<Object>> inflightCall;

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // An empty id ends the loop: the runnable returns without reposting.
            if (TextUtils.isEmpty(runningTaskId)) {
                return;
            }
            requestRefresh(runningTaskId);
            // Reposts as soon as the request is enqueued, so the interval does not wait for the
            // response.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    private static final class Holder {
        private static final AiRecordHeartbeatHelper INSTANCE = new AiRecordHeartbeatHelper();
    }

    public static AiRecordHeartbeatHelper getInstance() {
        return Holder.INSTANCE;
    }

    private AiRecordHeartbeatHelper() {
    }

    /** 立即起一轮心跳并按 60s 间隔循环；同 taskId 已在运行时忽略 */
    public synchronized void start(String taskId) {
        if (TextUtils.isEmpty(taskId)) {
            Log.w(TAG, "Ai灵记start ignored, empty taskId");
            return;
        }
        // Same id already running: no second loop and no extra immediate refresh.
        if (TextUtils.equals(taskId, runningTaskId)) {
            return;
        }
        // Passing false skips the stop log, since this switches to another task rather than
        // stopping.
        stopInternal(false);
        runningTaskId = taskId;
        Log.d(TAG, "Ai灵记heartbeat start taskId=" + taskId);
        // 立即发一次，再进入周期
        handler.post(tickRunnable);
    }

    /** 停止心跳 */
    public synchronized void stop() {
        stopInternal(true);
    }

    private void stopInternal(boolean sendCancelLog) {
        // Removing queued ticks ends the loop for the previous id.
        handler.removeCallbacks(tickRunnable);
        if (inflightCall != null) {
            inflightCall.cancel();
            inflightCall = null;
        }
        if (sendCancelLog && runningTaskId != null) {
            Log.d(TAG, "Ai灵记heartbeat stop taskId=" + runningTaskId);
        }
        runningTaskId = null;
    }

    private void requestRefresh(String taskId) {
        // The base address is read on every tick, so a changed address takes effect at the next
        // refresh.
        String rce = ServerAddressManager.getInstance().getServerAddress().getRceServer();
        if (TextUtils.isEmpty(rce)) {
            Log.e(TAG, "Ai灵记refresh skipped, empty rceServer");
            // A missing address skips only this tick; the loop keeps reposting.
            return;
        }
        final String url = rce + "/agni/v1/meetings/" + taskId + "/refresh";
        Log.d(TAG, "Ai灵记纪听心跳接口PUT " + url);
        IAiMinutesService service = RetrofitClient.newInstance().createService(IAiMinutesService.class);
        Call<BaseResult<Object>> call = service.refreshAiMinutes(url);
        inflightCall = call;
        call.enqueue(new Callback<BaseResult<Object>>() {
            @Override
            public void onResponse(Call<BaseResult<Object>> call, Response<BaseResult<Object>> response) {
                BaseResult<Object> body = response.body();
                int code = body != null ? body.getCode() : response.code();
                String msg = body != null ? body.getMsg() : response.message();
                // Success needs a 2xx status and either no parsed body or body code 0; code and
                // message come from the body when present, otherwise from the HTTP response.
                if (response.isSuccessful() && (body == null || code == 0)) {
                    Log.d(TAG, "Ai灵记refresh ok taskId=" + taskId);
                } else {
                    Log.w(TAG, "Ai灵记refresh fail http=" + response.code() + " code=" + code + " msg=" + msg);
                }
            }

            @Override
            public void onFailure(Call<BaseResult<Object>> call, Throwable t) {
                Log.w(TAG, "Ai灵记refresh error taskId=" + taskId + " " + t.getMessage());
            }
        });
    }

    public void getTaskInfo(String taskId) {
        if (TextUtils.isEmpty(taskId)) {
            return ;
        }
        final String url = "https://tingwu.cn-beijing.aliyuncs.com/openapi/tingwu/v2/tasks/" + taskId;
        // Uses a different client from the refresh call, and nothing from the response is stored.
        IAiMinutesService service = RetrofitClientNoSSL2.newInstance().createService(IAiMinutesService.class);
        Call<TingwuGetTaskInfoResponse> call = service.getTaskInfo(url);
        call.enqueue(new Callback<TingwuGetTaskInfoResponse>() {

            @Override
            public void onResponse(Call<TingwuGetTaskInfoResponse> call, Response<TingwuGetTaskInfoResponse> response) {
                TingwuGetTaskInfoResponse body = response.body();
                String code = body != null ? body.getCode() : String.valueOf(response.code());
                String msg = body != null ? body.getMessage() : response.message();
                // Here the body code is a string, so success compares it with "0".
                if (response.isSuccessful() && (body == null || TextUtils.equals(code,"0"))) {
                    Log.d(TAG, "纪听 getTaskInfo refresh ok taskId=" + taskId);
                    Log.d(TAG, "纪听 getTaskInfo TingwuGetTaskInfoResponse=" +GsonUtil.getInstance().objToJson(body));
                } else {
                    Log.w(TAG, "纪听 getTaskInfo refresh fail http=" + response.code() + " code=" + code + " msg=" + msg);
                }
            }

            @Override
            public void onFailure(Call<TingwuGetTaskInfoResponse> call, Throwable t) {
                Log.w(TAG, "纪听 getTaskInfo error taskId=" + taskId + " " + t.getMessage());
            }

        });

    }

}
