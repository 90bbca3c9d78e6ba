/*
 * Retrofit declarations for the two meeting-feedback endpoints; the paths are relative to the base
 * URL of the Retrofit client that creates the service.
 */
package io.rong.callkit.net;

import cn.rongcloud.common.net.client.BaseResult;

import io.rong.imkit.model.MeetingFeedbackRulesInfo;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ICallService {
    /**
     * The map is sent as the request body.
     */
    @POST("rce-app/meeting/feedback/save")
    Call<BaseResult> reportFeedbackErrors(@Body Map<String, Object> map);
    
    @GET("rce-app/meeting/feedback/getRules")
    Call<BaseResult<MeetingFeedbackRulesInfo>> getFeedbackRules();
}
