/*
 * Declares the Retrofit endpoints for login, logout, QR-code login, kicking off the PC client,
 * gateway SMS and token login, and fetching app configuration and permissions. Every method takes
 * its full address through @Url, so callers pass one of the constants here, formatting the %s ones
 * first. The constants read the server address from ServerAddressManager once, when the interface
 * is first initialized, so a server switched afterwards is not reflected in them. User, QR-code
 * and kick-off endpoints use the base server and mostly return BaseRceResult, while gateway and
 * config endpoints use the RCE server and return BaseResult.
 */
package com.brivario.teamslib.login.model;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.BaseRceResult;
import cn.rongcloud.common.net.client.BaseResult;

import io.rong.imkit.model.GetWayLoginInfo;
import io.rong.imkit.model.LoginInfo;
import io.rong.imkit.rcelib.config.TeamsConfigInfo;
import io.rong.imkit.rcelib.config.model.AppCommonExtendDataInfo;
import io.rong.imkit.rcelib.config.model.SearchAndContactPermissionConfigInfo;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ILoginService {

    /**
     * Interface fields are static and final, so these concatenations run once on first access, and
     * each later call uses the address captured then.
     */
    String USER_LOGIN = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/login";
    String USER_SECURITY_LOGIN = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/security_login";
    String USER_LOGIN_REFRESH = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/login_refresh";
    // 退出登录
    String USER_LOGOUT = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/logout";
    // 校验二维码
    String VERIFY_TOKEN = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/qrcode/login/verify/%s";
    // 重置二维码
    String RESET_TOKEN = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/qrcode/login/reset/%s";
    // 扫码登录确认
    String CONFIRM_LOGIN = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/qrcode/login/confirm/%s";
    // 踢出电脑端
    String KICK_OFF = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/kickoff";
    // 校验VPN token
    String VERIFY_VPN_TOKEN = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/zt/token/verify/%s";

    // 网关登录短信
    String GETWAY_USER_LOGIN_MSGCODE = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/token/sms/login";
    // 网关发送短信
    String GETWAY_USER_SEND_MSGCODE = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/token/sms/send";
    // 网关退出登录
    String GETWAY_USER_LOGOUT = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/token/logout";
    // 网关测试免密登录
    String GETWAY_USER_TEST_LOGIN = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/token/account/login/mock";
    // 网关自动刷新token
    String GETWAY_LOGIN_REFRESH_TOKEN_AUTO = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/token/im/login";
    // 网关查询权限
    String GETWAY_QUERY_AUTHORITY = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/token/authority/query";


    String CONFIG_CUSTOMIZE_SETTING = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/customize_setting/app/list";

    // 获取数据权限配置
    String CONFIG_CONTACT_SETTING = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/data/permission/config";

    // 获取常用设置
    String COMMON_SETTING_DATA = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/common_setting/app/getAppCommonExtendData";

    /**
     * The body map is sent through the client's converter as built by the caller; no key is
     * checked or added here.
     */
    @POST
    Call<BaseRceResult<LoginInfo>> requestUserLogin(@Url String path, @Body Map<String, Object> params);

    @POST
    Call<BaseRceResult<LoginInfo>> requestUserLoginRceRefresh(@Url String path, @Body Map<String, Object> params);

    @POST
    Call<BaseResult<GetWayLoginInfo>> requestLoginGetWayByMsgCode(@Url String path, @Body Map<String, Object> params);

    /**
     * Takes no body, so the POST carries only the address.
     */
    @POST
    Call<BaseResult<Boolean>> requestUserLogoutGetWay(@Url String path);

    @POST
    Call<BaseResult<GetWayLoginInfo>> requestUserLoginMock(@Url String path, @Body Map<String, Object> params);

    @POST
    Call<BaseResult<GetWayLoginInfo>> requestUserLoginGetWayRefreshToken(@Url String path, @Body Map<String, Object> params);

    @POST
    Call<BaseResult<Boolean>> sendMsgCodeLogin(@Url String path, @Body Map<String, Object> params);

    /**
     * The raw BaseResult and BaseRceResult types declare no payload type for these status-only
     * calls.
     */
    @GET
    Call<BaseResult> requestVPNLoginVerifyToken(@Url String path);

    @POST
    Call<BaseRceResult> requestQRCodeLoginVerifyToken(@Url String path);

    @POST
    Call<BaseRceResult> requestQRCodeLoginResetToken(@Url String path);

    @POST
    Call<BaseRceResult> requestQRCodeLoginConfirm(@Url String path);

    @POST
    Call<BaseRceResult> requestKickOffPC(@Url String path, @Body Map<String, Object> params);

    /**
     * Adds the fixed header SubAppKey: teamsApp to every request made through this method.
     */
    @Headers("SubAppKey:teamsApp")
    @POST
    Call<BaseResult<List<AppPermission>>> requestAuthority(@Url String path);

    @GET
    Call<BaseResult<TeamsConfigInfo>> requestTeamsConfig(@Url String path);

    @GET
    Call<BaseResult<SearchAndContactPermissionConfigInfo>> requestSearchAndContactPermissionConfig(@Url String path);

    @POST
    Call<BaseRceResult<Boolean>> requestUserLogout(@Url String path);

    @GET
    Call<BaseResult<AppCommonExtendDataInfo>> requestAppCommonSettingConfig(@Url String path);
}
