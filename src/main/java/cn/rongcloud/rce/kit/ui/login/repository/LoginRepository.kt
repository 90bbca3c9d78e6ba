/*
 * Wraps each login, logout, verification-code, QR-code, permission and configuration endpoint of
 * ILoginApi as a suspend function, so callers must invoke them from a coroutine. Every method
 * builds a fresh ILoginApi proxy inside a lambda and passes that lambda to one of two
 * BaseRepository wrappers, returning the resulting ApiResponse unchanged. Proxies from
 * Api.serviceRce are always paired with executeRceHttp, and proxies from Api.service always with
 * executeHttp, so a new endpoint should keep the same pairing. The class holds no state of its
 * own, so its calls have no required order.
 */
package cn.rongcloud.rce.kit.ui.login.repository

import cn.rongcloud.common.bean.CertPinConfigResultInfo
import cn.rongcloud.common.manager.ServerAddressManager
import cn.rongcloud.common.net.kotlin.Api
import cn.rongcloud.common.net.kotlin.base.BaseRepository
import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import cn.rongcloud.rce.kit.ui.login.model.ILoginApi
import cn.rongcloud.rce.kit.ui.login.model.LoginRequestBody
import cn.rongcloud.rce.kit.ui.login.model.MobileAreaCodeInfo
import com.brivario.teamslib.login.model.AppPermission
import io.rong.imkit.model.EmailMsgCodeInfo
import io.rong.imkit.model.GetWayLoginInfo
import io.rong.imkit.model.LoginInfo
import io.rong.imkit.rcelib.config.TeamsConfigInfo
import io.rong.imkit.rcelib.config.model.AppCommonExtendDataInfo
import io.rong.imkit.rcelib.config.model.SearchAndContactPermissionConfigInfo

/**
 * 描述：登录模块数据仓库
 */
class LoginRepository : BaseRepository() {

    /**
     * Account login goes through the Rce service and wrapper and yields LoginInfo, unlike the
     * gateway logins below, which yield GetWayLoginInfo.
     */
    suspend fun requestUserLogin(map: LoginRequestBody): ApiResponse<LoginInfo> {
        return executeRceHttp {
            Api.serviceRce(ILoginApi::class.java).requestUserLogin(map)
        }
    }

    suspend fun requestUserSecurityLogin(map: LoginRequestBody): ApiResponse<LoginInfo> {
        return executeRceHttp {
            Api.serviceRce(ILoginApi::class.java).requestUserSecurityLogin(map)
        }
    }

    /**
     * Gateway requests take a plain string map, so the keys it must carry are set by the caller
     * and ILoginApi, not checked here.
     */
    suspend fun requestUserLoginGetWayRefreshToken(map: Map<String, String>): ApiResponse<GetWayLoginInfo> {
        return executeHttp {
            Api.service(ILoginApi::class.java).requestUserLoginGetWayRefreshToken(map)
        }
    }

    suspend fun requestLoginGetWayByMsgCode(map: Map<String, String>): ApiResponse<GetWayLoginInfo> {
        return executeHttp {
            Api.service(ILoginApi::class.java).requestLoginGetWayByMsgCode(map)
        }
    }

    suspend fun requestLoginGetWayByEmailMsgCode(map: Map<String, String>): ApiResponse<GetWayLoginInfo> {
        return executeHttp {
            Api.service(ILoginApi::class.java).requestLoginGetWayByEmailMsgCode(map)
        }
    }

    suspend fun sendMsgCodeLogin(map: Map<String, String>): ApiResponse<Boolean> {
        return executeHttp {
            Api.service(ILoginApi::class.java).sendMsgCodeLogin(map)
        }
    }

    suspend fun sendEmailMsgCodeLogin(map: Map<String, String>): ApiResponse<EmailMsgCodeInfo> {
        return executeHttp {
            Api.service(ILoginApi::class.java).sendEmailMsgCodeLogin(map)
        }
    }

    /**
     * This gateway logout and requestUserLogout below are separate requests to different services,
     * and neither method calls the other.
     */
    suspend fun requestUserLogoutGetWay(): ApiResponse<Boolean> {
        return executeHttp {
            Api.service(ILoginApi::class.java).requestUserLogoutGetWay()
        }
    }

