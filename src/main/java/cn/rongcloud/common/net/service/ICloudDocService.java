/*
 * Retrofit endpoint for creating a document in a conversation: callers pass the full URL and a map
 * sent as the request body, and get back a BaseResult wrapping CreateDocInfo.
 */
package cn.rongcloud.common.net.service;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.BaseResult;
import cn.rongcloud.common.net.repo.CreateDocInfo;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * 文档
 */
public interface ICloudDocService {

    /**
     * Evaluated once when the interface is initialized, so a later change in what getBaseServer
     * returns does not alter this string.
     */
    String CREATE_DOC_IN_CONVERSATION = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/qfin-api/rce-app/teams_doc/createDoc";

    @POST
    Call<BaseResult<CreateDocInfo>> createDoc(
            @Url String url,
            @Body Map<String, Object> map
    );
}
