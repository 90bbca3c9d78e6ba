/*
 * Exposes network requests for a login token, permission lists and configuration data as suspend
 * functions. Each one hands a single ISplashApi call to the inherited executeHttp and returns the
 * ApiResponse it yields. The service is fetched through Api.service inside every call. No state is
 * kept between methods, so they can be called in any order or concurrently.
 */
package cn.rongcloud.rce.kit.ui.login.repository

import cn.rongcloud.common.net.kotlin.Api
import cn.rongcloud.common.net.kotlin.base.BaseRepository
import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import cn.rongcloud.rce.kit.ui.login.model.ISplashApi
import com.brivario.teamslib.login.model.AppPermission
import io.rong.imkit.model.GetWayLoginInfo
import io.rong.imkit.rcelib.config.TeamsConfigInfo
import io.rong.imkit.rcelib.config.model.AppCommonExtendDataInfo
import io.rong.imkit.rcelib.config.model.SearchAndContactPermissionConfigInfo

class SplashRepository : BaseRepository() {

    /**
     * The map goes to ISplashApi unchanged; which keys it needs is decided by that interface, not
     * here.
     */
    suspend fun requestUserLoginGetWayRefreshToken(map: Map<String, String>): ApiResponse<GetWayLoginInfo> {
        return executeHttp { Api.service(ISplashApi::class.java).requestUserLoginGetWayRefreshToken(map) }
    }

    /**
     * The payload may still be missing (ApiResponse.payload), so callers must handle a missing
     * permission list.
     */
    suspend fun requestAuthority(): ApiResponse<List<AppPermission>> {
        return executeHttp { Api.service(ISplashApi::class.java).requestAuthority() }
    }
    /**
     * Uses a separate endpoint from requestAuthority, though both return the same element type.
     */
    suspend fun requestPayAuthority(): ApiResponse<List<AppPermission>> {
        return executeHttp { Api.service(ISplashApi::class.java).requestPayAuthority() }
    }

    suspend fun requestTeamsConfig(): ApiResponse<TeamsConfigInfo> {
        return executeHttp { Api.service(ISplashApi::class.java).requestTeamsConfig() }
    }

    suspend fun requestSearchAndContactPermissionConfig(): ApiResponse<SearchAndContactPermissionConfigInfo> {
        return executeHttp { Api.service(ISplashApi::class.java).requestSearchAndContactPermissionConfig() }
    }

    /**
     * Like the other config calls, it takes no arguments.
     */
    suspend fun requestAppSplashCommonSettingConfig(): ApiResponse<AppCommonExtendDataInfo> {
        return executeHttp { Api.service(ISplashApi::class.java).requestAppSplashCommonSettingConfig() }
    }
}
