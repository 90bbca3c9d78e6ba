/*
 * Wraps the multi-device management calls (reading the switch status, setting notifications,
 * locking, unlocking and kicking off the PC) as suspend functions. Each builds an IMoreDevicesApi
 * proxy via Api.serviceRce and hands the request to BaseRepository's executeRceHttp, which yields
 * the ApiResponse. The class keeps no fields, so calls need no order.
 */
package cn.rongcloud.rce.kit.ui.login.repository

import cn.rongcloud.common.net.kotlin.Api
import cn.rongcloud.common.net.kotlin.base.BaseRepository
import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import cn.rongcloud.rce.kit.ui.login.model.IMoreDevicesApi
import io.rong.imkit.model.DevicesManagerStatusInfo

class MoreDevicesRepository : BaseRepository() {

    //获取多端管理开关状态
    suspend fun getDevicesManagerStatus(): ApiResponse<DevicesManagerStatusInfo> {
        // The proxy is created inside the lambda on every call rather than cached.
        return executeRceHttp {
            Api.serviceRce(IMoreDevicesApi::class.java).getDevicesManagerStatus()
        }
    }

    //多端管理通知状态
    suspend fun setNotificationStatus(map: MutableMap<String, Boolean>): ApiResponse<*> {
        // The caller's map is forwarded unchanged as the payload, and its keys are not checked
        // here.
        return executeRceHttp {
            Api.serviceRce(IMoreDevicesApi::class.java).setNotificationStatus(map)
        }
    }

    //多端管理锁屏状态
    suspend fun setComputerLock(map: MutableMap<String, Int>): ApiResponse<*> {
        // Lock, unlock and kick-off take Int-valued maps, unlike the Boolean map for
        // notifications.
        return executeRceHttp {
            Api.serviceRce(IMoreDevicesApi::class.java).setComputerLock(map)
        }
    }

    //多端管理解锁状态
    suspend fun setComputerUnLock(map: MutableMap<String, Int>): ApiResponse<*> {
        return executeRceHttp {
            Api.serviceRce(IMoreDevicesApi::class.java).setComputerUnLock(map)
        }
    }

    //多端管理踢出电脑端
    suspend fun requestKickOffPC(map: MutableMap<String, Int>): ApiResponse<*> {
        return executeRceHttp {
            Api.serviceRce(IMoreDevicesApi::class.java).requestKickOffPC(map)
        }
    }

}
