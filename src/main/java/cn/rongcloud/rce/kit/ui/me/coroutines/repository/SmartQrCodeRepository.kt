/*
 * Gives coroutine callers five suspend requests on PersonalSmartCodeApi: refreshing and getting
 * the personal smart code, scanning a code, dining-hall single sign-on, and hiKQrCode. Each
 * request gets the API through Api.service, runs inside executeHttp from BaseRepository, and
 * returns an ApiResponse typed by its payload. No state is kept between calls, so they need no
 * order.
 */
package cn.rongcloud.rce.kit.ui.me.coroutines.repository

import cn.rongcloud.common.bean.ScanOneQrCodeVoInfo
import cn.rongcloud.common.net.kotlin.Api
import cn.rongcloud.common.net.kotlin.base.BaseRepository
import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import cn.rongcloud.rce.kit.ui.me.coroutines.api.PersonalSmartCodeApi
import cn.rongcloud.rce.kit.ui.me.coroutines.data.CustomOneQrCodeUserData
import cn.rongcloud.rce.kit.ui.me.coroutines.data.HikVersionQrCodeVoInfo
import cn.rongcloud.rce.kit.ui.me.coroutines.data.PersonalSmartCodeData

/**
 * 智能码数据仓库
 */
class SmartQrCodeRepository : BaseRepository() {

    /**
     * 刷新智能码
     */
    suspend fun refreshPersonalSmartCodeData(): ApiResponse<PersonalSmartCodeData> {
        return executeHttp {
            // Refresh yields PersonalSmartCodeData, while the get call below yields
            // CustomOneQrCodeUserData, so callers handle two different result types.
            Api.service(PersonalSmartCodeApi::class.java).refreshPersonalSmartCodeData()
        }
    }

    /**
     * 获取个人智能码
     */
    suspend fun getPersonalSmartCodeData(): ApiResponse<CustomOneQrCodeUserData> {
        return executeHttp {
            Api.service(PersonalSmartCodeApi::class.java).getPersonalSmartCodeData()
        }
    }

    /**
     *  扫描智能码 接口
     */
    suspend fun scanSmartCode(map: Map<String, String>): ApiResponse<ScanOneQrCodeVoInfo> {
        return executeHttp {
            // The map goes to the API as is, and its keys and values are not checked here.
            Api.service(PersonalSmartCodeApi::class.java).scanSmartCode(map)
        }
    }

    /**
     * 单点登录食堂
     */
    suspend fun ssoLoginDiningHall(platform: String): ApiResponse<Any> {
        return executeHttp {
            // platform is passed unchanged, and the payload is typed Any.
            Api.service(PersonalSmartCodeApi::class.java).ssoLoginDiningHall(platform)
        }
    }

    /**
     * 获取海康二维码
     */
    suspend fun hiKQrCode(): ApiResponse<HikVersionQrCodeVoInfo> {
        return executeHttp {
            Api.service(PersonalSmartCodeApi::class.java).hiKQrCode()
        }
    }

}
