/*
 * Runs the splash-screen login decision and the permission refresh that follows login.
 * loginWithCache reports, through loginOperationLiveData, whether a cached session id exists.
 * getAuthority then compares cached permission data and the stored version code with the server's,
 * and passes the login on to the task dispatcher either at once or after a refresh.
 * getAllTeamsAuthority starts five repository requests in parallel coroutines; four of them share
 * one AtomicBoolean, so the caller's PermissionCallback fires once, when the first of those four
 * finishes. Each request hands its data to UniformAuth to store; a reported CHANGE becomes an
 * EventBus AppPermissionChangedEvent instead of a finish signal.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import android.content.Context.MODE_PRIVATE
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.rongcloud.BaseApplication
import cn.rongcloud.cache.TeamsShareDataManager
import cn.rongcloud.common.cache.TeamsCacheUtil
import cn.rongcloud.common.manager.CacheManager
import cn.rongcloud.common.manager.ServerAddressManager
import cn.rongcloud.common.net.client.ErrorCodeResult
import cn.rongcloud.common.net.kotlin.bean.ApiEmptyResponse
import cn.rongcloud.common.net.kotlin.bean.ApiFailedResponse
import cn.rongcloud.common.net.kotlin.bean.ApiSuccessResponse
import cn.rongcloud.common.util.log.SLog
import cn.rongcloud.rce.kit.ui.login.repository.SplashRepository
import cn.rongcloud.sentry.SentryReportUtil
import com.google.gson.Gson
import com.brivario.teamslib.config.UniformAuth
import com.brivario.teamslib.login.model.AppPermission
import io.rong.imkit.model.RouterEvent
import io.rong.imkit.model.StaffInfo
import io.rong.imkit.model.imenum.AppPermissionType
import io.rong.imkit.rcelib.CacheTask
import io.rong.imkit.rcelib.TaskDispatcher
import io.rong.imkit.rcelib.TaskManager
import io.rong.imkit.rcelib.config.TeamsConfigInfo
import io.rong.imkit.rcelib.config.model.AppCommonExtendDataInfo
import io.rong.imkit.rcelib.config.model.SearchAndContactPermissionConfigInfo
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import org.greenrobot.eventbus.EventBus

/**
 * The permission coroutines run in viewModelScope, so they are cancelled when this view model is
 * cleared, even if a login is still waiting on a refresh.
 */
class SplashViewModel : ViewModel() {
    /**
     * 登录状态
     */
    enum class LoginOperation {
        /**
         * This class itself posts only NO_LOGIN and LOGIN_SUCCESS; any other value has to come
         * from elsewhere, since the LiveData is public and mutable.
         */
        NO_LOGIN,
        LOGIN_SUCCESS,
        LOGIN_FAIL,
        INACTIVE,
        IM_CONNECT_SUCCESS,
        RETRY,
        DB_VALID
    }

    private val TAG = "SplashViewModel"
    /**
     * The repository is built on first use, which is the first request made by loginWithCache's
     * callers through getAuthority.
     */
    private val splashRepository by lazy { SplashRepository() }

    /**
     * Read once, when the view model is constructed; if TaskManager had no instance then, this
     * stays null and every loginSuccess call below is skipped by the safe call.
     */
    private var taskDispatcher: TaskDispatcher? = TaskManager.getInstance()?.dispatcher

    /**
     * Written with postValue, so it may be set from any thread; LiveData delivers on the main
     * thread, and if two posts land before delivery, observers see only the later one.
     */
    val loginOperationLiveData: MutableLiveData<LoginOperation> = MutableLiveData()

    /**
     * Builds an error from a failed response, preferring the ready-made errorCodeResult; otherwise
     * the numeric code string goes through valueOf, e.g. code "500" with msg m gives valueOf(500,
     * m), and a null code falls back to UNKNOWN's error code.
     */
    private fun asError(response: ApiFailedResponse<*>): ErrorCodeResult {
        return (response.errorCodeResult
            ?: ErrorCodeResult.valueOf(
                response.code?.toInt() ?: ErrorCodeResult.UNKNOWN.errorCode,
                response.msg
            ))
    }

