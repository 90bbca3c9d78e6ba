/*
 * Declares the Retrofit endpoints behind login, logout, verification-code sign-in, PC QR-code
 * login, and the configuration and permission fetches around them. Every method is a suspend call
 * whose result comes wrapped in ApiResponse. The token/ gateway endpoints take free-form string
 * maps as JSON bodies, while the user/ login, refresh and security-login endpoints share one typed
 * LoginRequestBody. The four QR-code and VPN methods put the scanned token into the URL path. Both
 * authority queries hit the same path and differ only in their headers and query values.
 */
package cn.rongcloud.rce.kit.ui.login.model

import cn.rongcloud.common.bean.CertPinConfigResultInfo
import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import com.brivario.teamslib.login.model.AppPermission
import io.rong.imkit.model.EmailMsgCodeInfo
import io.rong.imkit.model.GetWayLoginInfo
import io.rong.imkit.model.LoginInfo
import io.rong.imkit.rcelib.config.TeamsConfigInfo
import io.rong.imkit.rcelib.config.model.AppCommonExtendDataInfo
import io.rong.imkit.rcelib.config.model.SearchAndContactPermissionConfigInfo
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime from these annotations, so a changed path string
 * changes the request URL with no compile error. Kotlin default arguments fill the query values
 * when callers omit them. For example, requestAuthority() posts to token/authority/query with
 * sub_app_key=teams_app and header SubAppKey:teamsApp, and getCertPinConfigResult() sends
 * version=0. Map bodies are not checked by the type system, so the key names each endpoint expects
 * are fixed only by the calling code. Methods typed ApiResponse<*> leave the payload untyped, so
 * callers can rely only on the wrapper itself.
 */
interface ILoginApi {

    /**
     * 用户登录原IM 退出登录
     */
    @POST("token/logout")
    suspend fun requestUserLogoutGetWay(): ApiResponse<Boolean>

    /**
     * 用户 IM token 方式登录
     */
    @POST("token/im/login")
    suspend fun requestUserLoginGetWayRefreshToken(@Body queryMap: Map<String, String>): ApiResponse<GetWayLoginInfo>

    /**
     * 用户登录[兼容secure token 模块]
     */
    @POST("user/login")
    suspend fun requestUserLogin(@Body loginInfo: LoginRequestBody): ApiResponse<LoginInfo>

    /**
     * 用户登出[兼容secure token 模块]
     */
    @POST("user/logout")
    suspend fun requestUserLogout(): ApiResponse<Boolean>

    /**
     * token 过期取密码解密利用 secure token 模块拿 IM token
     */
    @POST("user/login_refresh")
    suspend fun requestUserLoginRceRefresh(@Body loginInfo: LoginRequestBody): ApiResponse<LoginInfo>

    /**
     * 用户保密登录
     */
    @POST("user/security_login")
    suspend fun requestUserSecurityLogin(@Body loginInfo: LoginRequestBody): ApiResponse<LoginInfo>


    /**
     *  获取无线数据权限
     */
    @Headers("SubAppKey:teamsApp")

    @POST("token/authority/query")
    suspend fun requestAuthority(@Query("sub_app_key") subAppKey: String = "teams_app"): ApiResponse<List<AppPermission>>

    //支付分 oa 权限查询
    @Headers("appKey:teams", "SubAppKey:open")
    @POST("token/authority/query")
    suspend fun requestPayAuthority(@Query("sub_app_key") subAppKey: String = "open", @Query("app_key") appKey: String = "teams"): ApiResponse<List<AppPermission>>

    /**
     * 获取国家/地区区号列表
     */
    @GET("rce-app/openapi/countryCode/list")
    suspend fun requestAreaCodeList(): ApiResponse<List<MobileAreaCodeInfo>>

    /**
     * 获取企业定制配置
     */
    @GET("rce-app/customize_setting/app/list")
    suspend fun requestTeamsConfig(): ApiResponse<TeamsConfigInfo>

    /**
     * 获取证书配置
     */
    @GET("rce-app/certPin/pull")
    suspend fun getCertPinConfigResult(@Query("version") version: Long = 0L): ApiResponse<CertPinConfigResultInfo>

    /**
     * 请求邮箱验证码登录方式
     */
    @POST("token/email/login")
    suspend fun requestLoginGetWayByEmailMsgCode(@Body emailRequest: Map<String, String>): ApiResponse<GetWayLoginInfo>

    /**
     * 请求邮箱发送登录验证码
     */
    @POST("token/email/send")
    suspend fun sendEmailMsgCodeLogin(@Body emailRequest: Map<String, String>): ApiResponse<EmailMsgCodeInfo>

    /**
     * 请求手机短信发送登录验证码
     */
    @POST("token/sms/send")
    suspend fun sendMsgCodeLogin(@Body emailRequest: Map<String, String>): ApiResponse<Boolean>

    /**
     * 请求手机短信验证码登录
     */
    @POST("token/sms/login")
    suspend fun requestLoginGetWayByMsgCode(@Body emailRequest: Map<String, String>): ApiResponse<GetWayLoginInfo>

    /**
     * 用户登录/可以启动 Mock 模式 - 测试使用
     */
    @POST("api/token/account/login/mock")
    suspend fun startMockLogin(@Body mockBody: Map<String, String>): ApiResponse<GetWayLoginInfo>

    /**
     * PC 客户端扫码登录: 扫码登录二维码内容校验
     */
    @POST("user/qrcode/login/verify/{token}")
    suspend fun requestQRCodeLoginVerifyToken(@Path("token") token: String): ApiResponse<*>

    /**
     * PC 客户端扫码登录: VPN 登录场景实时同步信息
     */
    @GET("rce-app/zt/token/verify/{token}")
    suspend fun requestVPNLoginVerifyToken(@Path("token") token: String): ApiResponse<*>

    /**
     * PC 客户端扫码登录: 移动端确认
     */
    @POST("user/qrcode/login/confirm/{token}")
    suspend fun requestQRCodeLoginConfirm(@Path("token") token: String): ApiResponse<*>

    /**
     * PC 客户端扫码登录: 重置
     */
    @POST("user/qrcode/login/reset/{token}")
    suspend fun requestQRCodeLoginResetToken(@Path("token") token: String): ApiResponse<*>

    /**
     * 获取搜索需要检索的列表信息
     */
    @GET("rce-app/data/permission/config")
    suspend fun requestSearchAndContactPermissionConfig(): ApiResponse<SearchAndContactPermissionConfigInfo>


    /**
     * 获取应用通用扩展配置
     */
    @GET("rce-app/common_setting/app/getAppCommonExtendData")
    suspend fun requestAppCommonSettingConfig(): ApiResponse<AppCommonExtendDataInfo>


}
