/*
 * Fetches an encrypted token for the teams VPN login through one shared instance. loginWithToken
 * only delegates to getTeamsToken. getTeamsToken enqueues a ticket request against an address
 * built from the current rce server and relays the outcome to the caller's callback. The instance
 * also carries a SASE state that starts as Stopped and is not changed here.
 */
package com.brivario.teamslib.vpn.yunshu

import cn.rongcloud.common.manager.ServerAddressManager
import cn.rongcloud.common.net.client.ErrorCodeResult
import cn.rongcloud.common.net.client.ResultCallBack
import cn.rongcloud.common.net.client.RetrofitClient
import cn.rongcloud.common.net.service.IUserService
import cn.rongcloud.common.util.log.SLog
import com.elnerel.sase.data.SaseStateEnum

class YunShuVpnUtils private constructor() {
    private val iUserService: IUserService =
        RetrofitClient.newInstance().createService(IUserService::class.java)

    var currentState: SaseStateEnum = SaseStateEnum.Stopped

    fun loginWithToken(callback: ResultCallBack<String?>) {
        getTeamsToken(callback)
    }

    /**
     * 获取 teams 加密参数 token
     */
    fun getTeamsToken(callBack: ResultCallBack<String?>) {
        iUserService.getTicket(GET_TEAMS_TOKEN)
            .enqueue(object : ResultCallBack<String?>() {
                override fun onResponse(data: String?) {
                    if (data.isNullOrEmpty()) {
                        printTAG("teams token获取失败：data 为空")
                        // An empty or null payload is reported through onError with code 999
                        // instead of being passed on, so the caller's onResponse only receives a
                        // non-empty token.
                        callBack.onError(ErrorCodeResult.valueOf(999, "token is empty"))
                    } else {
                        callBack.onResponse(data)
                    }
                }

                override fun onError(errorCodeResult: ErrorCodeResult) {
                    printTAG("teams token获取失败：code：" + errorCodeResult.errorCode + ";" + errorCodeResult.errorMsg)
                    callBack.onError(errorCodeResult)
                }
            })
    }


    companion object {
        private const val TAG: String = "YunShuVpnUtils"

        private fun printTAG(msg: String) {
            SLog.d("Teams-Vpn", "${TAG}", msg, true)
        }

        /**
         * This is a getter, not a stored value, so the address is rebuilt on each request and
         * follows any later change to the server address.
         */
        private val GET_TEAMS_TOKEN: String
            get() = ServerAddressManager.getInstance().serverAddress
                .rceServer + "/token/generate/temEncrypt"

        @Volatile
        private var instance: YunShuVpnUtils? = null

        @JvmStatic
        fun getInstance(): YunShuVpnUtils {
            // Double-checked locking: the volatile field lets this unlocked check skip the lock
            // once the instance is set, and the second check inside the lock stops two threads
            // that both saw null from each creating an instance.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = YunShuVpnUtils()
                    }
                }
            }
            return instance!!
        }

        const val YUN_SHU_LOGIN_SUCCESS_DATA: String = "yunShuLoginSuccessConfig"
    }
}