    /**
     * 判断是否需要进行登录
     */
    fun loginWithCache(staffInfo: StaffInfo?) {
        // The decision depends only on a non-empty cached session id; the staffInfo argument is
        // not read.
        SLog.d("Teams-Log", TAG, "loginWithCache")
        if (!TextUtils.isEmpty(CacheManager.getInstance().sessionId)) {
            SLog.d(
                "Teams-Log",
                "初始化splash loginWithCache",
                "LOGIN_SUCCESS" + Thread.currentThread().name
            )
            loginOperationLiveData.postValue(LoginOperation.LOGIN_SUCCESS)
        } else {
            SLog.d("Teams-Log", "splash loginWithCache", "NO_LOGIN")
            loginOperationLiveData.postValue(LoginOperation.NO_LOGIN)
        }
    }
    /**
     * Hands the login to the task dispatcher, deciding from the cache state whether a permission
     * refresh must run first (interface login) or may run afterwards (cache login).
     */
    fun getAuthority(staffInfo: StaffInfo, cacheLogin: Boolean) {
        SLog.i("Teams-Log", TAG, "getAuthority")
        // The token is read once here, and this same value is passed to loginSuccess even when
        // that call is deferred until a permission refresh finishes.
        val token = CacheTask.getInstance().token
        //拿到缓存的数据，通过判断缓存是否存在，以及判断是否进行了版本更新来判断是否需要进行登录过后再拉取一次远程权限
        val teamsAppConfig = TeamsCacheUtil.getInstance().teamsAppConfig
        val appPermissionMenu = TeamsCacheUtil.getInstance().appPermissionMenu
        val contactPermissionConfig = TeamsCacheUtil.getInstance().contactPermissionConfig
        SLog.d("Teams-Log", TAG, "App权限缓存===$teamsAppConfig", true)
        SLog.d("Teams-Log", TAG, "菜单权限缓存===$appPermissionMenu", true)
        SLog.d("Teams-Log", TAG, "通讯录权限缓存===$contactPermissionConfig", true)
        //版本更新逻辑
        val localVersion = CacheManager.getInstance().lastVersionCode
        // True only when the server's version code is strictly greater, e.g. server 120 against a
        // local 118 gives true, while equal codes give false.
        val needUpdate =
            ServerAddressManager.getInstance().serverAddress.getVersionCode() > localVersion
        SLog.d("Teams-Log", TAG, "是否进行了版本更新===$needUpdate", true)
        // Any one of the three cached strings being null or empty, or a newer version, forces a
        // refresh; the pay-permission cache is not part of this check.
        val needRefreshAuth = teamsAppConfig.isNullOrEmpty() ||
                appPermissionMenu.isNullOrEmpty() ||
                contactPermissionConfig.isNullOrEmpty() || // 权限是空
                needUpdate// 版本发生了更新
        //缓存登录，是否需要拉取最新权限都需要直接推给下游使用
        if (cacheLogin) {
            // For a cache login, downstream receives loginSuccess with the flag true straight
            // away, without waiting for any network result.
            taskDispatcher?.loginSuccess(token, staffInfo, true)
            if (needRefreshAuth) {//缓存登录但需要刷新权限时，在后台拉取权限
                // The refresh still runs for a cache login, but its callback is empty, so nothing
                // waits on it.
                viewModelScope.launch {
                    getAllTeamsAuthority(true, object : PermissionCallback {
                        override fun onFinish() {
                        }
                    })
                }
            }
        } else {
            //接口主动登录
            if (needRefreshAuth) {//接口登录，如果需要刷新权限则拉取权限完毕再回调给下游
                // For an interface login, loginSuccess is delayed until the first of the four
                // tracked permission requests finishes, whether it succeeded unchanged or failed.
                viewModelScope.launch {
                    getAllTeamsAuthority(true, object : PermissionCallback {
                        override fun onFinish() {
                            taskDispatcher?.loginSuccess(token, staffInfo, false)
                        }
                    })
                }
            } else {//接口登录，不需要刷新权限则直接回调给下游
                // All caches are present and the version is unchanged, so no request is made.
                taskDispatcher?.loginSuccess(token, staffInfo, false)
            }
        }
    }

