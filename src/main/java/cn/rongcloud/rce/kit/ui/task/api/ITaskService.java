/*
 * Declares Retrofit calls for the task and assistant features, each taking its full address
 * through the @Url parameter and returning a BaseResult. The two POST calls send a map as the
 * request body, and the GET call sends a string map as query parameters. DAILY_REMIND_TASK gives a
 * ready address for the daily remind call.
 */
package cn.rongcloud.rce.kit.ui.task.api;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.BaseResult;
import cn.rongcloud.rce.kit.ui.task.model.DailyRemindTaskModel;

import io.rong.imkit.model.WorkNoticeMessageDocOrCustomerInfo;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ITaskService {

    /**
     * 保存智能助手反馈
     */
    @POST
    Call<BaseResult<Object>> requestIntelligenceAssistantFeedBackSave(@Url String url, @Body Map<String, Object> args);

    /**
     * The value is computed once, when the interface is first initialized, so a server address
     * changed later in the process is not seen here.
     */
    String DAILY_REMIND_TASK = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/task-manage/app/taskCenter/query/dailyRemindTask";

    /**
     * 获取每日提醒任务数量
     */
    @POST
    Call<BaseResult<DailyRemindTaskModel>> requestDailyRemindTask(@Url String url, @Body Map<String, Object> args);

    /**
     * 大福IM 查询相关联的参数项
     */
    @GET
    Call<BaseResult<WorkNoticeMessageDocOrCustomerInfo>> requestDaFuRelateData(@Url String url,
                                                                               @QueryMap Map<String, String> queryParams);
}
