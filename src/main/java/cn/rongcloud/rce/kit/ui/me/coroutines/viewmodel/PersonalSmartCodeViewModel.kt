/*
 * Runs the personal smart-code network requests for the UI and publishes their results as
 * LiveData. Each public method launches a coroutine in viewModelScope, awaits one
 * SmartQrCodeRepository call and writes the outcome into its own MutableLiveData, which is exposed
 * read-only. Most handlers map a success response to its payload, and both an empty and a failed
 * response to null, so observers cannot tell "no data" from "request failed". Writes use
 * LiveData.value, which is allowed because viewModelScope resumes on the main dispatcher.
 */
package cn.rongcloud.rce.kit.ui.me.coroutines.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.rongcloud.common.bean.ScanOneQrCodeVoInfo
import cn.rongcloud.common.net.kotlin.bean.ApiEmptyResponse
import cn.rongcloud.common.net.kotlin.bean.ApiFailedResponse
import cn.rongcloud.common.net.kotlin.bean.ApiSuccessResponse
import cn.rongcloud.common.util.log.SLog
import cn.rongcloud.rce.kit.ui.me.coroutines.data.CustomOneQrCodeUserData
import cn.rongcloud.rce.kit.ui.me.coroutines.data.HikVersionQrCodeVoInfo
import cn.rongcloud.rce.kit.ui.me.coroutines.data.PersonalSmartCodeData
import cn.rongcloud.rce.kit.ui.me.coroutines.repository.SmartQrCodeRepository
import kotlinx.coroutines.launch

/**
 *  des: 智能码  个人的
 */
class PersonalSmartCodeViewModel : ViewModel() {

    // 个人扫码的liveData
    private val _refreshPersonalSmartCodeLiveData = MutableLiveData<PersonalSmartCodeData?>()
    /**
     * Holds the latest scan result; scanSmartCode writes it only on success, so it can keep an
     * older value.
     */
    private val _scanSmartCodeLiveData = MutableLiveData<ScanOneQrCodeVoInfo?>()
    /**
     * Receives the user data for drawing the personal QR code; it is set to null on empty or
     * failed responses.
     */
    private val _qrCodeUserLiveData = MutableLiveData<CustomOneQrCodeUserData?>()
    /**
     * Holds the single sign-on result, whose payload type is left open as Any?; it is set to null
     * on empty or failed responses.
     */
    private val _ssoLoginDiningHallLiveData = MutableLiveData<Any?>()
    /**
     * Filled by getHikQrCodePermission and kept apart from _accessHikQrCodeLiveData, so a
     * permission check and a display request do not trigger each other's observers.
     */
    private val _hikQrCodeLiveData = MutableLiveData<HikVersionQrCodeVoInfo?>()

    /**
     * This public property and the ones below expose the mutable holders as read-only LiveData, so
     * only this ViewModel can post values.
     */
    val refreshPersonalSmartCodeLiveData: LiveData<PersonalSmartCodeData?>
        get() = _refreshPersonalSmartCodeLiveData

    val scanSmartCodeLiveData: LiveData<ScanOneQrCodeVoInfo?>
        get() = _scanSmartCodeLiveData

    val qrCodeUserLiveData: LiveData<CustomOneQrCodeUserData?>
        get() = _qrCodeUserLiveData

    val ssoLoginDiningHallLiveData: LiveData<Any?>
        get() = _ssoLoginDiningHallLiveData

    val hikQrCodeLiveData: LiveData<HikVersionQrCodeVoInfo?>
        get() = _hikQrCodeLiveData

    /*访问性能 海康二维码*/
    private val _accessHikQrCodeLiveData = MutableLiveData<HikVersionQrCodeVoInfo?>()
    /**
     * Filled by getHikQrCode from the same repository call that getHikQrCodePermission uses.
     */
    val accessHikQrCodeLiveData: LiveData<HikVersionQrCodeVoInfo?>
        get() = _accessHikQrCodeLiveData

    /**
     * The repository is created on first use and shared by every request from this ViewModel.
     */
    private val repository by lazy {
        SmartQrCodeRepository()
    }

    /**
     * 刷新智能码
     * 限权的
     */
    fun refreshPersonalSmartCodeData() {
        // Every call starts an independent coroutine, so repeated calls can finish in any order;
        // the LiveData keeps whichever result is written last.
        viewModelScope.launch {
            repository.refreshPersonalSmartCodeData().let {
                when (it) {
                    is ApiSuccessResponse -> {
                        _refreshPersonalSmartCodeLiveData.value = it.payload
                    }
                    is ApiEmptyResponse -> {
                        _refreshPersonalSmartCodeLiveData.value = null
                    }
                    is ApiFailedResponse -> {
                        // The error is logged only when an error object is present, but null is
                        // posted in every failure case.
                        if (null != it.errorCodeResult) {
                            SLog.d(
                                "Teams-Log",
                                "PersonalSmartCodeViewModel",
                                "餐厅扫码refreshPersonalSmartCodeData: 请求失败：${it.errorCodeResult?.errorMsg}",
                                true
                            )
                        }
                        _refreshPersonalSmartCodeLiveData.value = null
                    }
                }
            }
        }
    }