    /**
     * 获取所有权限
     */
    private suspend fun getAllTeamsAuthority(
        isAppStart: Boolean,
        permissionCallback: PermissionCallback
    ) = supervisorScope {
        // Shared by the four tracked requests; compareAndSet lets exactly the first finisher call
        // onFinish, even if callbacks arrive on different threads.
        val permissionRequestFinish = AtomicBoolean(false)
        // supervisorScope keeps a failing child from cancelling its siblings, and it returns only
        // after all five children complete.
        launch {
            requestTeamsConfig(object : TeamsConfigCallback {
                override fun onSuccess(
                    teamsConfigInfo: TeamsConfigInfo,
                    changeType: UniformAuth.ChangeType
                ) {
                    // A changed teams config is broadcast for the rest of the app to refresh, and
                    // this branch does not set the flag, so onFinish comes only from an unchanged
                    // result or a failure.
                    if (changeType == UniformAuth.ChangeType.CHANGE) {//权限变动需刷新SDK
                        EventBus.getDefault()
                            .post(
                                RouterEvent.AppPermissionChangedEvent(
                                    AppPermissionType.TeamsConfig,
                                    UniformAuth.ChangeType.CHANGE.value,
                                    false
                                )
                            )
                    } else {
                        // Reached when the config matches what UniformAuth already held.
                        if (permissionRequestFinish.compareAndSet(
                                false,
                                true
                            )
                        ) {
                            permissionCallback.onFinish()
                        }
                    }
                }

                override fun onFail(errorCodeResult: ErrorCodeResult) {
                    // A failure also counts as finished, so a network error does not hold back a
                    // pending interface login.
                    if (permissionRequestFinish.compareAndSet(
                            false,
                            true
                        )
                    ) {
                        permissionCallback.onFinish()
                    }
                }
            })
        }
        // Menu permissions are the only request whose event depends on isAppStart; getAuthority
        // passes true, so the event's third argument is false here.
        launch {
            requestAuthority(object : AppPermissionAuthorityCallback {
                override fun onSuccess(
                    appPermissionAuthorityCodeList: List<String>,
                    changeType: UniformAuth.ChangeType
                ) {
                    SLog.d("Teams-Log", TAG, "菜单权限请求成功", true)
                    // Passes !isAppStart, so a call with isAppStart false would post true in that
                    // argument.
                    if (changeType == UniformAuth.ChangeType.CHANGE) {//权限变动需刷新SDK
                        SLog.d("Teams-Log", TAG, "菜单权限请求发生改变", true)
                        EventBus.getDefault()
                            .post(
                                RouterEvent.AppPermissionChangedEvent(
                                    AppPermissionType.AppAuthority,
                                    UniformAuth.ChangeType.CHANGE.value,
                                    !isAppStart
                                )
                            )
                    } else {
                        if (permissionRequestFinish.compareAndSet(
                                false,
                                true
                            )
                        ) {
                            permissionCallback.onFinish()
                        }
                    }
                }

                override fun onFail(errorCodeResult: ErrorCodeResult) {
                    SLog.d("Teams-Log", TAG, "菜单权限请求失败", true)
                    if (permissionRequestFinish.compareAndSet(
                            false,
                            true
                        )
                    ) {
                        permissionCallback.onFinish()
                    }
                }

            })
        }
        // Search-and-contact permissions follow the same pattern as the teams config, with their
        // own event type.
        launch {
            requestSearchAndContactPermissionConfig(object : ContactConfigCallback {
                override fun onSuccess(
                    contactPermissionConfigInfo: SearchAndContactPermissionConfigInfo,
                    changeType: UniformAuth.ChangeType
                ) {
                    if (changeType == UniformAuth.ChangeType.CHANGE) {//权限变动需刷新SDK
                        EventBus.getDefault()
                            .post(
                                RouterEvent.AppPermissionChangedEvent(
                                    AppPermissionType.SearchAndContact,
                                    UniformAuth.ChangeType.CHANGE.value,
                                    false
                                )
                            )
                    } else {
                        if (permissionRequestFinish.compareAndSet(
                                false,
                                true
                            )
                        ) {
                            permissionCallback.onFinish()
                        }
                    }
                }

                override fun onFail(errorCodeResult: ErrorCodeResult) {
                    if (permissionRequestFinish.compareAndSet(
                            false,
                            true
                        )
                    ) {
                        permissionCallback.onFinish()
                    }
                }
            })
        }
        // Common extended settings follow the same pattern, posting an AppCommonSetting event on
        // change.
        launch {
            requestAppCommonSettingConfig(object : ExtendDatAsConfigCallback {
                override fun onSuccess(
                    appCommonExtendDataInfo: AppCommonExtendDataInfo,
                    changeType: UniformAuth.ChangeType
                ) {
                    if (changeType == UniformAuth.ChangeType.CHANGE) {//权限变动需刷新SDK
                        EventBus.getDefault()
                            .post(
                                RouterEvent.AppPermissionChangedEvent(
                                    AppPermissionType.AppCommonSetting,
                                    UniformAuth.ChangeType.CHANGE.value, false
                                )
                            )
                    } else {
                        if (permissionRequestFinish.compareAndSet(
                                false,
                                true
                            )
                        ) {
                            permissionCallback.onFinish()
                        }
                    }
                }

                override fun onFail(errorCodeResult: ErrorCodeResult) {
                    if (permissionRequestFinish.compareAndSet(
                            false,
                            true
                        )
                    ) {
                        permissionCallback.onFinish()
                    }
                }
            })
        }
        // The pay-permission request has no callback and never touches the shared flag, so it
        // cannot trigger onFinish; supervisorScope still waits for it.
        launch {
            requestAppPayAuthorityConfig()
        }
    }

