/*
 * Declares Retrofit calls for a user's other signed-in clients: reading the multi-client status,
 * updating the mobile notification setting, locking or unlocking a computer client's screen, and
 * kicking it off. Every method takes its full address through @Url. Each address is a constant
 * built from ServerAddressManager's base server once, when the interface is initialized. All
 * results are wrapped in BaseRceResult, and only the status read declares a typed payload.
 */
package cn.rongcloud.rce.kit.ui.login.model;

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


    //获取登录设备数量
    //1、获取登录设备数量
    /**
     * 获取数量：GET /usetting/multiclient
     */
    String MULTI_CLIENT = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/usetting/multiclient";

    /**
     * This is the only GET here and the only call with a typed result; the others return a raw
     * BaseRceResult.
     */
    @GET
    Call<BaseRceResult<DevicesManagerStatusInfo>> getDevicesManagerStatus(@Url String url);

    //2、通知匹配第三方终端免登状态
    /**
     * 通知匹配第三方终端免登状态
     * URI ：/usetting/multiclient/mobile_notify
     *
     * @param url
     * @param body
     * @return
     */
    @PUT
    Call<BaseRceResult> setNotificationStatus(@Url String url, @Body Map<String, Object> body);

    /**
     * setNotificationStatus is the only PUT, and its Map body is serialized by the converter
     * configured on the Retrofit instance.
     */
    String PUT_MOBILE_NOTIFY = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/usetting/multiclient/mobile_notify";


    //锁定操作
    //2.1、锁定
    /**
     * 锁定：POST /user/multi_client/lock_screen
     *
     * @param url
     * @param body
     * @return
     */
    @POST
    Call<BaseRceResult> setComputerLock(@Url String url, @Body Map<String, Object> body);

    String LOCK = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/multi_client/lock_screen";

    //2.2、解锁
    /**
     * POST /user/multi_client/unlock_screen
     *
     * @param url
     * @param body
     * @return
     */
    @POST
    Call<BaseRceResult> setComputerUnLock(@Url String url, @Body Map<String, Object> body);

    /**
     * Lock and unlock both take a Map<String, Object> body and differ only in their URL path.
     */
    String UNLOCK = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/multi_client/unlock_screen";

    //2.3、踢下线
    /**
     * POST /user/kickoff
     *
     * @param url
     * @param body
     * @return
     */
    @POST
    Call<BaseRceResult> requestKickOffPC(@Url String url, @Body Map<String, Object> body);

    /**
     * The kick-off call also posts a Map body, which carries whatever identifies the client to
     * remove.
     */
    String KICK_OFF = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/kickoff";


}