    /**
     * 获取二维码用户信息，用于展示二维码
     */
    fun getPersonalSmartCodeData() {
        viewModelScope.launch {
            repository.getPersonalSmartCodeData().let {
                when (it) {
                    is ApiSuccessResponse -> {
                        _qrCodeUserLiveData.value = it.payload
                    }
                    is ApiEmptyResponse -> {
                        _qrCodeUserLiveData.value = null
                    }
                    is ApiFailedResponse -> {
                        if (null != it.errorCodeResult) {
                            SLog.d(
                                "Teams-Log",
                                "PersonalSmartCodeViewModel",
                                "getPersonalSmartCodeData: 获取用户信息失败：${it.errorCodeResult?.errorMsg}",
                                true
                            )
                        }
                        _qrCodeUserLiveData.value = null
                    }
                }
            }
        }
    }

    /**
     * 智能码扫码接口
     */
    fun scanSmartCode(deviceId: String, source: String, token: String) {
        // A new map is built on each call with the three request fields, keyed exactly as the
        // repository receives them.
        mutableMapOf<String, String>(
            "deviceId" to deviceId,
            "source" to source,
            "token" to token
        ).also {
            // Inside launch, it still refers to the request map built by also.
            viewModelScope.launch {
                repository.scanSmartCode(it).apply {
                    // When isSuccess is false nothing is posted, so observers keep the previous
                    // scan result and get no signal that this scan failed.
                    if (this.isSuccess) {
                        _scanSmartCodeLiveData.value = this.payload
                    }
                }
            }
        }
    }

    /**
     * 餐厅点击"餐厅" 的单点登录
     */
    fun ssoLoginDiningHall() {
        viewModelScope.launch {
            // Because of the safe call, nothing at all is posted if the repository returns null.
            // This differs from the other methods, which always post a value.
            repository.ssoLoginDiningHall("h5")?.let { data ->
                when (data) {
                    is ApiSuccessResponse -> {
                        // The payload is forwarded untyped, so observers must know which type to
                        // expect.
                        _ssoLoginDiningHallLiveData.value = data.payload
                    }
                    is ApiEmptyResponse -> {
                        _ssoLoginDiningHallLiveData.value = null
                    }
                    is ApiFailedResponse -> {
                        if (null != data.errorCodeResult) {
                            SLog.d(
                                "Teams-Log",
                                "PersonalSmartCodeViewModel",
                                "单点登录失败：" + data.errorCodeResult?.errorMsg,
                                true
                            )
                        }
                        _ssoLoginDiningHallLiveData.value = null
                    }
                }
            }
        }

    }

    /*请求海康二维码，用于权限判断*/
    fun getHikQrCodePermission() {
        viewModelScope.launch {
            // This is the same repository call as getHikQrCode, but the result goes to
            // _hikQrCodeLiveData for permission checks.
            repository.hiKQrCode().let {
                when (it) {
                    is ApiSuccessResponse -> {
                        _hikQrCodeLiveData.value = it.payload
                    }
                    is ApiEmptyResponse -> {
                        _hikQrCodeLiveData.value = null
                    }
                    is ApiFailedResponse -> {
                        if (null != it.errorCodeResult) {
                            SLog.d(
                                "Teams-Log",
                                "PersonalSmartCodeViewModel",
                                "海康getHikQrCodePermission接口失败: ${it.errorCodeResult?.errorMsg}",
                                true
                            )
                        }
                        _hikQrCodeLiveData.value = null
                    }
                }
            }
        }

    }

    /*请求海康二维码*/
    fun getHikQrCode() {
        viewModelScope.launch {
            // The result goes to _accessHikQrCodeLiveData, so observers of the permission LiveData
            // are not notified.
            repository.hiKQrCode().let {
                when (it) {
                    is ApiSuccessResponse -> {
                        _accessHikQrCodeLiveData.value = it.payload
                    }
                    is ApiEmptyResponse -> {
                        _accessHikQrCodeLiveData.value = null
                    }
                    is ApiFailedResponse -> {
                        if (null != it.errorCodeResult) {
                            SLog.d(
                                "Teams-Log",
                                "PersonalSmartCodeViewModel",
                                "getHikQrCodes接口失败: ${it.errorCodeResult?.errorMsg}",
                                true
                            )
                        }
                        _accessHikQrCodeLiveData.value = null
                    }
                }
            }
        }
    }

}
