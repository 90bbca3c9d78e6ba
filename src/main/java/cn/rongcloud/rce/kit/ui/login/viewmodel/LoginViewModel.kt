/*
 * Drives sign-in, session renewal, permission loading and sign-out for the app's login screens,
 * and reports results through LiveData fields and callback interfaces. A phone, email or mock
 * login first authenticates against the gateway. It caches that token, then uses it in
 * loginRceByGetWayToken to log into RCE. It then renews the gateway token with the RCE session id
 * and calls getAuthority, which hands off to the task dispatcher. Later, loginWithCache and
 * refreshRceThenGateway renew the RCE session and then the gateway token from cached values.
 * logout and reLogin share the isLoggingOut flag, so only one sign-out runs at a time.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import cn.rongcloud.BaseApplication
import cn.rongcloud.cache.TeamsShareDataManager
import cn.rongcloud.common.CommonConstant
import cn.rongcloud.common.bean.AsyncData
import cn.rongcloud.common.bean.CertPinConfigResultInfo
import cn.rongcloud.common.cache.CommonCacheUtil
import cn.rongcloud.common.cache.TeamsCacheUtil
import cn.rongcloud.common.manager.CacheManager
import cn.rongcloud.common.manager.ServerAddressManager
import cn.rongcloud.common.net.client.BooleanResultCallback
import cn.rongcloud.common.net.client.ErrorCodeResult
import cn.rongcloud.common.net.client.ResultCallBack
import cn.rongcloud.common.net.kotlin.bean.ApiEmptyResponse
import cn.rongcloud.common.net.kotlin.bean.ApiFailedResponse
import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import cn.rongcloud.common.net.kotlin.bean.ApiSuccessResponse
import cn.rongcloud.common.register.ModuleBridgeProviders
import cn.rongcloud.common.util.debug.DebugUtils
import cn.rongcloud.common.util.log.SLog
import cn.rongcloud.esreport.EsReportUtils
import cn.rongcloud.rce.kit.ai.remind.AiMinutesRemindManager
import cn.rongcloud.rce.kit.ui.login.model.LoginAgent
import cn.rongcloud.rce.kit.ui.login.model.LoginDeviceInfo
import cn.rongcloud.rce.kit.ui.login.model.LoginRequestBody
import cn.rongcloud.rce.kit.ui.login.model.LogoutReason
import cn.rongcloud.rce.kit.ui.login.repository.LoginRepository
import cn.rongcloud.sentry.SentryReportUtil
import cn.rongcloud.utils.GsonUtil
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.elnerel.sase.data.SaseStateEnum
import com.brivario.microapplication.ai.AiRecordManager
import com.brivario.teamslib.config.UniformAuth
import com.brivario.teamslib.config.UniformAuth.ChangeType
import com.brivario.teamslib.login.model.AppPermission
import com.brivario.teamslib.vpn.yunshu.YunShuVpnUtils
import io.rong.imkit.RongIM
import io.rong.imkit.model.GetWayLoginInfo
import io.rong.imkit.model.LoginInfo
import io.rong.imkit.model.LoginStatus
import io.rong.imkit.model.StaffExtraInfo
import io.rong.imkit.model.StaffInfo
import io.rong.imkit.rcelib.CacheTask
import io.rong.imkit.rcelib.DevicesManagerTask
import io.rong.imkit.rcelib.FeatureConfigManager
import io.rong.imkit.rcelib.ITask
import io.rong.imkit.rcelib.LoginStateObserver
import io.rong.imkit.rcelib.TaskDispatcher
import io.rong.imkit.rcelib.TaskManager
import io.rong.imkit.rcelib.config.TeamsConfigInfo
import io.rong.imkit.rcelib.config.model.AppCommonExtendDataInfo
import io.rong.imkit.rcelib.config.model.AppPerformanceConfig
import io.rong.imkit.rcelib.config.model.SearchAndContactPermissionConfigInfo
import io.rong.imkit.rcelib.utils.DeviceInfoUtils
import io.rong.imkit.rcelib.utils.RSAUtils
import io.rong.imkit.utils.RouteUtils
import io.rong.imkit.utils.language.LangUtils
import io.rong.imlib.common.DeviceUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

/**
 * Extends AndroidViewModel, so it is built with the Application and can hold a context without
 * referring to any Activity.
 */
class LoginViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Kept in the companion and not tied to viewModelScope, so the server-side logout request
         * keeps running after this ViewModel is cleared. The SupervisorJob stops one failed logout
         * request from cancelling later ones.
         */
        private val logoutScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    /**
     * Holds the exact observer instance that was registered, so removeLoginStateObserver can
     * unregister the same object; it stays null until addLoginStateObserver runs.
     */
    private var loginObserver: MyLoginStateObserver? = null
    val TAG = "LoginViewModel"
    /**
     * Set by logout through compareAndSet and cleared only after local cleanup finishes; reLogin
     * reads it to drop sign-out triggers that arrive while a sign-out is already under way.
     */
    private val isLoggingOut = AtomicBoolean(false)
    /**
     * The application context is used for device info, locale, preferences and routing, so the
     * ViewModel never keeps an Activity alive.
     */
    private val context = application.applicationContext

    /**
     * Created on first use; every network call in this class goes through this single instance.
     */
    private val loginRepository by lazy {
        LoginRepositoryFactory()
    }

    /**
     * Read once at construction and may be null; all uses are null-safe, so loginSuccess and
     * deleteDatabase do nothing if no dispatcher existed at that moment.
     */
    private var taskDispatcher: TaskDispatcher? = TaskManager.getInstance()?.dispatcher

    /**
     * States posted to loginOperationLiveData: gateway and RCE failures post LOGIN_FAIL,
     * loginWithCache posts LOGIN_SUCCESS or NO_LOGIN, and the login-state observer posts
     * IM_CONNECT_SUCCESS, LOGIN_SUCCESS or DB_VALID.
     */
    enum class LoginOperation {
        NO_LOGIN,
        LOGIN_SUCCESS,
        LOGIN_FAIL,
        INACTIVE,
        IM_CONNECT_SUCCESS,
        RETRY,
        DB_VALID,
    }

    /**
     * Set to true when a request starts and to false when it ends; every write uses postValue, so
     * callers on any thread may trigger it.
     */
    val loadingLiveData = MutableLiveData<Boolean>()
    /**
     * Posted true only by logoutVpn, when a VPN connection is active during sign-out; observers
     * are expected to act on it.
     */
    val logoutLiveData = MutableLiveData<Boolean>()
    /**
     * Carries error results, and also success text with code 0 from the QR and VPN confirmations,
     * so observers cannot treat every value as a failure.
     */
    val toastLiveData = MutableLiveData<ErrorCodeResult>()
    /**
     * Receives the gateway login info right after it is cached, before the RCE login starts.
     */
    val getWayLoginInfoLiveData = MutableLiveData<GetWayLoginInfo>()

    val loginOperationLiveData = MutableLiveData<LoginOperation>()
    /**
     * Receives the outcome of both the SMS and the email captcha requests.
     */
    val sendMsgCodeLiveData = MutableLiveData<SendMsgCodeResult>()

    /**
     * Goes through AsyncData.START, then either a response holding the list or an error holding an
     * ErrorCodeResult.
     */
    val mobileAreaCodeListLiveData = MutableLiveData<AsyncData>()

    /**
     * Uses the ready errorCodeResult when the failed response has one; otherwise it builds one
     * from code and msg. Example: code null and msg "timeout" gives
     * ErrorCodeResult.valueOf(UNKNOWN.errorCode, "timeout").
     */
    internal fun ApiFailedResponse<*>.asError(): ErrorCodeResult {
        return errorCodeResult ?: ErrorCodeResult.valueOf(this.code ?: ErrorCodeResult.UNKNOWN.errorCode, this.msg)
    }

    /**
     * 手机号登录发送验证码
     */
    fun sendMsgCodeLogin(mobile: String, areaCode: String) {
        // The spinner is turned on before the coroutine starts and turned off in finally, so it
        // clears on success, failure and thrown exceptions alike.
        loadingLiveData.postValue(true)
        val params = mutableMapOf<String, String>()
        params["phoneNumber"] = mobile
        params["captchaType"] = "1"
        params["phoneAreaCode"] = areaCode
        viewModelScope.launch {
            try {
                // A success response and an empty response both count as a sent code; only
                // ApiFailedResponse reports false.
                when (val res = loginRepository.sendMsgCodeLogin(params)) {
                    is ApiSuccessResponse -> {
                        sendMsgCodeLiveData.postValue(SendMsgCodeResult(true, null))
                    }
                    is ApiEmptyResponse -> {
                        sendMsgCodeLiveData.postValue(SendMsgCodeResult(true, null))
                    }
                    is ApiFailedResponse -> {
                        val err = res.asError()
                        sendMsgCodeLiveData.postValue(SendMsgCodeResult(false, err))
                        toastLiveData.postValue(err)
                    }
                    else -> {}
                }
            } catch (t: Exception) {
                // A thrown exception is reported as UNKNOWN both to the captcha observer and to
                // the toast, so the screen can leave its waiting state.
                val unknown = ErrorCodeResult.UNKNOWN
                sendMsgCodeLiveData.postValue(SendMsgCodeResult(false, unknown))
                toastLiveData.postValue(unknown)
            } finally {
                loadingLiveData.postValue(false)
            }
        }
    }

    /**
     * 获取手机区号列表
     */
    fun getMobileAreaCodeList() {
        // START is posted before the request, so observers can show progress; this method never
        // touches loadingLiveData.
        mobileAreaCodeListLiveData.postValue(AsyncData.START)
        viewModelScope.launch {
            try {
                when (val res = loginRepository.requestAreaCodeList()) {
                    is ApiSuccessResponse -> {
                        val list = res.payload
                        mobileAreaCodeListLiveData.postValue(AsyncData.ofResponse().withData(list))
                    }
                    is ApiEmptyResponse -> {
                        // An empty response is turned into an empty list, so observers handle it
                        // as a normal result with zero entries.
                        mobileAreaCodeListLiveData.postValue(AsyncData.ofResponse().withData(emptyList<Any>()))
                    }
                    is ApiFailedResponse -> {
                        val err = res.asError()
                        mobileAreaCodeListLiveData.postValue(AsyncData.ofError().withData(err))
                    }
                    else -> {}
                }
            } catch (t: Exception) {
                val unknown = ErrorCodeResult.UNKNOWN
                // setValue is allowed here because viewModelScope.launch without a dispatcher runs
                // on the main thread.
                mobileAreaCodeListLiveData.setValue(AsyncData.ofError().withData(unknown))
            }
        }
    }

    /**邮箱***********************************************/

    /**
     * 邮箱登录发送验证码
     */
    fun sendEmailMsgCodeLogin(email: String) {
        // Same flow as sendMsgCodeLogin, but the only parameter sent is the email address.
        loadingLiveData.postValue(true)
        val params = mutableMapOf<String, String>()
        params["email"] = email
        viewModelScope.launch {
            try {
                when (val res = loginRepository.sendEmailMsgCodeLogin(params)) {
                    is ApiSuccessResponse -> {
                        sendMsgCodeLiveData.postValue(SendMsgCodeResult(true, null))
                    }
                    is ApiEmptyResponse -> {
                        sendMsgCodeLiveData.postValue(SendMsgCodeResult(true, null))
                    }
                    is ApiFailedResponse -> {
                        val err = res.asError()
                        sendMsgCodeLiveData.postValue(SendMsgCodeResult(false, err))
                        toastLiveData.postValue(err)
                    }
                    else -> {}
                }
            } catch (t: Exception) {
                val unknown = ErrorCodeResult.UNKNOWN
                // Main-thread setValue works here for the same reason: the coroutine was launched
                // on viewModelScope's default main dispatcher.
                sendMsgCodeLiveData.setValue(SendMsgCodeResult(false, unknown))
                toastLiveData.setValue(unknown)
            } finally {
                loadingLiveData.postValue(false)
            }
        }
    }

    /**
     * 手机号验证码登录网关，成功后登录RCE
     */
    fun requestLoginGetWayByMsgCode(mobile: String?, msgcode: String?, areaCode: String?) {
        // On success the spinner is left on. Only the empty and failure branches here, and in
        // loginRceByGetWayToken, turn it off.
        loadingLiveData.postValue(true)
        // orEmpty turns null arguments into empty strings, so the request map never holds nulls.
        val params = mutableMapOf(
            "phoneNumber" to mobile.orEmpty(),
            "smsCaptcha" to msgcode.orEmpty(),
            "phoneAreaCode" to areaCode.orEmpty()
        )
        viewModelScope.launch {
            try {
                when (val res = loginRepository.requestLoginGetWayByMsgCode(params)) {
                    is ApiSuccessResponse -> {
                        // The gateway result is cached before the RCE login, so the gateway token
                        // and user fields are stored even if the RCE step fails.
                        val info = res.payload as GetWayLoginInfo
                        cacheGatewayLogin(info)
                        val mdmCode = info.userInfoDTO.mdmCode
                        // The cached oaid is passed on as the device id of the RCE login agent.
                        val oaid = CacheManager.getInstance().oaid
                        val token = info.token
                        val loginStatus = LoginStatus.LOGIN_STATUS.online
                        loginRceByGetWayToken(mdmCode, oaid, token, loginStatus)
                    }
                    is ApiEmptyResponse -> {
                        loadingLiveData.postValue(false)
                        loginOperationLiveData.postValue(LoginOperation.LOGIN_FAIL)
                    }
                    is ApiFailedResponse -> {
                        val err = res.asError()
                        toastLiveData.postValue(err)
                        loadingLiveData.postValue(false)
                        loginOperationLiveData.postValue(LoginOperation.LOGIN_FAIL)
                    }
                    else -> {}
                }
            } catch (t: Exception) {
                // This catch also covers exceptions from loginRceByGetWayToken, which runs in the
                // same coroutine. For example, a success payload without staffInfo fails its
                // non-null assertion and ends here as LOGIN_FAIL with an UNKNOWN toast.
                toastLiveData.postValue(ErrorCodeResult.UNKNOWN)
                loadingLiveData.postValue(false)
                loginOperationLiveData.postValue(LoginOperation.LOGIN_FAIL)
            }
        }
    }

    /**
     * 邮箱验证码登录网关，成功后登录RCE
     */
    fun requestLoginGetWayByEmailMsgCode(email: String, msgcode: String) {
        // Mirrors the phone flow with email and captcha parameters. It runs on Dispatchers.IO
        // without a try block, and all UI updates use postValue.
        loadingLiveData.postValue(true)
        val params = mutableMapOf<String, String>()
        params["email"] = email
        params["captcha"] = msgcode
        viewModelScope.launch(Dispatchers.IO) {
            when (val res = loginRepository.requestLoginGetWayByEmailMsgCode(params)) {
                is ApiSuccessResponse -> {
                    val info = res.payload as GetWayLoginInfo
                    cacheGatewayLogin(info)
                    val mdmCode = info.userInfoDTO.mdmCode
                    val oaid = CacheManager.getInstance().oaid
                    val token = info.token
                    val loginStatus = LoginStatus.LOGIN_STATUS.online
                    loginRceByGetWayToken(mdmCode, oaid, token, loginStatus)
                }
                is ApiEmptyResponse -> {
                    loadingLiveData.postValue(false)
                    loginOperationLiveData.postValue(LoginOperation.LOGIN_FAIL)
                }
                is ApiFailedResponse -> {
                    val err = res.asError()
                    toastLiveData.postValue(err)
                    loadingLiveData.postValue(false)
                    loginOperationLiveData.postValue(LoginOperation.LOGIN_FAIL)
                }
                else -> {}
            }
        }
    }

    /**
     * 缓存网关登录信息
     */
    private fun cacheGatewayLogin(info: GetWayLoginInfo) {
        // Stores the gateway token and the user's identity fields in CacheManager, then publishes
        // the whole info object.
        CacheManager.getInstance().cacheGetWayToken(info.token)
        CacheManager.getInstance().cacheGetWayUserInfo(
            info.userInfoDTO.domainAccount,
            info.userInfoDTO.accountName,
            info.userInfoDTO.nickname,
            info.userInfoDTO.email,
            info.userInfoDTO.emCode
        )
        getWayLoginInfoLiveData.postValue(info)
    }

    /**
     * 使用网关token登录RCE
     */
    private suspend fun loginRceByGetWayToken(
        mdmCode: String,
        deviceId: String,
        token: String?,
        loginStatus: LoginStatus.LOGIN_STATUS
    ) {
        // Only the China locale maps to "zh-CN"; every other locale, including other Chinese
        // variants, is sent as "en-US".
        val language = if (LangUtils.getCurrentLanguage(context).value() ==
            LangUtils.RCLocale.LOCALE_CHINA.value()
        ) "zh-CN" else "en-US"

        // The gateway token is encrypted with RSAUtils before it goes into the body. The two null
        // device-info slots are filled with "" and a device id in the refresh body built by
        // buildLoginRefreshRequestBody.
        val body = LoginRequestBody(
            mdmCode,
            RSAUtils.encrypt(token),
            LoginAgent("Android", deviceId),
            loginStatus.name,
            LoginDeviceInfo(
                DeviceInfoUtils.getVersionName(context),
                DeviceInfoUtils.getVersionCode(context).toString(),
                language,
                DeviceInfoUtils.getBuildVersion(),
                DeviceInfoUtils.getPhoneBrand(),
                DeviceInfoUtils.getPhoneModel(),
                DeviceInfoUtils.getCurrentNetType(context),
                DeviceInfoUtils.getCurrentTimeZone(),
                null,
                null,
                context.packageName
            )
        )
        // If no public key is configured, the plain login endpoint is used; otherwise the security
        // login endpoint is used. Both take the same body.
        val resp = if (FeatureConfigManager.getInstance().publicKey.isNullOrEmpty()) {
            loginRepository.requestUserLogin(body)
        } else {
            loginRepository.requestUserSecurityLogin(body)
        }
        when (resp) {
            is ApiSuccessResponse -> {
                val loginInfo = resp.payload as LoginInfo
                // A success payload without staffInfo throws at this assertion. In the phone flow,
                // the caller's catch turns that into LOGIN_FAIL.
                val staffInfo = loginInfo.staffInfo!!
                // All caching happens before the gateway renewal and getAuthority, because those
                // steps, and the later task-dispatcher login, read the session, token and user
                // from the caches.
                cacheGetWayStaffInfo(staffInfo, loginInfo, mdmCode, deviceId)
                CacheTask.getInstance().cacheRefreshTime()
                CacheTask.getInstance().cacheAppKey(FeatureConfigManager.getInstance().rongIMInfo.appKey)
                CacheManager.getInstance().cacheDeviceId(deviceId)
                CacheManager.getInstance().cacheToken(loginInfo.token)
                CacheManager.getInstance().cacheIsLogin(true)
                CacheManager.getInstance().cacheSessionId(loginInfo.session_id)

                val sessionId = loginInfo.session_id
                // The gateway renewal needs the new RCE session id. If the id is empty, the
                // renewal is skipped and logged, and login still continues to the permission
                // fetch.
                if (!TextUtils.isEmpty(sessionId)) {
                    refreshGatewayTokenWithSession(mdmCode, sessionId!!)
                } else {
                    SLog.e("Teams-Log", TAG, "loginRceByGetWayToken: RCE 登录成功但 session_id 为空", true)
                }


                DebugUtils.getInstance().dot("手机号验证码/mock登录完成，开始拉取服务端权限配置信息")
                // 请求各种权限
                getAuthority(staffInfo, false)
            }
            is ApiEmptyResponse -> {
                // An empty RCE response ends the login as a failure without a toast; the failure
                // branch below also posts the server error.
                loadingLiveData.postValue(false)
                loginOperationLiveData.postValue(LoginOperation.LOGIN_FAIL)
            }
            is ApiFailedResponse -> {
                val err = resp.asError()
                toastLiveData.postValue(err)
                loadingLiveData.postValue(false)
                loginOperationLiveData.postValue(LoginOperation.LOGIN_FAIL)
            }
            else -> {}
        }
    }


    /**
     * 缓存网关登录的用户信息
     */
    private fun cacheGetWayStaffInfo(
        staffInfo: StaffInfo?,
        loginInfo: LoginInfo,
        mdmCode: String,
        deviceId: String
    ) {
        // A null staffInfo skips all caching. Through loginRceByGetWayToken, that case never
        // reaches here, because of the earlier non-null assertion.
        if (staffInfo != null) {
            // userType arrives on LoginInfo and is copied onto the staff record before it is
            // cached.
            staffInfo.userType = loginInfo.userType
            CacheTask.getInstance().cacheCode(staffInfo.code)
            CacheTask.getInstance().cacheLoginInfo(
                staffInfo.userId,
                mdmCode,
                deviceId,
                loginInfo.token,
                loginInfo.pwdSecurity,
                loginInfo.mobileAccess
            )
            CacheManager.getInstance().cacheUserId(staffInfo.userId)
            CacheManager.getInstance().cacheUserName(staffInfo.name)
            CacheManager.getInstance().cacheUserPortrait(staffInfo.portraitUrl)
            CacheManager.getInstance().cachePhone(staffInfo.mobile)

            // The workplace name is cached only when extra is non-empty and parses to a non-null
            // object. Malformed JSON is logged and skipped.
            if (!staffInfo.extra.isNullOrEmpty()) {
                try {
                    val extra = Gson().fromJson(staffInfo.extra, StaffExtraInfo::class.java)
                    if (extra != null) {
                        CacheManager.getInstance().cacheWorkplaceName(extra.workPlaceName)
                    }
                } catch (e: JsonSyntaxException) {
                    SLog.e("Teams-Log", TAG, "parse staff extra failed: " + e.message)
                }
            }
        }
    }

    /**
     * 使用session续期网关token
     */
    fun requestUserLoginGetWayRefreshTokenOnly(
        mdmCode: String,
        staffInfo: StaffInfo,
        sessionId: String,
        resultCallback: ResultCallBack<GetWayLoginInfo>? = null
    ) {
        // Renews the gateway token on IO and reports to the optional callback on the main thread.
        // With a null callback the renewal still runs and updates the cache, but nothing is
        // reported. A null response matches no branch and is not reported either.
        viewModelScope.launch(Dispatchers.IO) {
            when (val res = refreshGatewayTokenWithSession(mdmCode, sessionId)) {
                is ApiSuccessResponse -> {
                    resultCallback?.let {
                        withContext(Dispatchers.Main) { getWayRefreshTokenSuccess(it, res) }
                    }
                }
                is ApiEmptyResponse -> {
                    resultCallback?.let {
                        withContext(Dispatchers.Main) { getWayRefreshTokenSystemError(it) }
                    }
                }
                is ApiFailedResponse -> {
                    resultCallback?.let {
                        withContext(Dispatchers.Main) { getWayRefreshTokenApiError(it, this@LoginViewModel, res) }
                    }
                }
            }
        }
    }

    /**
     * 常规链路：首次在后台拉取 RCE 新 session；若无法拿到则走 gateway_refresh 兜底（仍带 LOG 证据）。
     */
    fun refreshRceThenGateway(from: String, onFinished: (() -> Unit)? = null) {
        // Launched on viewModelScope's main dispatcher. Outcomes: success caches the new session
        // and renews the gateway with it. An empty response, or any failure other than
        // unauthorized or not logged in, falls back to the cached session. Unauthorized or not
        // logged in forces a logout.
        viewModelScope.launch {
            // Cleared only on the forced-logout path. In every other outcome, including a thrown
            // exception or a null response, finally still runs onFinished on the main thread.
            var firePostAction = true
            try {
                when (val loginResp = loginRepository.requestUserLoginRceRefresh(buildLoginRefreshRequestBody())) {
                    is ApiSuccessResponse -> {
                        val loginInfo = loginResp.payload as LoginInfo
                        applyRceLoginRefreshCache(loginInfo)
                        // Account and session id are read back after applyRceLoginRefreshCache
                        // stores the new session_id, so the gateway renewal uses the new session
                        // and not the old one.
                        val targetAccount = CacheTask.getInstance().account
                        val targetSessionId = CacheManager.getInstance().sessionId
                        if (TextUtils.isEmpty(targetAccount) || TextUtils.isEmpty(targetSessionId)) {
                            SLog.e("Teams-Log", TAG, "refreshRceThenGateway: login_refresh 成功但 account/sessionId 为空 from=$from", true)
                        } else {
                            refreshGatewayTokenWithSession(targetAccount!!, targetSessionId!!)
                        }
                    }
                    is ApiEmptyResponse -> {
                        SLog.d("Teams-Log", TAG, "refreshRceThenGateway login_refresh empty from=$from", true)
                        bestEffortRefreshGatewayWithCachedSession(from)
                    }
                    is ApiFailedResponse -> {
                        val err = loginResp.asError()
                        SLog.e("Teams-Log", TAG, "refreshRceThenGateway login_refresh fail from=$from : ${err.errorCode}===${err.errorMsg}", true)
                        // Only these two errors mean the RCE session is dead. Any other failure,
                        // such as a network error, keeps the user signed in and tries the cached
                        // session instead.
                        if (err == ErrorCodeResult.USER_UNAUTHORIZED || err == ErrorCodeResult.USER_NO_LOGIN) {
                            // 拦截 login_refresh -> 强制退出登录并跳转登录页
                            firePostAction = false
                            logout(from, LogoutReason.TYPE_LOGIN_EXPIRED)
                        } else {
                            bestEffortRefreshGatewayWithCachedSession(from)
                        }
                    }
                }
            } finally {
                if (firePostAction) {
                    onFinished?.let { action ->
                        withContext(Dispatchers.Main) { action() }
                    }
                }
            }
        }
    }

    /**
     * Builds the login_refresh body: the cached account, a null token, and status "online". The
     * device id in the agent is the cached oaid, and the device info carries "" and the platform
     * device id in its two extra slots.
     */
    private fun buildLoginRefreshRequestBody(): LoginRequestBody {
        val account = CacheTask.getInstance().account
        val deviceId = CacheManager.getInstance().oaid
        val language =
            if (LangUtils.getCurrentLanguage(context).value() == LangUtils.RCLocale.LOCALE_CHINA.value()) {
                "zh-CN"
            } else {
                "en-US"
            }
        return LoginRequestBody(
            account,
            null,
            LoginAgent("Android", deviceId),
            "online",
            LoginDeviceInfo(
                DeviceInfoUtils.getVersionName(context),
                DeviceInfoUtils.getVersionCode(context).toString(),
                language,
                DeviceInfoUtils.getBuildVersion(),
                DeviceInfoUtils.getPhoneBrand(),
                DeviceInfoUtils.getPhoneModel(),
                DeviceInfoUtils.getCurrentNetType(context),
                DeviceInfoUtils.getCurrentTimeZone(),
                "",
                DeviceUtils.getDeviceId(context),
                context.packageName
            )
        )
    }

    /**
     * Uses the staff record already in CacheTask, not one from the response. It updates refresh
     * time, mobile access, token, login flag and session id; user fields and workplace name are
     * refreshed only when that record exists.
     */
    private fun applyRceLoginRefreshCache(loginInfo: LoginInfo) {
        val staffInfo = CacheTask.getInstance().myStaffInfo
        CacheTask.getInstance().cacheRefreshTime()
        CacheTask.getInstance().setMobileAccess(loginInfo.mobileAccess)
        if (staffInfo != null) {
            CacheManager.getInstance().cacheUserId(staffInfo.userId)
            CacheManager.getInstance().cacheUserName(staffInfo.name)
            CacheManager.getInstance().cacheUserPortrait(staffInfo.portraitUrl)
            CacheManager.getInstance().cachePhone(staffInfo.mobile)
        }
        CacheManager.getInstance().cacheToken(loginInfo.token)
        CacheManager.getInstance().cacheIsLogin(true)
        CacheManager.getInstance().cacheSessionId(loginInfo.session_id)

        // Same rule as in cacheGetWayStaffInfo: the workplace name is cached only when extra holds
        // JSON that parses, and a syntax error is logged and ignored.
        if (staffInfo != null && !staffInfo.extra.isNullOrEmpty()) {
            try {
                val extra = Gson().fromJson(staffInfo.extra, StaffExtraInfo::class.java)
                if (extra != null) {
                    CacheManager.getInstance().cacheWorkplaceName(extra.workPlaceName)
                }
            } catch (e: JsonSyntaxException) {
                SLog.e("Teams-Log", TAG, "parse staff extra failed: " + e.message)
            }
        }
    }

    /**
     * A fallback used when login_refresh did not succeed. If the cached account or session id is
     * empty, it does nothing and writes no log.
     */
    private suspend fun bestEffortRefreshGatewayWithCachedSession(from: String) {
        val targetAccount = CacheTask.getInstance().account
        val targetSessionId = CacheManager.getInstance().sessionId
        if (!TextUtils.isEmpty(targetAccount) && !TextUtils.isEmpty(targetSessionId)) {
            SLog.d("Teams-Log", TAG, "refreshRceThenGateway: login_refresh 未成功，用本地 session 兜底续网关 from=$from", true)
            refreshGatewayTokenWithSession(targetAccount!!, targetSessionId!!)
        }
    }

    /**
     * Returns the raw response so callers can branch on it; only a success changes the cache.
     * Example: cached token "a" and new token "a" logs a plain renewal with no write; new token
     * "b" is written and logged as changed.
     */
    private suspend fun refreshGatewayTokenWithSession(mdmCode: String, sessionId: String): ApiResponse<GetWayLoginInfo>? {
        val params = mutableMapOf<String, String>()
        params["mdmCode"] = mdmCode
        params["sessionId"] = sessionId
        val result = loginRepository.requestUserLoginGetWayRefreshToken(params)
        Log.d(TAG, "登录refreshGatewayTokenWithSession: " + result?.javaClass?.simpleName)
        when (result) {
            is ApiSuccessResponse -> {
                val getWayLoginInfo = result.payload as GetWayLoginInfo
                val oldGetWayToken = CacheManager.getInstance().getWayToken
                if (!TextUtils.equals(oldGetWayToken, getWayLoginInfo.token)) {
                    SLog.d("Teams-Log", TAG, "网关Token续期 Token 变化", true)
                    CacheManager.getInstance().cacheGetWayToken(getWayLoginInfo.token)
                } else {
                    SLog.d("Teams-Log", TAG, "网关Token续期", true)
                }
            }
            is ApiFailedResponse -> {
                SLog.d("Teams-Log", TAG, "网关Token续期失败：" + result.asError().errorMsg, true)
            }
            is ApiEmptyResponse -> {
                SLog.d("Teams-Log", TAG, "网关Token续期空响应", true)
            }
        }
        return result
    }

    /**
     * 模拟登录
     */
    fun loginGetWayTest(
        domainAccount: String,
        password: String = ""
    ) {
        // The username is trimmed but the password is sent as given; the default "" allows a
        // username-only mock login.
        loadingLiveData.postValue(true)
        val params = mutableMapOf<String, String>()
        params["username"] = domainAccount.trim()
        params["password"] = password
        viewModelScope.launch {
            // Runs on viewModelScope without a try block; a success hands off to
            // loginRceByGetWayToken exactly like the SMS flow.
            when (val res = loginRepository.startMockLogin(params)) {
                is ApiSuccessResponse -> {
                    val loginInfo = res.payload as GetWayLoginInfo
                    cacheGatewayLogin(loginInfo)
                    val mdmCode = loginInfo.userInfoDTO.mdmCode
                    val deviceId = CacheManager.getInstance().oaid
                    val token = loginInfo.token
                    val loginStatus = LoginStatus.LOGIN_STATUS.online

                    loginRceByGetWayToken(mdmCode, deviceId, token, loginStatus)
                }
                is ApiEmptyResponse -> {
                    loadingLiveData.postValue(false)
                    // Unlike the SMS and email flows, an empty mock response also shows an UNKNOWN
                    // toast.
                    toastLiveData.postValue(ErrorCodeResult.UNKNOWN)
                    loginOperationLiveData.postValue(LoginOperation.LOGIN_FAIL)
                }
                is ApiFailedResponse -> {
                    val err = res.asError()
                    loadingLiveData.postValue(false)
                    toastLiveData.postValue(err)
                    loginOperationLiveData.postValue(LoginOperation.LOGIN_FAIL)
                }
                else -> {
                }
            }
        }
    }

    /**
     * 缓存登录
     */
    fun loginWithCache() {
        // Cached staff and a session id post LOGIN_SUCCESS at once and renew in the background.
        // Cached staff with no session posts NO_LOGIN. No cached staff forces a logout as expired.
        SLog.d("Teams-Log", TAG, "loginWithCache")
        if (CacheTask.getInstance().myStaffInfo != null) {
            if (!TextUtils.isEmpty(CacheManager.getInstance().sessionId)) {
                SLog.d("Teams-Log", "初始化splash loginWithCache", "LOGIN_SUCCESS" + Thread.currentThread().name)
                // LOGIN_SUCCESS is posted before the refresh result is known, so an unauthorized
                // answer from login_refresh can still log the user out after the UI has moved on.
                loginOperationLiveData.postValue(LoginOperation.LOGIN_SUCCESS)
                refreshRceThenGateway("loginWithCache")
            } else {
                SLog.d("Teams-Log", "splash loginWithCache", "NO_LOGIN")
                loginOperationLiveData.postValue(LoginOperation.NO_LOGIN)
            }

        } else {
            SLog.w("Teams-Log", TAG, "can not get myStaff from db, db upgrade maybe. need relogin")
            logout("loginWithCache-myStaff-null", LogoutReason.TYPE_LOGIN_EXPIRED)
        }
    }

    /**
     * 刷新RCE Token，再续期网关Token
     */
    fun refreshRceLoginToken() {
        // The "main-idle" tag goes into the refresh logs, and it becomes the reported source if
        // the refresh forces a logout.
        refreshRceThenGateway("main-idle")
    }

    /**
     * 获取权限
     */
    private suspend fun getAuthority(staffInfo: StaffInfo?, cacheLogin: Boolean) {
        // With all three cached config strings present and no version upgrade, the dispatcher
        // login proceeds from cache at once. Otherwise every config is fetched first, and the
        // dispatcher login runs from the PermissionCallback.
        SLog.i("Teams-Log", TAG, "getAuthority")
        val token = CacheTask.getInstance().token
        val teamsAppConfigStr = TeamsCacheUtil.getInstance().teamsAppConfig
        val appPermissionMenuStr = TeamsCacheUtil.getInstance().appPermissionMenu
        val contactPermissionConfigStr = TeamsCacheUtil.getInstance().contactPermissionConfig

        SLog.d("Teams-Log", TAG, "App权限缓存===$teamsAppConfigStr", true)
        SLog.d("Teams-Log", TAG, "菜单权限缓存===$appPermissionMenuStr", true)
        SLog.d("Teams-Log", TAG, "通讯录权限缓存===$contactPermissionConfigStr", true)

        // Example: last cached version code 100 and server-reported current 101 make isUpdate
        // true, which forces a full refetch even when every cache string is filled.
        val lastAppVersionCode = CacheManager.getInstance().lastVersionCode
        val currentAppVersion = ServerAddressManager.getInstance().serverAddress.versionCode
        val isUpdate = currentAppVersion > lastAppVersionCode

        SLog.d("Teams-Log", TAG, "是否进行了版本更新===$isUpdate", true)

        // 如果有一个是空的 或者 是升级版本 则调用所有的接口
        if (teamsAppConfigStr.isNullOrEmpty() || appPermissionMenuStr.isNullOrEmpty() || contactPermissionConfigStr.isNullOrEmpty() || isUpdate) {
            getAllTeamsAuthority(true, object : PermissionCallback {
                override fun onFinish() {
                    taskDispatcher?.loginSuccess(token, staffInfo, cacheLogin)
                }
            })
        } else {
            taskDispatcher?.loginSuccess(token, staffInfo, cacheLogin)
        }
    }

    /**
     * 请求多个关键信息的接口
     * app权限/通讯录权限/菜单权限
     */
    fun getAllTeamsAuthorityFromJava(appStart: Boolean, permissionCallback: PermissionCallback?) {
        // If the permission fetch throws, the callback still gets onFinish, so a caller waiting on
        // it is released.
        viewModelScope.launch {
            try {
                getAllTeamsAuthority(appStart, permissionCallback)
            } catch (e: Exception) {
                SLog.e("TAG", "getAllTeamsAuthority failed", e.message)
                permissionCallback?.onFinish()
            }
        }
    }

    /**
     * supervisorScope suspends until all five requests finish, and it keeps one failed request
     * from cancelling the others. The first four share the hasCacheOption flag and the callback;
     * the pay request gets neither.
     */
    private suspend fun getAllTeamsAuthority(appStart: Boolean, permissionCallback: PermissionCallback?) {
        supervisorScope {
            val hasCacheOption = AtomicBoolean(false)
            launch { requestTeamsConfigAction(this@LoginViewModel, hasCacheOption, permissionCallback) }
            launch { requestAuthorityAction(this@LoginViewModel, appStart, hasCacheOption, permissionCallback) }
            launch { requestContactConfigAction(this@LoginViewModel, hasCacheOption, permissionCallback) }
            launch { requestAppCommonSettingAction(this@LoginViewModel, hasCacheOption, permissionCallback) }
            launch { requestAppPayAuthorityAction(this@LoginViewModel) }
        }
    }

    /**
     * 请求APP的完整权限配置==支付
     */
    fun requestAppPayAuthorityConfigAsync(appPayAuthorityCallback: AppPayAuthorityCallback?) {
        // Uses a new IO scope that is not tied to the ViewModel, so the request is not cancelled
        // when the ViewModel is cleared. The callbacks are still delivered on the main thread.
        CoroutineScope(Dispatchers.IO).launch { requestAppPayAuthorityConfig(appPayAuthorityCallback) }
    }

    internal suspend fun requestAppPayAuthorityConfig(appPayAuthorityCallback: AppPayAuthorityCallback?) {
        SLog.i("Teams-Log", TAG, "requestAppPayAuthorityConfig", true)
        when (val result = loginRepository.requestPayAuthority()) {
            is ApiSuccessResponse -> {
                // The payload is cast without a check to a list of AppPermission; the JSON form of
                // this list is what gets cached and compared.
                val appPermissions = result.payload as List<AppPermission>

                Log.d(TAG, "请求权限requestAppPayAuthorityConfig onSuccess: " + GsonUtil.getInstance().objToJson(
                        appPermissions))

                // With a non-empty list the permissions are cached and the callback reports
                // whether that changed the cache. It is also called for an empty list, an empty
                // response, or a failure.
                if (appPermissions.isNotEmpty()) {
                    val appPermissionString = Gson().toJson(appPermissions)
                    // Change detection compares serialized JSON. Example: with no cached value,
                    // any non-empty list is CHANGE; when it matches the previously cached JSON
                    // exactly, it is NOCHANGE.
                    val permissionResult = if (TextUtils.equals(TeamsCacheUtil.getInstance().appPayPermissionMenu, appPermissionString)) ChangeType.NOCHANGE else ChangeType.CHANGE
                    TeamsCacheUtil.getInstance().cacheAppPayPermissionMenu(appPermissionString)
                    appPayAuthorityCallback?.let {
                        withContext(Dispatchers.Main) { it.onSuccess(appPermissions, permissionResult) }
                    }
                } else {
                    appPayAuthorityCallback?.let {
                        withContext(Dispatchers.Main) {
                            val appPermissions = emptyList<AppPermission>()
                            // An empty permission list clears the cache to "" and reports whether
                            // that changed it.
                            val permissionResult = if (TeamsCacheUtil.getInstance().appPayPermissionMenu.isNullOrEmpty()) ChangeType.NOCHANGE else ChangeType.CHANGE
                            TeamsCacheUtil.getInstance().cacheAppPayPermissionMenu("")
                            it.onSuccess(appPermissions, permissionResult)
                        }
                    }

                }
            }
            is ApiEmptyResponse -> {
                // An empty response leaves the cached pay permissions untouched and reports an
                // empty list as NOCHANGE.
                appPayAuthorityCallback?.let {
                    withContext(Dispatchers.Main) {
                        val appPermissions = emptyList<AppPermission>()
                        it.onSuccess(appPermissions, ChangeType.NOCHANGE)
                    }
                }
            }
            is ApiFailedResponse -> {
                val err = result.asError()
                Log.d(TAG, "请求权限requestAppPayAuthorityConfig 失败: " + err.errorMsg)
                // Failures reach both the toast channel and the callback's onFail.
                this@LoginViewModel.toastLiveData.postValue(err)
                appPayAuthorityCallback?.let {
                    withContext(Dispatchers.Main) { it.onFail(err) }
                }
            }
            else -> {
            }
        }
    }


    /**
     * 请求APP的菜单权限
     */
    fun requestAuthorityAsync(appPermissionAuthorityCallback: AppPermissionAuthorityCallback?) {
        // Fire-and-forget in its own IO scope, like the pay request, so it is not tied to the
        // ViewModel's lifetime.
        CoroutineScope(Dispatchers.IO).launch { requestAuthority(appPermissionAuthorityCallback) }
    }

    internal suspend fun requestAuthority(appPermissionAuthorityCallback: AppPermissionAuthorityCallback?) {
        SLog.i("Teams-Log", TAG, "requestAuthority", true)
        when (val result = loginRepository.requestAuthority()) {
            is ApiSuccessResponse -> {
                val appPermissions = result.payload as List<AppPermission>

                Log.d(TAG, "请求权限requestAuthority: " + GsonUtil.getInstance().objToJson(appPermissions))

                // Only permitCode values are kept, and entries with a null code are skipped.
                // Example: codes "a", null and "b" give the list ["a", "b"].
                val appPermissionAuthorityCodeList = ArrayList<String>()
                for (appPermission in appPermissions) {
                    appPermission.permitCode?.let {
                        appPermissionAuthorityCodeList.add(it)
                    }
                }

                // onAuthoritySuccess is called even with a null callback, so saving the
                // permissions does not depend on a listener.
                withContext(Dispatchers.Main) {
                    onAuthoritySuccess(appPermissionAuthorityCodeList, appPermissionAuthorityCallback)
                }
            }
            is ApiEmptyResponse -> {
                appPermissionAuthorityCallback?.let {
                    withContext(Dispatchers.Main) {
                        onAuthorityEmptyResponse(it)
                    }
                }
            }
            is ApiFailedResponse -> {
                val err = result.asError()
                this@LoginViewModel.toastLiveData.postValue(err)
                appPermissionAuthorityCallback?.let {
                    withContext(Dispatchers.Main) { onAuthorityFailed(it, err) }
                }
            }
            else -> {
            }
        }
    }

    private fun onAuthoritySuccess(
        appPermissionAuthorityCodeList: List<String>,
        appPermissionAuthorityCallback: AppPermissionAuthorityCallback?
    ) {
        if (appPermissionAuthorityCodeList.isNotEmpty()) {
            // saveUniformPermissions decides the ChangeType; the result is assumed non-null when
            // it is passed on.
            UniformAuth.getInstance().saveUniformPermissions(appPermissionAuthorityCodeList) { _, result ->
                appPermissionAuthorityCallback?.onSuccess(appPermissionAuthorityCodeList, result!!)
            }
        }
    }


    private fun onAuthorityFailed(
        appPermissionAuthorityCallback: AppPermissionAuthorityCallback,
        errorCodeResult: ErrorCodeResult
    ) {
        appPermissionAuthorityCallback.onFail(errorCodeResult)
    }

    /**
     * An empty server response is reported as no permissions with NOCHANGE, and nothing is saved.
     */
    private fun onAuthorityEmptyResponse(appPermissionAuthorityCallback: AppPermissionAuthorityCallback) {
        val appPermissions = emptyList<String>()
        appPermissionAuthorityCallback.onSuccess(appPermissions, ChangeType.NOCHANGE)
    }

    /**
     * 请求APP配置
     */
    fun requestTeamsConfigAsync(teamsConfigCallback: TeamsConfigCallback?) {
        // Runs in its own IO scope, not tied to the ViewModel, so the config fetch can finish
        // after the screen is gone.
        CoroutineScope(Dispatchers.IO).launch { requestTeamsConfig(teamsConfigCallback) }
    }

    internal suspend fun requestTeamsConfig(teamsConfigCallback: TeamsConfigCallback?) {
        SLog.i("Teams-Log", TAG, "requestTeamsConfig")
        when (val result = loginRepository.requestTeamsConfig()) {
            is ApiSuccessResponse -> {
                val teamsConfigInfo = result.payload as TeamsConfigInfo
                // The performance switch is written to shared preferences and to
                // TeamsShareDataManager only when the config holds it. If it is absent, whatever
                // value was stored earlier stays.
                val appPerformanceConfig: AppPerformanceConfig? = teamsConfigInfo.ios_performance
                val appPerformanceConfigParam =
                    appPerformanceConfig?.getios_performance_open()
                appPerformanceConfigParam?.let {
                    val sharedPreferences = BaseApplication.getContext()
                        .getSharedPreferences(SentryReportUtil.SHARED_PREFERENCE_PERFORMANCE,
                            Context.MODE_PRIVATE)
                    sharedPreferences.edit()
                        .putBoolean(SentryReportUtil.KEY_PERFORMANCE, appPerformanceConfigParam.isEnable)
                        .apply()
                    TeamsShareDataManager.getInstance().put(SentryReportUtil.KEY_PERFORMANCE,
                        appPerformanceConfigParam.isEnable, 3)
                }

                // The config is saved through UniformAuth even when no callback was passed; the
                // callback only learns whether it changed.
                withContext(Dispatchers.Main) {
                    onTeamsConfigSuccess(teamsConfigInfo, teamsConfigCallback)
                }
            }
            is ApiEmptyResponse -> {
                teamsConfigCallback?.let {
                    withContext(Dispatchers.Main) {
                        onTeamsConfigEmptyResponse(it)
                    }
                }
            }
            is ApiFailedResponse -> {
                val err = result.asError()
                this@LoginViewModel.toastLiveData.postValue(err)
                teamsConfigCallback?.let {
                    withContext(Dispatchers.Main) {
                        onTeamsConfigFailed(it, err)
                    }
                }
            }
            else -> {
            }
        }
    }

    private fun onTeamsConfigSuccess(
        teamsConfigInfo: TeamsConfigInfo,
        teamsConfigCallback: TeamsConfigCallback?
    ) {
        UniformAuth.getInstance().saveTeamsConfig(teamsConfigInfo) { _, result ->
            teamsConfigCallback?.onSuccess(teamsConfigInfo, result!!)
        }
    }

    private fun onTeamsConfigFailed(
        teamsConfigCallback: TeamsConfigCallback?,
        errorCodeResult: ErrorCodeResult
    ) {
        teamsConfigCallback?.onFail(errorCodeResult)

    }

    /**
     * An empty response gives the callback a blank TeamsConfigInfo with NOCHANGE, and nothing is
     * saved.
     */
    private fun onTeamsConfigEmptyResponse(teamsConfigCallback: TeamsConfigCallback) {
        val teamsConfigInfo = TeamsConfigInfo()
        teamsConfigCallback.onSuccess(teamsConfigInfo, ChangeType.NOCHANGE)
    }

    /**
     * 接口调用：获取通讯录权限配置&搜索框及其搜索结果
     */
    fun requestSearchAndContactPermissionConfig(contactConfigCallback: ContactConfigCallback?) {
        // Unlike the other config requests, this one uses viewModelScope and has no suspend
        // variant, so it is cancelled when the ViewModel is cleared.
        SLog.i("Teams-Log", TAG, "requestSearchAndContactPermissionConfig")
        viewModelScope.launch {
            when (val result = loginRepository.requestSearchAndContactPermissionConfig()) {
                is ApiSuccessResponse -> {
                    val searchAndContactPermissionConfigInfo = result.payload as SearchAndContactPermissionConfigInfo

                    withContext(Dispatchers.Main) {
                        onContactConfigSuccess(searchAndContactPermissionConfigInfo, contactConfigCallback)
                    }
                }
                is ApiEmptyResponse -> {
                    contactConfigCallback?.let {
                        withContext(Dispatchers.Main) {
                            onContactConfigEmptyResponse(it)
                        }
                    }
                }
                is ApiFailedResponse -> {
                    val err = result.asError()
                    this@LoginViewModel.toastLiveData.postValue(err)
                    contactConfigCallback?.let {
                        withContext(Dispatchers.Main) {
                            onContactConfigFailed(it, err)
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    private fun onContactConfigSuccess(
        searchAndContactPermissionConfigInfo: SearchAndContactPermissionConfigInfo,
        contactConfigCallback: ContactConfigCallback?
    ) {
        //存数据库
        UniformAuth.getInstance().saveSearchAndContactPermissions(searchAndContactPermissionConfigInfo) { _, result ->
            //回调
            contactConfigCallback?.onSuccess(searchAndContactPermissionConfigInfo, result!!)
        }
    }

    private fun onContactConfigFailed(
        contactConfigCallback: ContactConfigCallback?,
        errorCodeResult: ErrorCodeResult
    ) {
        contactConfigCallback?.onFail(errorCodeResult)
    }

    /**
     * An empty response yields a blank config object with NOCHANGE, and nothing is saved.
     */
    private fun onContactConfigEmptyResponse(contactConfigCallback: ContactConfigCallback) {
        val searchAndContactPermissionConfigInfo = SearchAndContactPermissionConfigInfo()
        contactConfigCallback.onSuccess(searchAndContactPermissionConfigInfo, ChangeType.NOCHANGE)
    }

    /**
     * 请求APP公共配置
     */
    fun requestAppCommonSettingConfigAsync(extendDatasConfigCallback: ExtendDatasConfigCallback?) {
        // Same pattern as the other async config fetches: its own IO scope, and main-thread
        // callbacks.
        CoroutineScope(Dispatchers.IO).launch { requestAppCommonSettingConfig(extendDatasConfigCallback) }
    }

    internal suspend fun requestAppCommonSettingConfig(extendDatasConfigCallback: ExtendDatasConfigCallback?) {
        SLog.i("Teams-Log", TAG, "requestAppCommonSettingConfig")
        when (val result = loginRepository.requestAppCommonSettingConfig()) {
            is ApiSuccessResponse -> {
                val appCommonExtendDataInfo = result.payload as AppCommonExtendDataInfo
                withContext(Dispatchers.Main) {
                    onAppCommonSettingSuccess(appCommonExtendDataInfo, extendDatasConfigCallback)
                }
            }
            is ApiEmptyResponse -> {
                extendDatasConfigCallback?.let {
                    withContext(Dispatchers.Main) {
                        onAppCommonSettingEmptyResponse(it)
                    }
                }
            }
            is ApiFailedResponse -> {
                val err = result.asError()
                this@LoginViewModel.toastLiveData.postValue(err)
                extendDatasConfigCallback?.let {
                    withContext(Dispatchers.Main) {
                        onAppCommonSettingFailed(it, err)
                    }
                }
            }
            else -> {
            }
        }
    }

    private fun onAppCommonSettingSuccess(
        appCommonExtendDataInfo: AppCommonExtendDataInfo,
        extendDatasConfigCallback: ExtendDatasConfigCallback?
    ) {
        //存数据库
        UniformAuth.getInstance().saveCommonAppExtendData(appCommonExtendDataInfo) { _, result ->
            //回调
            extendDatasConfigCallback?.onSuccess(appCommonExtendDataInfo, result!!)
        }
    }

    private fun onAppCommonSettingFailed(
        extendDatasConfigCallback: ExtendDatasConfigCallback?,
        errorCodeResult: ErrorCodeResult
    ) {
        extendDatasConfigCallback?.onFail(errorCodeResult)
    }

    /**
     * An empty response gives a blank AppCommonExtendDataInfo with NOCHANGE, and nothing is saved.
     */
    private fun onAppCommonSettingEmptyResponse(extendDatasConfigCallback: ExtendDatasConfigCallback) {
        val appCommonExtendDataInfo = AppCommonExtendDataInfo()
        extendDatasConfigCallback.onSuccess(appCommonExtendDataInfo, ChangeType.NOCHANGE)
    }


    /**
     * 二维码登录，重置token
     */
    fun requestQRCodeLoginResetToken(
        token: String,
        callback: BooleanResultCallback?,
    ) {
        // An empty response counts as success. The spinner is cleared before the callback runs,
        // and only failures are toasted.
        SLog.i("Teams-Log", TAG, "QRCodeLoginResetToken")
        loadingLiveData.postValue(true)

        viewModelScope.launch(Dispatchers.IO) {
            when (val result = loginRepository.requestQRCodeLoginResetToken(token)) {
                is ApiSuccessResponse -> {
                    loadingLiveData.postValue(false)
                    withContext(Dispatchers.Main) {
                        onQRCodeResetTokenSuccess(callback)
                    }
                }
                is ApiEmptyResponse -> {
                    loadingLiveData.postValue(false)
                    withContext(Dispatchers.Main) {
                        onQRCodeResetTokenSuccess(callback)
                    }
                }
                is ApiFailedResponse -> {
                    val err = result.asError()
                    loadingLiveData.postValue(false)
                    toastLiveData.postValue(err)
                    withContext(Dispatchers.Main) {
                        onQRCodeResetTokenFailed(callback, err)
                    }
                }
                else -> {}
            }
        }
    }

    private fun onQRCodeResetTokenSuccess(logoutCallback: BooleanResultCallback?) {
        // Reports true to whatever callback was passed to the QR request; a null callback is
        // skipped.
        logoutCallback?.onSuccess(true)
    }

    private fun onQRCodeResetTokenFailed(logoutCallback: BooleanResultCallback?, errorCode: ErrorCodeResult) {
        logoutCallback?.onFail(errorCode)
    }


    /**
     * 二维码登录，确认token
     */
    fun requestQRCodeLoginConfirm(
        token: String,
        callback: BooleanResultCallback?,
    ) {
        // Both success and empty responses post a code-0 success message through toastLiveData
        // before the callback is told.
        SLog.i("Teams-Log", TAG, "QRCodeLoginConfirm")
        loadingLiveData.postValue(true)

        viewModelScope.launch(Dispatchers.IO) {
            when (val result = loginRepository.requestQRCodeLoginConfirm(token)) {
                is ApiSuccessResponse -> {
                    loadingLiveData.postValue(false)
                    toastLiveData.postValue(ErrorCodeResult.valueOf(0, "登录成功"))
                    withContext(Dispatchers.Main) {
                        onQRCodeConfirmSuccess(callback)
                    }
                }
                is ApiEmptyResponse -> {
                    loadingLiveData.postValue(false)
                    toastLiveData.postValue(ErrorCodeResult.valueOf(0, "登录成功"))
                    withContext(Dispatchers.Main) {
                        onQRCodeConfirmSuccess(callback)
                    }
                }
                is ApiFailedResponse -> {
                    val err = result.asError()
                    loadingLiveData.postValue(false)
                    toastLiveData.postValue(err)
                    withContext(Dispatchers.Main) {
                        onQRCodeConfirmFailed(callback, err)
                    }
                }
                else -> {}
            }
        }
    }

    private fun onQRCodeConfirmSuccess(logoutCallback: BooleanResultCallback?) {
        logoutCallback?.onSuccess(true)
    }

    private fun onQRCodeConfirmFailed(logoutCallback: BooleanResultCallback?, errorCode: ErrorCodeResult) {
        logoutCallback?.onFail(errorCode)
    }

    /**
     * =================VPN扫码登录
     */
    fun requestVPNLoginConfirm(token: String) {
        // Success or an empty response posts a code-0 confirmation and LOGIN_SUCCESS. A failure
        // only toasts the error, and no LOGIN_FAIL is posted.
        SLog.i("Teams-Log", TAG, "requestVPNLoginConfirm")
        loadingLiveData.postValue(true)

        viewModelScope.launch(Dispatchers.IO) {
            when (val result = loginRepository.requestVPNLoginVerifyToken(token)) {
                is ApiSuccessResponse -> {
                    loadingLiveData.postValue(false)
                    toastLiveData.postValue(ErrorCodeResult.valueOf(0, "验证成功"))
                    loginOperationLiveData.postValue(LoginOperation.LOGIN_SUCCESS)

                }
                is ApiEmptyResponse -> {
                    loadingLiveData.postValue(false)
                    toastLiveData.postValue(ErrorCodeResult.valueOf(0, "验证成功"))
                    loginOperationLiveData.postValue(LoginOperation.LOGIN_SUCCESS)

                }
                is ApiFailedResponse -> {
                    val err = result.asError()
                    loadingLiveData.postValue(false)
                    toastLiveData.postValue(err)
                }
                else -> {}
            }
        }
    }

    /**
     * 退出登录：上报原因，异步通知服务端，并在主线程清理本地登录状态
     */
    fun logout(from: String, reason: LogoutReason) {
        // Only the first caller wins the flag. Duplicate calls, such as a forced expiry arriving
        // during a DB_VALID logout, return here until local cleanup resets it.
        if (!isLoggingOut.compareAndSet(false, true)) {
            SLog.d("Teams-Log", TAG, "logout ignored, already in progress from:$from")
            return
        }
        SLog.d("Teams-Log", TAG, "请求头 云枢 退出登录:from:$from reason:${reason.name}")
        // The relogin reason is reported only when a source tag was given.
        if (!TextUtils.isEmpty(from)) {
            EsReportUtils.getInstance().reportReLoginReason(from, reason.name)
        }
        // 1.调服务端退出接口
        // 2.执行本地清理
        val repository = loginRepository
        // The server-side logout is not awaited: local cleanup below goes ahead right away,
        // whatever the server answers.
        logoutScope.launch {
            logoutRequests(repository, this@LoginViewModel)
        }
        // finally resets the flag even if cleanup throws, so a later logout is never blocked for
        // good.
        val finishLocal: () -> Unit = {
            try {
                performLocalLogout(reason)
            } finally {
                isLoggingOut.set(false)
            }
        }
        // 在主线程直接执行本地清理；否则切到主线程执行
        if (Looper.myLooper() == Looper.getMainLooper()) {
            finishLocal()
        } else {
            viewModelScope.launch(Dispatchers.Main) {
                finishLocal()
            }
        }
    }

    /**
     * Fetches the certificate-pinning config and only logs it; nothing is cached or passed on here
     * apart from a toast on failure.
     */
    fun getCertPinConfigResult(){
        Log.d(TAG, "获取证书getCertPinConfigResult: ")
        loadingLiveData.postValue(true)
        viewModelScope.launch(Dispatchers.IO) {
            when (val result = loginRepository.getCertPinConfigResult()) {
                is ApiSuccessResponse -> {
                    loadingLiveData.postValue(false)
                    val info = result.payload as CertPinConfigResultInfo

                    SLog.d("Teams-Log", TAG, "获取证书getCertPinConfigResult: "+GsonUtil.getInstance().objToJson(info),true)
                }
                is ApiEmptyResponse -> {
                    Log.d(TAG, "获取证书getCertPinConfigResult空: ")
                    loadingLiveData.postValue(false)
                }
                is ApiFailedResponse -> {
                    val err = result.asError()
                    Log.d(TAG, "获取证书getCertPinConfigResult失败: " + err.errorMsg)
                    loadingLiveData.postValue(false)
                    toastLiveData.postValue(err)
                }
                else -> {}
            }
        }
    }

    /**
     * Order matters here: logoutVpn checks a permission in UniformAuth, so it must run before
     * UniformAuth.clearCache wipes those permissions. IM logout and recording cleanup also run
     * before the local caches are cleared.
     */
    private fun performLocalLogout(reason: LogoutReason) {
        AiRecordManager.getInstance().forceCleanupOnLogout(context)
        AiMinutesRemindManager.getInstance().onLogout()
        ModuleBridgeProviders.getInstance().unregister("rcekit")
        logoutIM()
        logoutVpn()
        CacheTask.getInstance().clearAllCache()//清除所有的本地缓存(SP)
        CacheTask.getInstance().clearAllCookie()
        CacheTask.getInstance().clearAllRequest()
        CommonCacheUtil.getInstance().clearLoginState()
        UniformAuth.getInstance().clearCache()
        // The presented-login-page marker is reset right before the login screen is opened.
        RouteUtils.clearLoginPagePresented()
        val bundle = Bundle()
        // The reason's numeric value goes to the login screen under LOGOUT_REASON_VALUE.
        bundle.putInt(CommonConstant.LOGOUT_REASON_VALUE, reason.value)
        RouteUtils.routeToLoginActivity(context, bundle)
    }

    /**
     * Only signals through logoutLiveData, and only when the user holds that permission and the
     * VPN reports Connected; the actual disconnect is left to observers.
     */
    private fun logoutVpn() {
        if (UniformAuth.getInstance().hasPermission("g:nss")) {
            if (YunShuVpnUtils.getInstance().currentState == SaseStateEnum.Connected) {
                // setValue is only legal on the main thread; from any other thread the value is
                // posted.
                if (Looper.getMainLooper().thread == Thread.currentThread()) {
                    logoutLiveData.setValue(true)
                } else {
                    logoutLiveData.postValue(true)
                }
            }
        }
    }

    /**
     * The success log is written as soon as logout returns, without checking any result.
     */
    private fun logoutIM() {
        RongIM.getInstance().logout()
        SLog.i("Teams-Log", TAG, "IM退出成功")
    }

    /**
     * Must be paired with removeLoginStateObserver, which unregisters whatever instance this
     * stored.
     */
    fun addLoginStateObserver() {
        loginObserver = MyLoginStateObserver()
        LoginStateObserver.addLoginStateObserver(loginObserver)
    }

    fun removeLoginStateObserver() {
        loginObserver?.let {
            LoginStateObserver.removeLoginStateObserver(it)
        }
    }

    /**
     * An inner class, so its callbacks can post straight into this ViewModel's LiveData and call
     * its logout path.
     */
    inner class MyLoginStateObserver : LoginStateObserver() {
        override fun onLoginSuccess() {
            SLog.d("Teams-Log", TAG, "onLoginSuccess", true)
            loginOperationLiveData.postValue(LoginOperation.LOGIN_SUCCESS)
        }

        override fun onConnectSuccess(userId: String) {
            SLog.d("Teams-Log", TAG, "onConnectSuccess", true)
            // The login record is saved only once the IM connection succeeds, not at RCE login.
            CacheTask.getInstance().saveLoginRecord()
            loginOperationLiveData.postValue(LoginOperation.IM_CONNECT_SUCCESS)
        }

        override fun onLoginFailure(errorCodeResult: ErrorCodeResult, loginInfo: LoginInfo?) {
            SLog.d("Teams-Log", TAG, "onLoginFailure : ${errorCodeResult.errorCode}===${errorCodeResult.errorMsg}", true)
            loadingLiveData.postValue(false)
            toastLiveData.postValue(errorCodeResult)
            // DB_VALID posts its own state, deletes the local database through the dispatcher, and
            // then logs out with the DB_VALID reason. Every other error posts LOGIN_FAIL.
            if (errorCodeResult == ErrorCodeResult.DB_VALID) {
                loginOperationLiveData.postValue(LoginOperation.DB_VALID)
                deleteDatabase()
                logout("main", LogoutReason.DB_VALID)
            } else {
                loginOperationLiveData.postValue(LoginOperation.LOGIN_FAIL)
            }
        }

        override fun onReLogin(type: ITask.ReLoginType) {
            loadingLiveData.postValue(false)
            // Each relogin request goes through reLogin, which may ignore it.
            reLogin(type)
        }

        override fun onInactive() {
            loadingLiveData.postValue(false)
            // Being inactive is handled as a disabled account.
            reLogin(ITask.ReLoginType.TYPE_ACCOUNT_DISABLE)
        }
    }

    private fun reLogin(type: ITask.ReLoginType) {
        // Checked first, so relogin events that arrive while a logout is running do nothing.
        if (isLoggingOut.get()) {
            SLog.d("Teams-Log", TAG, "reLogin ignored during logout: ${type.name}")
            return
        }
        // Types without their own branch, such as TYPE_NOT_LOGIN, map to ACTIVE_LOGOUT.
        val reason: LogoutReason = when (type) {
            ITask.ReLoginType.TYPE_ACCOUNT_NO_EXIST -> LogoutReason.TYPE_ACCOUNT_NO_EXIST
            ITask.ReLoginType.TYPE_ACCOUNT_DISABLE -> LogoutReason.TYPE_ACCOUNT_DISABLE
            ITask.ReLoginType.TYPE_ACCOUNT_STOP_USING -> LogoutReason.TYPE_ACCOUNT_STOP_USING
            ITask.ReLoginType.TYPE_KICK_OFF -> LogoutReason.KICKED_OFFLINE_BY_SERVER
            ITask.ReLoginType.TYPE_KICKED_BY_OTHER_CLIENT -> LogoutReason.KICKED_OFFLINE_BY_OTHER_CLIENT
            ITask.ReLoginType.TYPE_LOGIN_EXPIRED -> LogoutReason.TYPE_LOGIN_EXPIRED
            ITask.ReLoginType.TYPE_IM_RCE_CHECKOUT_NO_PASS -> LogoutReason.TYPE_IM_RCE_CHECKOUT_NO_PASS
            ITask.ReLoginType.TYPE_TOKEN_AUTHENTICATION_FAILURE->LogoutReason.TYPE_TOKEN_AUTHENTICATION_FAILURE
            ITask.ReLoginType.TYPE_GETWAY_LOGIN_EXPIRED->LogoutReason.TYPE_GETWAY_LOGIN_EXPIRED
            else -> LogoutReason.ACTIVE_LOGOUT
        }

        SLog.e("Teams-Log", TAG, "登录超时ErrorCodeResult：${type.name}")
        // 刚收到用户类型变更（2秒内）时的登录过期通知不做处理
        if ((type == ITask.ReLoginType.TYPE_LOGIN_EXPIRED && System.currentTimeMillis() - DevicesManagerTask.receiveUserTypeTime < 2000) || (type == ITask.ReLoginType.TYPE_GETWAY_LOGIN_EXPIRED && System.currentTimeMillis() - DevicesManagerTask.receiveUserTypeTime < 2000)) {
            return
        }
        // A not-logged-in event with no cached gateway token means local state is already cleared,
        // so it does not trigger a second logout.
        if (type == ITask.ReLoginType.TYPE_NOT_LOGIN && TextUtils.isEmpty(CacheManager.getInstance().getWayToken)) {
            SLog.d("Teams-Log", TAG, "reLogin ignored, already logged out locally: ${type.name}")
            return
        }
        logout("logout-normal", reason)
    }

    /**
     * Does nothing if no task dispatcher existed when the ViewModel was built.
     */
    fun deleteDatabase() {
        taskDispatcher?.deleteDatabase()
    }

    /**
     * An explicit one-argument overload; Kotlin picks it for one-argument calls, and it forwards a
     * null finish action.
     */
    fun refreshRceThenGateway(from: String) {
        refreshRceThenGateway(from, null)
    }

    /**
     * An overload without a callback: the gateway renewal runs and updates the cache, but nobody
     * is notified.
     */
    fun requestUserLoginGetWayRefreshTokenOnly(
        mdmCode: String, staffInfo: StaffInfo, sessionId: String
    ) {
        requestUserLoginGetWayRefreshTokenOnly(mdmCode, staffInfo, sessionId, null)
    }

    /**
     * A callback pair carrying either the full LoginInfo or the error result.
     */
    interface LoginCallback {
        fun onSuccess(loginInfo: LoginInfo)

        fun onFail(errorCodeResult: ErrorCodeResult)
    }

    /**
     * Signals that the permission fetch is done; getAuthority uses it to start the dispatcher
     * login, and getAllTeamsAuthorityFromJava calls it on exception.
     */
    interface PermissionCallback {
        fun onFinish()
    }

    /**
     * Receives permit codes; an empty server response arrives as an empty list with NOCHANGE.
     */
    interface AppPermissionAuthorityCallback {
        fun onSuccess(
            appPermissionAuthorityCodeList: List<String>,
            changeType: ChangeType
        )

        fun onFail(errorCodeResult: ErrorCodeResult)
    }

    /**
     * Receives full AppPermission objects. An empty list with CHANGE means cached pay permissions
     * were cleared.
     */
    interface AppPayAuthorityCallback {
        fun onSuccess(
            appPermissionAuthorityCodeList: List<AppPermission>,
            changeType: ChangeType
        )

        fun onFail(errorCodeResult: ErrorCodeResult)
    }

    /**
     * An empty server response arrives as a blank TeamsConfigInfo with NOCHANGE.
     */
    interface TeamsConfigCallback {
        fun onSuccess(teamsConfigInfo: TeamsConfigInfo, changeType: ChangeType)

        fun onFail(errorCodeResult: ErrorCodeResult)
    }

    /**
     * An empty server response arrives as a blank AppCommonExtendDataInfo with NOCHANGE.
     */
    interface ExtendDatasConfigCallback {
        fun onSuccess(
            appCommonExtendDataInfo: AppCommonExtendDataInfo,
            changeType: ChangeType
        )

        fun onFail(errorCodeResult: ErrorCodeResult)
    }

    /**
     * An empty server response arrives as a blank SearchAndContactPermissionConfigInfo with
     * NOCHANGE.
     */
    interface ContactConfigCallback {
        fun onSuccess(
            contactPermissionConfigInfo: SearchAndContactPermissionConfigInfo,
            changeType: ChangeType
        )

        fun onFail(errorCodeResult: ErrorCodeResult)
    }

    /**
     * result true always comes with a null errorCodeResult; false comes with the server error or
     * UNKNOWN.
     */
    class SendMsgCodeResult(var result: Boolean = false, var errorCodeResult: ErrorCodeResult? = null)
}
