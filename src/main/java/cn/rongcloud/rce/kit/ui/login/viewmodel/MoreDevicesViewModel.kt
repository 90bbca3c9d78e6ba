/*
 * Backs a screen that manages a user's other signed-in devices: the notification switch, the PC
 * lock and the PC kick-off. Each server action posts loading true, starts a coroutine in
 * viewModelScope and calls a suspend method on the repository. It then maps the success, empty or
 * failed result onto the LiveData fields. Notification state is not held here but in the shared
 * DevicesManagerTask LiveData, so other observers of that singleton see every change. Push-receive
 * status skips the repository and goes through RongIMClient callbacks.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import cn.rongcloud.common.net.client.ErrorCodeResult
import cn.rongcloud.common.net.kotlin.bean.ApiEmptyResponse
import cn.rongcloud.common.net.kotlin.bean.ApiFailedResponse
import cn.rongcloud.common.net.kotlin.bean.ApiSuccessResponse
import cn.rongcloud.rce.kit.ui.login.repository.MoreDevicesRepository
import cn.rongcloud.utils.GsonUtil
import io.rong.imkit.message.RCEMultiClientMessage
import io.rong.imkit.model.DevicesManagerStatusInfo
import io.rong.imkit.rcelib.DevicesManagerTask
import io.rong.imlib.IRongCoreEnum
import io.rong.imlib.RongIMClient
import kotlinx.coroutines.launch

class MoreDevicesViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created on first use and reused by every request from this ViewModel.
     */
    private val moreDevicesRepository by lazy {
        MoreDevicesRepository()
    }

    /**
     * Set true before each request and back to false in every result branch. postValue only
     * delivers the latest value, so a fast true-then-false pair may reach observers as just false.
     */
    val loadingLiveData = MutableLiveData<Boolean>()
    /**
     * Carries the failed response's error only when it is non-null; success and empty results
     * never post here.
     */
    val toastLiveData = MutableLiveData<ErrorCodeResult>()
    /**
     * True means the PC is locked. It is written by the status fetch, by locking and by unlocking.
     */
    val lockLiveData = MutableLiveData<Boolean>()
    /**
     * Only ever posted true, after a kick-off request that did not fail.
     */
    val kickOffLiveData = MutableLiveData<Boolean>()

    /**
     * 获取多端设备管理状态
     */
    fun getDevicesManagerStatus() {
        loadingLiveData.postValue(true)
        viewModelScope.launch {
            when (val result = moreDevicesRepository.getDevicesManagerStatus()) {
                is ApiSuccessResponse -> {
                    loadingLiveData.postValue(false)
                    // The success payload is treated as DevicesManagerStatusInfo before any of its
                    // fields are read.
                    val devicesManagerStatusInfo = result.payload as DevicesManagerStatusInfo
                    Log.d(
                        "1213",
                        "多设备getDevicesManagerStatus: ${
                            GsonUtil.getInstance().objToJson(devicesManagerStatusInfo)
                        }"
                    )
                    // Only the "multiclient" scope is applied; any other scope changes nothing
                    // beyond clearing loading.
                    if (devicesManagerStatusInfo.scope == "multiclient") {
                        if (!devicesManagerStatusInfo.data.isNullOrEmpty()) {
                            // Entries are applied in list order, and names other than the two
                            // below are ignored. If a name appears twice, the later value wins.
                            devicesManagerStatusInfo.data.forEach {
                                when (it.name) {
                                    "pc_lock_screen" -> {
                                        // parseBoolean is case-insensitive and returns true only
                                        // for "true"; "TRUE" gives true, while "1", "yes" or null
                                        // give false.
                                        lockLiveData.postValue(java.lang.Boolean.parseBoolean(it.value))
                                    }

                                    "mobile_notify" -> {
                                        // 更新本地通知状态
                                        DevicesManagerTask.getInstance().getNotificationLiveData()
                                            .postValue(java.lang.Boolean.parseBoolean(it.value))
                                    }

                                    else -> {
                                    }
                                }
                            }
                        }
                    }
                }

                is ApiEmptyResponse -> {
                    // An empty result only clears loading and leaves lock and notification state
                    // as they were.
                    loadingLiveData.postValue(false)
                }

                is ApiFailedResponse -> {
                    loadingLiveData.postValue(false)
                    if (result.errorCodeResult != null) {
                        toastLiveData.postValue(result.errorCodeResult)
                    }
                }
            }
        }
    }


    // 设置移动端通知状态
    fun setNotificationStatus(isNotify: Boolean) {
        loadingLiveData.postValue(true)
        viewModelScope.launch {
            val map = mutableMapOf<String, Boolean>()
            // The request carries the single key "value" set to the requested switch state.
            map["value"] = isNotify

            when (val result = moreDevicesRepository.setNotificationStatus(map)) {
                is ApiSuccessResponse -> {
                    loadingLiveData.postValue(false)
                    // Shared notification state changes only after the server accepts the request,
                    // so a failure leaves the previous value in place.
                    DevicesManagerTask.getInstance().getNotificationLiveData().postValue(isNotify)
                }

                is ApiEmptyResponse -> {
                    loadingLiveData.postValue(false)
                    // An empty result counts as success here, just as it does for the lock and
                    // kick-off calls.
                    DevicesManagerTask.getInstance().getNotificationLiveData().postValue(isNotify)
                }

                is ApiFailedResponse -> {
                    loadingLiveData.postValue(false)
                    if (result.errorCodeResult != null) {
                        toastLiveData.postValue(result.errorCodeResult)
                    }
                }
            }
        }
    }


    // 锁定设备
    fun setComputerLock() {
        loadingLiveData.postValue(true)
        viewModelScope.launch {
            val map = mutableMapOf<String, Int>()
            // The lock request names the PC platform, using the platform value from
            // RCEMultiClientMessage.
            map["platform"] = RCEMultiClientMessage.PlatformType.PC.value

            when (val result = moreDevicesRepository.setComputerLock(map)) {
                is ApiSuccessResponse -> {
                    loadingLiveData.postValue(false)
                    lockLiveData.postValue(true)
                }

                is ApiEmptyResponse -> {
                    loadingLiveData.postValue(false)
                    lockLiveData.postValue(true)
                }

                is ApiFailedResponse -> {
                    loadingLiveData.postValue(false)
                    // A failed lock posts false so that a switch flipped optimistically by the UI
                    // goes back to unlocked.
                    lockLiveData.postValue(false)
                    if (result.errorCodeResult != null) {
                        toastLiveData.postValue(result.errorCodeResult)
                    }
                }
            }
        }
    }

    // 取消锁定
    fun setComputerUnLock() {
        loadingLiveData.postValue(true)
        viewModelScope.launch {
            val map = mutableMapOf<String, Int>()
            map["platform"] = RCEMultiClientMessage.PlatformType.PC.value

            when (val result = moreDevicesRepository.setComputerUnLock(map)) {
                is ApiSuccessResponse -> {
                    loadingLiveData.postValue(false)
                    // Success and empty results both mark the PC unlocked.
                    lockLiveData.postValue(false)
                }

                is ApiEmptyResponse -> {
                    loadingLiveData.postValue(false)
                    lockLiveData.postValue(false)
                }

                is ApiFailedResponse -> {
                    loadingLiveData.postValue(false)
                    // Unlike a failed lock, a failed unlock leaves lockLiveData untouched, so it
                    // keeps its last posted value.
                    if (result.errorCodeResult != null) {
                        toastLiveData.postValue(result.errorCodeResult)
                    }
                }
            }
        }
    }

    // 请求踢出PC
    fun requestKickOffPC(type: Int) {
        loadingLiveData.postValue(true)
        viewModelScope.launch {
            val map = mutableMapOf<String, Int>()
            // The caller's type is sent as given, without any check in this method.
            map["type"] = type

            when (val result = moreDevicesRepository.requestKickOffPC(map)) {
                is ApiSuccessResponse -> {
                    loadingLiveData.postValue(false)
                    kickOffLiveData.postValue(true)
                }

                is ApiEmptyResponse -> {
                    loadingLiveData.postValue(false)
                    kickOffLiveData.postValue(true)
                }

                is ApiFailedResponse -> {
                    loadingLiveData.postValue(false)
                    if (result.errorCodeResult != null) {
                        toastLiveData.postValue(result.errorCodeResult)
                    }
                }
            }
        }
    }

    //---------------------IMLib SDK------------------
    /**
     * 获取推送服务是否接收的状态
     */
    fun getPushReceiveStatus() {
        // No loading state is posted for SDK calls. postValue is used so the callback can run on
        // any thread.
        RongIMClient.getInstance()
            .getPushReceiveStatus(object : RongIMClient.ResultCallback<Boolean>() {
                override fun onSuccess(b: Boolean) {
                    // 更新数据
                    DevicesManagerTask.getInstance().getNotificationLiveData().postValue(b)
                }

                override fun onError(e: RongIMClient.ErrorCode) {
                    // 除用户通知设置禁用与通知设置同步失败外，默认开启接收推送
                    if (e.value != IRongCoreEnum.CoreErrorCode.RC_USER_SETTING_DISABLED.value && e != RongIMClient.ErrorCode.RC_SETTING_SYNC_FAILED) {
                        // A null callback means the outcome of this reset is neither observed nor
                        // shown.
                        RongIMClient.getInstance().setPushReceiveStatus(true, null)
                    }
                }
            })
    }

    /**
     * Passes straight through to the SDK and, unlike setNotificationStatus, does not update the
     * shared notification LiveData. The caller's callback, which may be null, gets the result.
     */
    fun setPushReceiveStatus(receiveStatus: Boolean, callback: RongIMClient.OperationCallback?) {
        RongIMClient.getInstance().setPushReceiveStatus(receiveStatus, callback)
    }
}
