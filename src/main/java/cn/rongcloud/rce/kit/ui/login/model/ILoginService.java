/*
 * Declares the Retrofit calls for user login, refresh and logout, QR-code and gateway token login,
 * verification-code sending, permission queries and app configuration, alongside the full URLs
 * that callers pass as each call's @Url argument. Every URL constant prefixes a path with a server
 * address from ServerAddressManager: the /user paths use the base server, and the /token and
 * /rce-app paths use the rce server. A caller picks a constant, fills any %s placeholder, and adds
 * a Map body where one is declared. The caller then executes or enqueues the returned Call, which
 * sends nothing until then.
 */
package cn.rongcloud.rce.kit.ui.login.model;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.BaseRceResult;
import cn.rongcloud.common.net.client.BaseResult;

import com.brivario.teamslib.login.model.AppPermission;

import io.rong.imkit.model.EmailMsgCodeInfo;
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


    //用户登录
    /**
     * 用户登录
     *
     * @param url
     * @param body
     * @return
     */
    @POST
    Call<BaseRceResult<LoginInfo>> requestUserLogin(@Url String url, @Body Map<String, Object> body);


    /**
     * Interface fields are implicitly static final and are computed once, when the interface is
     * first initialized. These addresses therefore hold whatever server ServerAddressManager
     * reports at that moment, and no constant here picks up a later change of server.
     */
    String USER_LOGIN = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/login";
    String USER_SECURITY_LOGIN = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/security_login";


    //用户登录刷新 token
    /**
     * 用户登录刷新 token
     *
     * @param url
     * @param body
     * url: HTTP/POST 请求地址: /user/login_refresh
     * @return
     */
    @POST
    Call<BaseRceResult<LoginInfo>> requestUserLoginRceRefresh(@Url String url, @Body Map<String, Object> body);

    /**
     * This is the /user/login_refresh path documented on requestUserLoginRceRefresh, which answers
     * with the same BaseRceResult<LoginInfo> wrapper as the first login.
     */
    String USER_LOGIN_REFRESH = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/login_refresh";


    //用户登出
    /**
     * 用户登出
     * url HTTP/POST 请求地址: /user/logout
     *
     * @param url
     * @return
     */
    @POST
    Call<BaseRceResult<Boolean>> requestUserLogout(@Url String url);

    String USER_LOGOUT = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/logout";


    //验证VPN登录
    /**
     * 验证VPN登录
     *
     * @return
     */
    @GET
    Call<BaseResult> requestVPNLoginVerifyToken(@Url String url);


    /**
     * All three of these constants end in %s and must go through String.format before use. For
     * example, String.format(VERIFY_TOKEN, "abc") gives the base server followed by
     * /user/qrcode/login/verify/abc. If the constant is not formatted, the placeholder stays in
     * the path.
     */
    String VERIFY_TOKEN = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/qrcode/login/verify/%s";
    String RESET_TOKEN = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/qrcode/login/reset/%s";
    String CONFIRM_LOGIN = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/user/qrcode/login/confirm/%s";

    /**
     * 二维码登录验证 token 合法性
     *
     * @param url
     * @return
     */
    @POST
    Call<BaseRceResult> requestQRCodeLoginVerifyToken(@Url String url);

    /**
     * 二维码登录刷新 token
     *
     * @param url
     * @return
     */
    @POST
    Call<BaseRceResult> requestQRCodeLoginResetToken(@Url String url);

    /**
     * 登录确认
     *
     * @param url
     * @return
     */
    @POST
    Call<BaseRceResult> requestQRCodeLoginConfirm(@Url String url);


    /**
     * VPN登录验证 token 合法性
     */
    String VERIFY_VPN_TOKEN = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/zt/token/verify/%s";


    //公共接口
    //1、手机号验证码登录
    /**
     * 手机号验证码登录
     *
     * @param url
     * @param body
     * @return
     */
    @POST
    Call<BaseResult<GetWayLoginInfo>> requestLoginGetWayByMsgCode(@Url String url, @Body Map<String, Object> body);

    /**
     * 手机号验证码登录
     */
    String GETWAY_USER_LOGIN_MSGCODE = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/token/sms/login";

    //2、发送验证码
    /**
     * 发送验证码
     *
     * @param url
     * @param body
     * @return
     */
    @POST
    Call<BaseResult<Boolean>> sendMsgCodeLogin(@Url String url, @Body Map<String, Object> body);

    /**
     * Sending an SMS code yields only a Boolean inside BaseResult, a shape that SendMsgCodeResult
     * can carry alongside an ErrorCodeResult.
     */
    String GETWAY_USER_SEND_MSGCODE = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/token/sms/send";

    //3、发送邮箱验证码
    /**
     * 发送邮箱验证码
     *
     * @param url
     * @param body
     * @return
     */
    @POST
    Call<BaseResult<EmailMsgCodeInfo>> sendEmailMsgCodeLogin(@Url String url, @Body Map<String, Object> body);

    /**
     * The email send call returns an EmailMsgCodeInfo rather than a bare Boolean, so its caller
     * gets data back and not only success or failure.
     */
    String GETWAY_USER_EMAIL_SEND_MSGCODE = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/token/email/send";

    //4、邮箱验证码登录
    String GETWAY_USER_EMAIL_LOGIN_MSGCODE = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/token/email/login";

    //5.1、登出
    /**
     * 登出
     *
     * @param url
     * @return
     */
    @POST
    Call<BaseResult<Boolean>> requestUserLogoutGetWay(@Url String url);

    /**
     * This gateway logout is on the rce server, while USER_LOGOUT is on the base server. Reaching
     * both endpoints takes one call to each.
     */
    String GETWAY_USER_LOGOUT = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/token/logout";

    //五:Token刷新
    //5.2、Token刷新
    /**
     * Token刷新
     *
     * @param url
     * @param body
     * @return
     */
    @POST
    Call<BaseResult<GetWayLoginInfo>> requestUserLoginGetWayRefreshToken(@Url String url, @Body Map<String, Object> body);

    /**
     * The path is /token/im/login even though the constant is named for automatic token refresh.
     * The refresh call declared above it posts a Map body and is typed to return a
     * GetWayLoginInfo.
     */
    String GETWAY_LOGIN_REFRESH_TOKEN_AUTO = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/token/im/login";

    //查询权限
    //6.1、查询权限
    /**
     * SubAppKey 为 “teamsApp”
     *
     * @param url
     * @return
     */
    @Headers("SubAppKey:teamsApp")
    @POST
    Call<BaseResult<List<AppPermission>>> requestAuthority(@Url String url);

    String GETWAY_QUERY_AUTHORITY = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/token/authority/query";

    //6.2、查询开通币权限
    /**
     * @param url
     * @return
     */
    @Headers({"appKey:teams", "SubAppKey:open"})
    @POST
    Call<BaseResult<List<AppPermission>>> requestPayAuthority(@Url String url);

    //6.3、 mock 登录
    /**
     * mock 登录
     *
     * @param url
     * @param body
     * @return
     */
    @POST
    Call<BaseResult<GetWayLoginInfo>> requestUserLoginMock(@Url String url, @Body Map<String, Object> body);


    /**
     * 自定义设置列表
     */
    String CONFIG_CUSTOMIZE_SETTING = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/customize_setting/app/list";


    /**
     * 联系人、搜索发起私聊/群组的配置
     */
    String CONFIG_CONTACT_SETTING = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/data/permission/config";

    /*
     * 查询App公共配置信息
     */
    String COMMON_SETTING_DATA = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/common_setting/app/getAppCommonExtendData";

    /**
     * 6.4、手机号验证码登录配置项
     * 无参数
     *
     * @param url
     * @return
     */
    @GET
    Call<BaseResult<TeamsConfigInfo>> requestTeamsConfig(@Url String url);

    /**
     * 联系人、搜索发起私聊/群组配置，
     *
     * @param configUrl
     * @return
     */
    @GET
    Call<BaseResult<SearchAndContactPermissionConfigInfo>> requestSearchAndContactPermissionConfig(@Url String configUrl);

    /**
     * Like the other configuration GETs, this call declares no parameters besides the URL, so
     * anything the server needs must already be in that address.
     */
    @GET
    Call<BaseResult<AppCommonExtendDataInfo>> requestAppCommonSettingConfig(@Url String url);

    /**
     * 获取所有国家区号列表接口
     */
    String GET_MOBILE_AREA_CODE_LIST = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/openapi/countryCode/list";

    /**
     * The list elements are the MobileAreaCodeInfo type that MobileAreaCodeAdapter binds as
     * +regionCode with the Chinese name.
     */
    @GET
    Call<BaseResult<List<MobileAreaCodeInfo>>> requestAreaCodeList(@Url String url);

}
