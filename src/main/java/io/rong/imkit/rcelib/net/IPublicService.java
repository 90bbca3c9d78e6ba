/*
 * Retrofit declarations for public accounts: the account list, one account's detail by uid, a
 * search of historical articles, and a report that an article was read. Every response is wrapped
 * in BaseResult.
 */
package io.rong.imkit.rcelib.net;

import cn.rongcloud.common.net.client.BaseResult;

import io.rong.imkit.model.PublicServiceAppInfo;
import io.rong.imkit.model.SearchArticleInfo;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The search and read-report calls take a free-form map as the request body, so callers choose the
 * field names and nothing here checks them.
 */
public interface IPublicService {
    /**
     * 获取公众号列表
     */
    @GET("rce-app/mp/app/list")
    Call<BaseResult<List<PublicServiceAppInfo>>> requestPublicServiceAppList();

    /**
     * 获取公众号详情
     *
     * @param appId 公众号ID
     */
    @GET("rce-app/mp/app/detail")
    Call<BaseResult<PublicServiceAppInfo>> requestPublicServiceAppDetailInfo(@Query("uid") String appId);

    /**
     * 搜索公众号历史消息
     */
    @POST("rce-app/search/articles")
    Call<BaseResult<List<SearchArticleInfo>>> searchArticleFromServer(@Body Map<String, Object> body);


    /**
     * 通知公众号已读
     */
    @POST("rce-app/mp/article/read")
    Call<BaseResult<Object>> requestArticleRead(@Body Map<String,Object> body);

}
