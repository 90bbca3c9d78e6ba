/*
 * Declares the Retrofit endpoints used at splash time: permission queries, IM-token re-login, and
 * the search, customization and common-extension config fetches, each a suspend call returning
 * ApiResponse. The same paths also appear in ILoginApi, but here the authority query values are
 * fixed inside the path strings instead of being passed as parameters.
 */
package cn.rongcloud.rce.kit.ui.login.model

import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import com.brivario.teamslib.login.model.AppPermission
import io.rong.imkit.model.GetWayLoginInfo
import io.rong.imkit.rcelib.config.TeamsConfigInfo
import io.rong.imkit.rcelib.config.model.AppCommonExtendDataInfo
import io.rong.imkit.rcelib.config.model.SearchAndContactPermissionConfigInfo
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

interface ISplashApi {

    /**
     *  获取无线数据权限
     */
    @Headers("SubAppKey:teamsApp")
    @POST("token/authority/query?sub_app_key=teams_app")
    suspend fun requestAuthority(): ApiResponse<List<AppPermission>>

    /**
     * This call uses the same path as requestAuthority. It differs only in the added appKey
     * header, the SubAppKey value, and the open/teams query values.
     */
    @Headers("appKey:teams", "SubAppKey:open")
    @POST("token/authority/query?sub_app_key=open&app_key=teams")
    suspend fun requestPayAuthority(): ApiResponse<List<AppPermission>>

    /**
     * 用户 IM token 方式登录
     */
    @POST("token/im/login")
    suspend fun requestUserLoginGetWayRefreshToken(@Body queryMap: Map<String, String>): ApiResponse<GetWayLoginInfo>

    /**
     * 获取搜索需要检索的列表信息
     */
    @GET("rce-app/data/permission/config")
    suspend fun requestSearchAndContactPermissionConfig(): ApiResponse<SearchAndContactPermissionConfigInfo>

    /**
     * 获取企业定制配置
     */
    @GET("rce-app/customize_setting/app/list")
    suspend fun requestTeamsConfig(): ApiResponse<TeamsConfigInfo>


    /**
     * 获取应用通用扩展配置
     */
    @GET("rce-app/common_setting/app/getAppCommonExtendData")
    suspend fun requestAppSplashCommonSettingConfig(): ApiResponse<AppCommonExtendDataInfo>

}
