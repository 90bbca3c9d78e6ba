/*
 * Retrofit service whose calls take the full endpoint address per call through @Url; user info and
 * the VPN token use GET, while the ticket and telnet calls use POST.
 */
package cn.rongcloud.common.net.client;

import cn.rongcloud.common.net.repo.VpnInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface IUserService {

    /**
     * 获取用户基本信息
     *
     * @param url 接口地址
     * @return 用户基本信息
     */
    @GET
    Call<User> getUserBaseInfo(@Url String url);

    @GET
    Call<BaseResult<VpnInfo>> getVpnToken(@Url String url);

    @POST
    Call<BaseResult<String>> getTicket(@Url String url);

    @POST
    Call<BaseResult> telnet(@Url String url);
}
