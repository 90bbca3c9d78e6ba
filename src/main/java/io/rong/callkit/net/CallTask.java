/*
 * Sends meeting-feedback requests through a Retrofit service and reports the outcomes as EventBus
 * events instead of return values. Callers reach the single shared instance through getInstance,
 * which also rebuilds the static service before handing it out. reportFeedbackError posts a
 * ReportVideoQualityFeedbackDataEvent on both success and failure. requestFeedbackRules posts a
 * CallingEvent.CallingQualityFeedbackRules only when the request succeeds, so subscribers hear
 * nothing when it fails.
 */
package io.rong.callkit.net;

import cn.rongcloud.common.net.client.BaseResult;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.event.actionevent.ReportVideoQualityFeedbackDataEvent;
import io.rong.imkit.model.MeetingFeedbackRulesInfo;
import io.rong.imkit.model.VideoCallQualityFeedbackErrorDataInfo;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class CallTask {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Created eagerly when the class loads. The static service field is only filled by
     * getInstance, which is the only way callers obtain this instance.
     */
    private static CallTask task = new CallTask();
    private static ICallService iCallingService;

    public static CallTask getInstance() {
        // Each call replaces the service with a new one from a fresh RetrofitClient, so the
        // methods use whichever service the most recent getInstance created.
        iCallingService = RetrofitClient.newInstance().createService(ICallService.class);
        return task;
    }

    public void reportFeedbackError(VideoCallQualityFeedbackErrorDataInfo requestData) {
        // A null request returns at once, without a network call or an event.
        if (requestData == null) {
            return;
        }
        // These keys become the fields of the JSON body, through the @Body parameter of
        // reportFeedbackErrors.
        Map<String, Object> map = new HashMap<>();
        map.put("category", requestData.getCategory());
        map.put("subcategory", requestData.getSubcategory());
        map.put("bugFlag", requestData.getBugFlag());
        map.put("appOs", requestData.getAppOs());
        map.put("appVersion", requestData.getAppVersion());
        map.put("meetingType", requestData.getMeetingType());
        map.put("meetingNo", requestData.getMeetingNo());
        map.put("checkedBug", requestData.getCheckedBug());

        Call<BaseResult> call = iCallingService.reportFeedbackErrors(map);
        call.enqueue(new ResultCallBack() {
            @Override
            public void onResponse(Object result) {
                SLog.d("Teams-Log", TAG, "获取 上报成功");
                ReportVideoQualityFeedbackDataEvent event = new ReportVideoQualityFeedbackDataEvent(true);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onError(ErrorCodeResult error) {
                SLog.d("Teams-Log", TAG, "获取 上报失败：" + error.errorMsg);
                // The failure event carries the server's error code and message, so subscribers
                // can tell it apart from the success form built with only true.
                ReportVideoQualityFeedbackDataEvent event = new ReportVideoQualityFeedbackDataEvent(false, error.errorCode, error.errorMsg);
                EventBus.getDefault().post(event);
            }
        });
    }

    public void requestFeedbackRules() {
        Call<BaseResult<MeetingFeedbackRulesInfo>> rules = iCallingService.getFeedbackRules();
        // Asynchronous; the rules arrive only through the event posted in onResponse.
        rules.enqueue(new ResultCallBack<MeetingFeedbackRulesInfo>() {
            @Override
            public void onResponse(MeetingFeedbackRulesInfo response) {
                CallingEvent.CallingQualityFeedbackRules event = new CallingEvent.CallingQualityFeedbackRules(true);
                event.setRulesInfo(response);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onError(ErrorCodeResult error) {

            }
        });
    }

}
