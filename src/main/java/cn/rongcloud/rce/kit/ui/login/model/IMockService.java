/*
 * Retrofit call for mock login: the @Url argument gives the full endpoint, and the map is sent as
 * the request body.
 */
package cn.rongcloud.rce.kit.ui.login.model;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.BaseResult;

import io.rong.imkit.model.GetWayLoginInfo;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface IMockService {
    /**
     * Computed once, when the interface is initialized, so a later change of server address does
     * not reach it.
     */
    String GETWAY_USER_TEST_LOGIN = ServerAddressManager.getInstance().getServerAddress().getIntranetServer()  + "/api/token/account/login/mock";

    @POST
    Call<BaseResult<GetWayLoginInfo>> startMockLogin(@Url String baseUrl, @Body Map<String, Object> param);
}
