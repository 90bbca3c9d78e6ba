package com.brivario.microapplication.ai;

import cn.rongcloud.common.net.client.BaseResult;

import com.brivario.microapplication.ai.bean.TingwuGetTaskInfoResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Url;

/**
 * RCE AI 会议纪要服务接口
 */
public interface IAiMinutesService {

    /**
     * 获取 AI 纪要任务信息
     * URL 完全动态，由调用方传入
     */
    @GET
    Call<TingwuGetTaskInfoResponse> getTaskInfo(@Url String url);


    /**
     * 刷新 AI 纪要
     * URL 完全动态，由调用方传入
     */
    @PUT
    Call<BaseResult<Object>> refreshAiMinutes(@Url String url);

}
