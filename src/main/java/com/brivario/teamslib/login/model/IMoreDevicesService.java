/*
 * Declares Retrofit endpoints for the multi-client settings: reading the device-manager status,
 * changing mobile notification, and locking or unlocking the PC client. Addresses are built from
 * the base server once, when the interface is first initialized, and passed to each method through
 * @Url.
 */
package com.brivario.teamslib.login.model;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.BaseRceResult;

import io.rong.imkit.model.DevicesManagerStatusInfo;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface IMoreDevicesService {

    // 多端查询
    String MULTI_CLIENT = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/usetting/multiclient/";
    // 修改接收通知
    String PUT_MOBILE_NOTIFY = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/usetting/multiclient/mobile_notify";
    // 锁定电脑
    String LOCK = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/multi_client/lock_screen";
    // 解锁电脑
    String UNLOCK= ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/multi_client/unlock_screen";



    @GET
    Call<BaseRceResult<DevicesManagerStatusInfo>> getDevicesManagerStatus(@Url String path);

    // 设置接收通知
    @PUT
    Call<BaseRceResult> setNotificationStatus(
            @Url String path,
            @Body Map<String, Object> params);

    @POST
    Call<BaseRceResult> setComputerLock(
            @Url String path,
            @Body Map<String, Object> params);

    @POST
    Call<BaseRceResult> setComputerUnLock(
            @Url String path,
            @Body Map<String, Object> params);


}