    suspend fun requestUserLogout(): ApiResponse<Boolean> {
        return executeRceHttp {
            Api.serviceRce(ILoginApi::class.java).requestUserLogout()
        }
    }

    /**
     * Refreshes the Rce login with the same LoginRequestBody type used by requestUserLogin and
     * returns the same LoginInfo type.
     */
    suspend fun requestUserLoginRceRefresh(map: LoginRequestBody): ApiResponse<LoginInfo> {
        return executeRceHttp {
            Api.serviceRce(ILoginApi::class.java).requestUserLoginRceRefresh(map)
        }
    }

    /**
     * The QR-code verify, reset and confirm calls return ApiResponse<*>, so callers get no typed
     * payload and can only inspect the response wrapper itself.
     */
    suspend fun requestQRCodeLoginVerifyToken(token: String): ApiResponse<*> {
        return executeRceHttp {
            Api.serviceRce(ILoginApi::class.java).requestQRCodeLoginVerifyToken(token)
        }
    }

    /**
     * Unlike the QR-code token calls around it, VPN token verification goes through the gateway
     * service and executeHttp.
     */
    suspend fun requestVPNLoginVerifyToken(token: String): ApiResponse<*> {
        return executeHttp {
            Api.service(ILoginApi::class.java).requestVPNLoginVerifyToken(token)
        }
    }

    suspend fun requestQRCodeLoginResetToken(token: String): ApiResponse<*> {
        return executeRceHttp {
            Api.serviceRce(ILoginApi::class.java).requestQRCodeLoginResetToken(token)
        }
    }

    suspend fun requestQRCodeLoginConfirm(token: String): ApiResponse<*> {
        return executeRceHttp {
            Api.serviceRce(ILoginApi::class.java).requestQRCodeLoginConfirm(token)
        }
    }

    /**
     * Permission and configuration lookups take no arguments; each call sends a new request, since
     * nothing is cached in this class.
     */
    suspend fun requestAuthority(): ApiResponse<List<AppPermission>> {
        return executeHttp {
            Api.service(ILoginApi::class.java).requestAuthority()
        }
    }

    suspend fun requestPayAuthority(): ApiResponse<List<AppPermission>> {
        return executeHttp {
            Api.service(ILoginApi::class.java).requestPayAuthority()
        }
    }

    suspend fun requestTeamsConfig(): ApiResponse<TeamsConfigInfo> {
        return executeHttp {
            Api.service(ILoginApi::class.java).requestTeamsConfig()
        }
    }

    suspend fun requestSearchAndContactPermissionConfig(): ApiResponse<SearchAndContactPermissionConfigInfo> {
        return executeHttp {
            Api.service(ILoginApi::class.java).requestSearchAndContactPermissionConfig()
        }
    }

    suspend fun requestAppCommonSettingConfig(): ApiResponse<AppCommonExtendDataInfo> {
        return executeHttp {
            Api.service(ILoginApi::class.java).requestAppCommonSettingConfig()
        }
    }

    suspend fun requestAreaCodeList(): ApiResponse<List<MobileAreaCodeInfo>> {
        return executeHttp {
            Api.service(ILoginApi::class.java).requestAreaCodeList()
        }
    }

    suspend fun startMockLogin(map: Map<String, String>): ApiResponse<GetWayLoginInfo> {
        // Mock login is sent to the configured intranet server
        val baseUrl = ServerAddressManager.getInstance().serverAddress.intranetServer
        // The address is read on each call, so a change in ServerAddressManager applies to the
        // next mock login; this is the only method that passes an explicit base URL to
        // Api.service.
        return executeHttp {
            Api.service(baseUrl, ILoginApi::class.java).startMockLogin(map)
        }
    }

    /**
     * Certificate pin configuration is fetched through the default gateway service, like the other
     * configuration requests.
     */
    suspend fun getCertPinConfigResult(): ApiResponse<CertPinConfigResultInfo> {
        return executeHttp {
            Api.service(ILoginApi::class.java).getCertPinConfigResult()
        }
    }

}