    /**
     * 请求客户端支付页面权限接口
     */
    private suspend fun requestAppPayAuthorityConfig() {
        // Caches the pay-page permission list as JSON for later reads from TeamsCacheUtil.
        SLog.i("Teams-Log", TAG, "requestAppPayAuthorityConfig", true)
        val result = splashRepository.requestPayAuthority()
        // On failure nothing is written, so any earlier cached JSON stays in place.
        when (result.isSuccess) {
            true -> {
                result.payload?.let {
                    // An empty list is also not written, which likewise keeps the previous cache
                    // value.
                    if (it.isNotEmpty()) {
                        val json = Gson().toJson(it)
                        TeamsCacheUtil.getInstance().cacheAppPayPermissionMenu(json)
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * 请求客户端菜单权限接口
     */
    private suspend fun requestAuthority(appPayAuthorityCallback: AppPermissionAuthorityCallback) {
        // Fetches the menu permissions and reports them through the callback as plain permit
        // codes.
        SLog.i("Teams-Log", TAG, "requestAuthority", true)
        when (val response = splashRepository.requestAuthority()) {
            is ApiSuccessResponse -> {
                val authorityList = response.payload!!
                // Only permitCode is kept from each entry, e.g. two entries with codes "a" and "b"
                // become ["a", "b"].
                val result = authorityList.map { it.permitCode }
                // UniformAuth stores the codes and reports through its callback whether they
                // changed; onSuccess is called from inside that callback.
                UniformAuth.getInstance().saveUniformPermissions(result) { _, changeType ->
                    appPayAuthorityCallback.onSuccess(result, changeType!!)
                }
            }

            is ApiEmptyResponse -> {
                // An empty response is reported as a gateway system error rather than as an empty
                // list.
                appPayAuthorityCallback.onFail(ErrorCodeResult.GETWAY_SYSTEM_ERROR)
            }

            is ApiFailedResponse -> {
                // Failed responses are turned into an ErrorCodeResult by asError.
                appPayAuthorityCallback.onFail(asError(response))
            }
        }
    }

    /**
     * 请求team config
     */
    private suspend fun requestTeamsConfig(teamsConfigCallback: TeamsConfigCallback) {
        // Fetches the teams config, stores its performance switch, then saves the config through
        // UniformAuth.
        SLog.i("Teams-Log", TAG, "requestTeamsConfig")
        when (val response = splashRepository.requestTeamsConfig()) {
            is ApiSuccessResponse -> {
                val teamsConfigInfo = response.payload!!
                /**
                 * 以下代码为共享 SentryReportUtil 的 KEY_PERFORMANCE 项
                 */
                val perfModel = teamsConfigInfo.ios_performance
                // When either the performance model or its open flag is missing, the let block is
                // skipped and the previously stored flag stays in effect.
                val perf = perfModel?.getios_performance_open()
                perf?.let {
                    // apply() writes the preference asynchronously, so a read from another process
                    // right after this call may still see the old value.
                    BaseApplication.getContext()
                        .getSharedPreferences(SentryReportUtil.SHARED_PREFERENCE_PERFORMANCE, MODE_PRIVATE)
                        .edit()
                        .putBoolean(SentryReportUtil.KEY_PERFORMANCE, it.isEnable)
                        .apply()
                    // The same boolean is also published through TeamsShareDataManager under the
                    // same key.
                    TeamsShareDataManager.getInstance()
                        .put(SentryReportUtil.KEY_PERFORMANCE, it.isEnable, 3)
                }
                // The change type reported here decides, in getAllTeamsAuthority, between posting
                // an event and finishing.
                UniformAuth.getInstance().saveTeamsConfig(teamsConfigInfo) { _, changeType ->
                    teamsConfigCallback.onSuccess(teamsConfigInfo, changeType!!)
                }
            }

            is ApiEmptyResponse -> {
                // Empty responses are mapped to the gateway error, the same as in the other
                // requests.
                teamsConfigCallback.onFail(ErrorCodeResult.GETWAY_SYSTEM_ERROR)
            }

            is ApiFailedResponse -> {
                teamsConfigCallback.onFail(asError(response))
            }
        }
    }

    /**
     * 请求通讯录权限
     */
    private suspend fun requestSearchAndContactPermissionConfig(contactConfigCallback: ContactConfigCallback) {
        SLog.i("Teams-Log", TAG, "requestSearchAndContactPermissionConfig")
        // Fetches the search and contact permission config and passes it to UniformAuth for
        // storage and change detection.
        when (val response = splashRepository.requestSearchAndContactPermissionConfig()) {
            is ApiSuccessResponse -> {
                val searchAndContactPermissionConfigInfo = response.payload!!
                // The callback receives the same object that was stored, along with the change
                // type UniformAuth reports.
                UniformAuth.getInstance().saveSearchAndContactPermissions(searchAndContactPermissionConfigInfo) { _, changeType ->
                    contactConfigCallback.onSuccess(
                        searchAndContactPermissionConfigInfo,
                        changeType!!
                    )
                }
            }

            is ApiEmptyResponse -> {
                contactConfigCallback.onFail(ErrorCodeResult.GETWAY_SYSTEM_ERROR)
            }

            is ApiFailedResponse -> {
                contactConfigCallback.onFail(asError(response))
            }
        }
    }

    /**
     * 请求通用扩展字段
     */
    private suspend fun requestAppCommonSettingConfig(extendDatAsConfigCallback: ExtendDatAsConfigCallback) {
        SLog.i("Teams-Log", TAG, "requestAppCommonSettingConfig")
        // Calls the repository's splash variant of the common settings request and stores the
        // result as common extended data.
        when (val response = splashRepository.requestAppSplashCommonSettingConfig()) {
            is ApiSuccessResponse -> {
                val appCommonExtendDataInfo: AppCommonExtendDataInfo = response.payload!!
                // As with the other requests, success is only reported once UniformAuth has saved
                // the data and reported the change type.
                UniformAuth.getInstance().saveCommonAppExtendData(appCommonExtendDataInfo) { _, changeType ->
                    extendDatAsConfigCallback.onSuccess(
                        appCommonExtendDataInfo,
                        changeType!!
                    )
                }
            }

            is ApiEmptyResponse -> {
                extendDatAsConfigCallback.onFail(ErrorCodeResult.GETWAY_SYSTEM_ERROR)
            }

            is ApiFailedResponse -> {
                extendDatAsConfigCallback.onFail(asError(response))
            }
        }
    }

    /**
     * Completion signal for a whole permission refresh; getAllTeamsAuthority invokes it at most
     * once for each call.
     */
    interface PermissionCallback {
        fun onFinish()
    }

    /**
     * Result of the menu permission request: the permit codes and whether they differ from what
     * UniformAuth held.
     */
    interface AppPermissionAuthorityCallback {
        fun onSuccess(
            appPermissionAuthorityCodeList: List<String>,
            changeType: UniformAuth.ChangeType
        )

        fun onFail(errorCodeResult: ErrorCodeResult)
    }

    /**
     * Result of the teams config request, carrying the full config together with its change type.
     */
    interface TeamsConfigCallback {
        fun onSuccess(teamsConfigInfo: TeamsConfigInfo, changeType: UniformAuth.ChangeType)
        fun onFail(errorCodeResult: ErrorCodeResult)
    }

    /**
     * Result of the search and contact permission request.
     */
    interface ContactConfigCallback {
        fun onSuccess(
            contactPermissionConfigInfo: SearchAndContactPermissionConfigInfo,
            changeType: UniformAuth.ChangeType
        )

        fun onFail(errorCodeResult: ErrorCodeResult)
    }

    /**
     * Result of the common extended settings request.
     */
    interface ExtendDatAsConfigCallback {
        fun onSuccess(
            appCommonExtendDataInfo: AppCommonExtendDataInfo,
            changeType: UniformAuth.ChangeType
        )

        fun onFail(errorCodeResult: ErrorCodeResult)
    }

    interface AppPayAuthorityCallback {
        fun onSuccess(
            appPermissionAuthorityCodeList: List<AppPermission>,
            changeType: UniformAuth.ChangeType
        )

        fun onFail(errorCodeResult: ErrorCodeResult)
    }

    val loadingLiveData: MutableLiveData<Boolean> = MutableLiveData()
}
