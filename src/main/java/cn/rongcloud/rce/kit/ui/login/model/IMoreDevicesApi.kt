/*
 * Declares the Retrofit calls for managing the user's other signed-in clients: locking and
 * unlocking a computer's screen, setting mobile notifications while on PC, reading the
 * multi-device status, and kicking sessions offline.
 */
package cn.rongcloud.rce.kit.ui.login.model

import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import io.rong.imkit.model.DevicesManagerStatusInfo
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * Bodies are flat maps serialized as JSON. Only getDevicesManagerStatus returns a typed payload;
 * the other methods leave it as ApiResponse<*>.
 */
interface IMoreDevicesApi {

    /**
     * 更多设备中设备锁屏
     */
    @POST("user/multi_client/lock_screen")
    suspend fun setComputerLock(@Body params: Map<String, Int>): ApiResponse<*>

    /**
     * 更多设备中设备解锁屏
     */
    @POST("user/multi_client/unlock_screen")
    suspend fun setComputerUnLock(@Body params: Map<String, Int>): ApiResponse<*>

    /**
     * 更多设备中 PC 移动端通知状态设置
     */
    @PUT("usetting/multiclient/mobile_notify")
    suspend fun setNotificationStatus(@Body params: Map<String, Boolean>): ApiResponse<*>

    /**
     * 获取 PC 多设备状态信息
     */
    @GET("usetting/multiclient")
    suspend fun getDevicesManagerStatus(): ApiResponse<DevicesManagerStatusInfo>

    /**
     * 踢下线网页 PC
     */
    @POST("user/kickoff")
    suspend fun requestKickOffPC(@Body kickType: Map<String, Int>): ApiResponse<*>


}
