/*
 * Acts as the single entry point of an Android SDK that sets itself up once in the main process,
 * then handles the device UUID, the notification provider class, user login, starting and stopping
 * the tunnel, log uploads, config queries and Wi-Fi connection. Most calls go through MMKVManager
 * for stored state, through SaseHttp or ConfigHelper for network requests, and through extension
 * calls on the stored Application for the VPN service. Each suspend API has a callback overload
 * that launches on the object's own scope; nearly all of them hand the result back on the main
 * thread. initialize must run first: most methods check isInitialized and return ErrorNoInit
 * instead of working, and the methods that read app without that check fail until it has run.
 * Tunnel changes are serialised by a mutex, and tunnel states and errors reach callers through two
 * shared flows.
 */
package com.elnerel.sase

import android.annotation.SuppressLint
import android.app.Application
import android.app.Notification
import android.provider.Settings
import android.text.TextUtils
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.elnerel.sase.core.tunnel.ConfigHelper
import com.elnerel.sase.data.ConnGroup
import com.elnerel.sase.data.CorpConfig
import com.elnerel.sase.data.EmployeeInfo
import com.elnerel.sase.data.ErrorEnum
import com.elnerel.sase.data.IdassInfo
import com.elnerel.sase.data.LoginParam
import com.elnerel.sase.data.LoginResponse
import com.elnerel.sase.data.PAV3Config
import com.elnerel.sase.data.SaseUserInfo
import com.elnerel.sase.data.ThirdInfoParam
import com.elnerel.sase.data.TunnelByte
import com.elnerel.sase.data.TunnelParam
import com.elnerel.sase.data.TunnelState
import com.elnerel.sase.data.UserNacConfig
import com.elnerel.sase.data.UserTunnelConfig
import com.elnerel.sase.data.WifiConfig
import com.elnerel.sase.data.WifiResult
import com.elnerel.sase.http.ApiResult
import com.elnerel.sase.http.CoroutineHttp
import com.elnerel.sase.http.SaseHttp
import com.elnerel.sase.tool.DeviceInfo
import com.elnerel.sase.tool.FileLogger
import com.elnerel.sase.tool.GSonConverter
import com.elnerel.sase.tool.MMKVManager
import com.elnerel.sase.tool.NetworkObserver
import com.elnerel.sase.tool.WifiHelper
import com.elnerel.sase.tool.broadcastReceiver
import com.elnerel.sase.tool.getSDKLogDir
import com.elnerel.sase.tool.getSaseError
import com.elnerel.sase.tool.isMainProcess
import com.elnerel.sase.tool.registerSaseBroadcast
import com.elnerel.sase.tool.stopVPNService
import com.elnerel.sase.tool.zipFolder
import java.io.File
import java.lang.reflect.Modifier
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Process-wide singleton that keeps the Application context in a static field, so lint's
 * static-field-leak warning is suppressed for the object.
 */
@SuppressLint("StaticFieldLeak")
object SaseManager {
    /**
     * Account type values that connectNetwork compares against nacConfig.accountType to choose
     * which identity string goes to Wi-Fi authentication.
     */
    const val NacEmployeeAccountTypeEmail = "email"
    const val NacEmployeeAccountTypeMobile = "mobile"

    /**
     * Set only by initialize. Any member that touches app before that, such as getLogsPath or the
     * broadcast receiver, throws UninitializedPropertyAccessException.
     */
    internal lateinit var app: Application
    /**
     * Becomes true at the end of a successful main-process initialize. It is the guard most public
     * methods check first.
     */
    private var isInitialized = false
    private lateinit var networkObserver: NetworkObserver
    /**
     * Stays null until initialize creates it, so infof calls made before then are dropped without
     * error.
     */
    private var logger: FileLogger? = null
    internal var currentTunnelState: TunnelState? = null
    /**
     * The SupervisorJob stops one failing launched call (login, upload, event pull) from
     * cancelling the other coroutines on this scope. Work runs on the Default dispatcher unless a
     * call switches context.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Ignores every broadcast whose action is not the package-prefixed tunnel action. For a
     * matching one, it reads the error from the intent and hands it to handleServiceError in a
     * coroutine, not inside the receive callback.
     */
    private val serviceReceiver = broadcastReceiver { _, intent ->
        if (intent.action == "${app.packageName}.SASE_TUNNEL_ACTION") {
            val error = intent.getSaseError()
            scope.launch {
                handleServiceError(error)
            }
        }
    }
    /**
     * Records the last notification provider call made through the public setters, so initialize
     * can write it to MMKV if it was made before MMKV was ready.
     */
    private enum class PendingNotificationAction {
        None,
        Provider,
        ClearProvider
    }

    /**
     * replay = 1 keeps the latest tunnel state, so a new collector gets it at once, and logout's
     * first() can be satisfied by a state that was emitted before it began waiting.
     */
    internal val _vpnEvents = MutableSharedFlow<TunnelState>(replay = 1)
    /**
     * Has no replay or buffer, so an error emitted while nobody is collecting is not kept for
     * later collectors.
     */
    internal val _errEvents = MutableSharedFlow<ErrorEnum>()
    /**
     * Log function that is also passed to WifiHelper so Wi-Fi operations write to the same manager
     * log.
     */
    internal val infof: (String) -> Unit = { logger?.log(it) }
    /**
     * DNS server addresses sent with the device info in config requests. Filled at initialize and
     * replaced on each network change.
     */
    private var dnsList = emptyList<String>()
    /**
     * Held for the whole of manageTunnel, so stop, persist and start steps from concurrent calls
     * never interleave.
     */
    private val mutex = Mutex()
    @Volatile
    private var pendingNotificationProviderClassName: String? = null
    @Volatile
    private var pendingNotificationAction = PendingNotificationAction.None

    /**
     * Starts pullEvents as a fire-and-forget coroutine on the SDK scope; initialize calls it once.
     */
    private fun pullEvent() {
        scope.launch {
            pullEvents()
        }
    }

    /**
     * Called only from manageTunnel, under its mutex, after the matching config has been
     * persisted. The user branch needs a stored login for the employee, fetches that user's
     * configs with the current device info and DNS list, and checks that PA and/or GA can be
     * served before applying the tunnel. The anonymous branch uses a successful anonymous config
     * fetch as its only gate before applying. HTTP failures are turned into ErrorEnum values
     * through fromCode.
     */
    private suspend fun startTunnelService(tunnelParam: TunnelParam, uuid: String): ErrorEnum {
        if (tunnelParam.userParam != null) {
            val userInfo =
                MMKVManager.getUserInfo(tunnelParam.userParam!!.employeeID) ?: return ErrorEnum.ErrorNoLogin
            val deviceInfo = DeviceInfo.collectionDeviceInfo(app, userInfo.sn, dnsList)
            val result = ConfigHelper.getUserConfigs(userInfo, deviceInfo)
            return when (result) {
                is ApiResult.Failure -> {
                    ErrorEnum.fromCode(result.code)
                }

                is ApiResult.Success -> {
                    val config = result.data.paV3Config
                    if (tunnelParam.userParam!!.paEnable) {
                        // For example, paEnable = true with an empty popClusters list returns
                        // ErrorNoPA, and applyUserTunnel is never reached.
                        if (!paAvailable(config)) return ErrorEnum.ErrorNoPA
                    }
                    if (tunnelParam.userParam!!.gaEnable) {
                        // The GA check is skipped when gaEnable is false, so a PA-only request
                        // never fails on GA groups.
                        if (!gaSelectionAvailable(config, tunnelParam.userParam!!.gaConnGroups)) return ErrorEnum.ErrorNoGA
                    }
                    // applyUserTunnel runs on the main thread; Main.immediate runs it at once,
                    // without a fresh dispatch, when the caller is already there.
                    withContext(Dispatchers.Main.immediate) {
                        app.applyUserTunnel(tunnelParam)
                    }
                    ErrorEnum.Success
                }

            }
        } else if (tunnelParam.anonymousParam != null) {
            val result =
                ConfigHelper.getAnonymousConfigs(
                    tunnelParam.anonymousParam!!.apiDomain,
                    tunnelParam.anonymousParam!!.corpCode
                )
            when (result) {
                is ApiResult.Failure -> {
                    return ErrorEnum.fromCode(result.code)
                }

                is ApiResult.Success<*> -> {
                    // The fetched anonymous config data is not read here; reaching Success is
                    // enough to apply the anonymous tunnel.
                    withContext(Dispatchers.Main.immediate) {
                        app.applyAnonymousTunnel(tunnelParam)
                    }
                    return ErrorEnum.Success
                }
            }
        } else {
            // Reached only when neither param is set, a case manageTunnel already handles before
            // calling here.
            return ErrorEnum.ErrorParam
        }
    }

    private fun stopTunnelService() {
        app.stopVPNService()
    }

    /**
     * PA counts as available as soon as the default config has at least one POP cluster.
     */
    private fun paAvailable(config: PAV3Config): Boolean {
        return config.defaultConfig.popClusters.isNotEmpty()
    }

    /**
     * GA needs PA to be available as well, so a config with GA enabled but no POP clusters reports
     * no GA.
     */
    private fun legacyGaAvailable(config: PAV3Config): Boolean {
        return paAvailable(config) && config.enableGA()
    }

    /**
     * Usage codes: 2 marks a GA group and 3 marks a group that serves both PA and GA, while
     * getUserTunnelConfig treats 1 and 3 as PA groups.
     */
    private fun isLegacyGaConnGroup(group: ConnGroup): Boolean {
        return group.usage == 2 || group.usage == 3
    }

    /**
     * An empty selection means no particular group was chosen and passes whenever GA is available.
     * Otherwise at least one chosen group must have usage 2 or 3. For example, chosen usages [1,
     * 1] return false, which becomes ErrorNoGA, while [1, 3] return true.
     */
    private fun gaSelectionAvailable(config: PAV3Config, gaConnGroups: List<ConnGroup>): Boolean {
        if (!legacyGaAvailable(config)) {
            return false
        }
        if (gaConnGroups.isEmpty()) {
            return true
        }
        return gaConnGroups.any { isLegacyGaConnGroup(it) }
    }

    /**
     * Runs only when no UUID is stored yet, so an existing UUID is never replaced. With a usable
     * ANDROID_ID, it stores the name-based (type 3) UUID of its UTF-8 bytes, so the same
     * ANDROID_ID always gives the same UUID. Otherwise it stores a random UUID.
     */
    private fun initUUID() {
        if (MMKVManager.getDeviceUUID().isBlank()) {
            val androidId =
                Settings.Secure.getString(app.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
            // A null or blank ANDROID_ID, and this one fixed value, are treated as unusable and
            // lead to the random branch.
            if (androidId != "9774d56d682e549c" && !androidId.isNullOrBlank()) {
                infof("initUUID with androidId")
                MMKVManager.setDeviceUUID(UUID.nameUUIDFromBytes(androidId.toByteArray(charset("utf8"))).toString())
            } else {
                infof("initUUID with randomUUID")
                MMKVManager.setDeviceUUID(UUID.randomUUID().toString())
            }
        }
    }

    /**
     * 初始化SDK
     * @param shouldInitUUID: 传false的时候不主动生产uuid
     */
    @Synchronized
    @JvmStatic
    @JvmOverloads
    fun initialize(context: Application, shouldInitUUID: Boolean = true) {
        // In any process other than the main one, this returns without doing anything, so
        // isInitialized stays false there and guarded APIs return ErrorNoInit.
        if (!context.isMainProcess()) {
            return
        }
        // A second call, even with a different Application or shouldInitUUID, is ignored;
        // @Synchronized keeps two concurrent first calls from both running setup.
        if (isInitialized) return
        app = context
        val logDir = app.getSDKLogDir() + "/manager/"
        logger = FileLogger(logDir, "manager.log")
        networkObserver = NetworkObserver(app.applicationContext)
        // The current DNS servers are read at once so config requests have them before the first
        // network-change callback. Later changes map addresses to hostAddress and drop the null
        // ones.
        dnsList = networkObserver.getCurrentDns()
        networkObserver.onNetworkChanged { _, dns ->
            dnsList = dns.mapNotNull { it.hostAddress }
        }
        networkObserver.start()
        app.registerSaseBroadcast(serviceReceiver)
        // MMKV must be ready before the pending notification action below is written to it and
        // before initUUID reads or writes the UUID.
        MMKVManager.init(context)
        // Replays a provider call made before initialization. For example, setNotificationProvider
        // called first leaves Provider pending, and this writes its class name to MMKV; a later
        // clearNotificationProvider call would replace it with ClearProvider.
        when (pendingNotificationAction) {
            PendingNotificationAction.Provider -> {
                val providerClassName = pendingNotificationProviderClassName
                if (providerClassName != null) {
                    MMKVManager.setNotificationProviderClassName(providerClassName)
                }
            }
            PendingNotificationAction.ClearProvider -> MMKVManager.clearNotificationProvider()
            PendingNotificationAction.None -> Unit
        }
        CoroutineHttp.getInstance().initialize(context.applicationContext.cacheDir.path)
        // Starts the background event pull before isInitialized is set; the call does not wait for
        // that coroutine.
        pullEvent()
        isInitialized = true
        // With false, no UUID is created, so loginWithOnceToken, addEmployeeInfo, manageTunnel and
        // uploadDeviceLogs return ErrorNoUUID until initDeviceUUID runs and a UUID gets stored.
        if (shouldInitUUID) {
            initUUID()
        }
        infof("initialize,shouldInitUUID:$shouldInitUUID")
    }

    @Synchronized
    @JvmStatic
    fun initDeviceUUID(): Int {
        if (!isInitialized) return ErrorEnum.ErrorNoInit.code
        initUUID()
        return ErrorEnum.Success.code
    }


    @JvmStatic
    fun getDeviceUUID(): String {
        if (!isInitialized) return ""
        return MMKVManager.getDeviceUUID()
    }


    @Deprecated(
        message = "Notification objects are not persisted. Use setNotificationProvider instead.",
        replaceWith = ReplaceWith("setNotificationProvider(providerClass)")
    )
    @JvmStatic
    fun getNotification(): Notification? {
        infof("getNotification deprecated")
        return null
    }

    @Deprecated(
        message = "Notification objects are not persisted. Use setNotificationProvider instead.",
        replaceWith = ReplaceWith("setNotificationProvider(providerClass)")
    )
    @JvmStatic
    fun setNotification(notification: Notification) {
        infof("setNotification deprecated and ignored")
    }

    @Synchronized
    @JvmStatic
    fun setNotificationProvider(providerClass: Class<out SaseNotificationProvider>) {
        verifyNotificationProvider(providerClass)
        infof("setNotificationProvider:${providerClass.name}")
        pendingNotificationProviderClassName = providerClass.name
        pendingNotificationAction = PendingNotificationAction.Provider
        if (isInitialized) {
            MMKVManager.setNotificationProviderClassName(providerClass.name)
        }
    }

    @Synchronized
    @JvmStatic
    fun getNotificationProviderClassName(): String? {
        if (!isInitialized) {
            return pendingNotificationProviderClassName
        }
        return MMKVManager.getNotificationProviderClassName()
    }

    @Synchronized
    @JvmStatic
    fun clearNotificationProvider() {
        infof("clearNotificationProvider")
        pendingNotificationProviderClassName = null
        pendingNotificationAction = PendingNotificationAction.ClearProvider
        if (isInitialized) {
            MMKVManager.clearNotificationProvider()
        }
    }

    /**
     * Only the provider's class name is stored, so the class must be buildable by reflection with
     * no arguments. getDeclaredConstructor finds a no-arg constructor of any visibility, and the
     * two require checks then reject a non-public class or constructor. A class without a no-arg
     * constructor, such as a non-static inner class, fails with IllegalArgumentException wrapping
     * the NoSuchMethodException.
     */
    private fun verifyNotificationProvider(providerClass: Class<out SaseNotificationProvider>) {
        val constructor = try {
            providerClass.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw IllegalArgumentException(
                "SaseNotificationProvider must have a public no-arg constructor: ${providerClass.name}",
                e
            )
        }
        require(Modifier.isPublic(providerClass.modifiers)) {
            "SaseNotificationProvider class must be public: ${providerClass.name}"
        }
        require(Modifier.isPublic(constructor.modifiers)) {
            "SaseNotificationProvider constructor must be public: ${providerClass.name}"
        }
    }

    /**
     * 使用一次性 token 快速登录
     * @return ErrorEnum.Success无错误，反之请查看ErrorEnum文档
     */
    @JvmStatic
    suspend fun loginWithOnceToken(loginParam: LoginParam): LoginResponse {
        if (!isInitialized) {
            return LoginResponse().apply {
                code = ErrorEnum.ErrorNoInit.code
                message = "NO Init"
            }
        }
        infof("loginWithOnceToken start，apiDomain：${loginParam.apiDomain},corpCode：${loginParam.corpCode}")
        val uuid = MMKVManager.getDeviceUUID()
        val apiDomain = loginParam.apiDomain
        val corpCode = loginParam.corpCode
        val onceToken = loginParam.onceToken
        if (TextUtils.isEmpty(uuid)) {
            infof("loginWithOnceToken error: No Found Device UUID")
            return LoginResponse().apply {
                code = ErrorEnum.ErrorNoUUID.code
                message = "No Found Device UUID"
            }
        }
        if (TextUtils.isEmpty(apiDomain)) {
            infof("loginWithOnceToken error: Missing apiDomain")
            return LoginResponse().apply {
                code = ErrorEnum.ErrorParam.code
                message = "Missing apiDomain"
            }
        }
        if (TextUtils.isEmpty(corpCode)) {
            infof("loginWithOnceToken error: Missing apiDomain")
            return LoginResponse().apply {
                code = ErrorEnum.ErrorParam.code
                message = "Missing corpCode"
            }
        }
        if (TextUtils.isEmpty(onceToken)) {
            infof("loginWithOnceToken error: Missing OnceToken")
            return LoginResponse().apply {
                code = ErrorEnum.ErrorParam.code
                message = "Missing OnceToken"
            }
        }
        // The device UUID goes with the request, and the same UUID is saved with the user record
        // below.
        val result = SaseHttp.loginWithUserInfo(apiDomain, corpCode, onceToken, uuid)
        when (result) {
            is ApiResult.Failure -> {
                infof("loginWithOnceToken failure: ${result.code},${result.msg}")
                return LoginResponse().apply {
                    code = result.code
                    message = result.msg
                }
            }

            is ApiResult.Success -> {
                val response = result.data
                // This endpoint signals success with code 200, while the third-party flow checks
                // for code 0 and the message "Success".
                if (response.code == 200) {
                    val data = response.data
                    if (data == null) {
                        infof("loginWithOnceToken server error: empty response data,$response")
                        return LoginResponse().apply {
                            code = ErrorEnum.ErrorServer.code
                            message = "empty response data"
                        }
                    }
                    if (data.token.isEmpty()) {
                        infof("loginWithOnceToken server error: empty token,$response")
                        return LoginResponse().apply {
                            code = ErrorEnum.ErrorServer.code
                            message = "empty token"
                        }
                    }
                    if (data.employeeID.isEmpty()) {
                        infof("loginWithOnceToken server error: empty employeeID,code:${response.code},msg:${response.message}")
                        return LoginResponse().apply {
                            code = ErrorEnum.ErrorServer.code
                            message = "empty employeeID"
                        }
                    }
                    infof("loginWithOnceToken succeed: ${data.employeeID}")
                    // Persists the session token for this employee; the returned EmployeeInfo
                    // leaves out the token and UUID.
                    MMKVManager.addUser(SaseUserInfo(corpCode, apiDomain, data.token, uuid, data.employeeID, data.employeeName))
                    return LoginResponse(
                        data = EmployeeInfo(corpCode, apiDomain, data.employeeID, data.employeeName)
                    ).apply {
                        code = ErrorEnum.Success.code
                        message = response.message
                        success = true
                    }
                } else {
                    infof("loginWithOnceToken server error: ${response.code},${response.message}")
                    return LoginResponse().apply {
                        code = ErrorEnum.ErrorServer.code
                        message = "code:${response.code} msg:${response.message}"
                    }
                }
            }
        }
    }

    @JvmStatic
    fun loginWithOnceToken(loginParam: LoginParam, callback: LoginCallback): Job {
        return scope.launch {
            val response = loginWithOnceToken(loginParam)
            withContext(Dispatchers.Main) {
                callback.notifyLoginResponse(response)
            }
        }
    }

    /**
     * 使用三方登录的token进行登录
     * @param thirdInfoParam: 三方登录的token和企业Code
     */
    suspend fun loginWithThirdInfo(thirdInfoParam: ThirdInfoParam): LoginResponse {
        if (!isInitialized) {
            return LoginResponse().apply {
                code = ErrorEnum.ErrorNoInit.code
                message = "NO Init"
            }
        }
        val uuid = MMKVManager.getDeviceUUID()
        val corpCode = thirdInfoParam.corpCode
        val apiDomain = thirdInfoParam.apiDomain
        infof("loginWithThirdInfo start,apiDomain:$apiDomain,corpCode:$corpCode")
        val result = SaseHttp.loginWithThirdInfo(thirdInfoParam, uuid)
        if (result is ApiResult.Failure) {
            infof("loginWithThirdInfo server error, code:${result.code} msg:${result.msg}")
            return LoginResponse().apply {
                code = result.code
                message = result.msg
            }
        }
        // The Failure case returned above, so this cast only exposes the Success data.
        result as ApiResult.Success
        val response = result.data
        // Both conditions must hold: code 0 with any message other than exactly "Success" is still
        // treated as a server error.
        if (response.code != 0 || response.message != "Success") {
            infof("loginWithThirdInfo server error, code:${response.code} msg:${response.message}")
            return LoginResponse().apply {
                code = ErrorEnum.ErrorServer.code
                message = "code:${response.code} msg:${response.message}"
            }
        }
        val data = response.data
        if (data == null) {
            infof("loginWithThirdInfo server error, empty token:$response}")
            return LoginResponse().apply {
                code = ErrorEnum.ErrorServer.code
                message = "empty response data"
            }
        }
        if (data.token.isEmpty()) {
            infof("loginWithThirdInfo server error, empty token, code:${response.code} msg:${response.message}")
            return LoginResponse().apply {
                code = ErrorEnum.ErrorServer.code
                message = "empty token"
            }
        }
        if (data.idassTokenInfo.isEmpty()) {
            infof("loginWithThirdInfo server error, empty idass token, code:${response.code} msg:${response.message}")
            return LoginResponse().apply {
                code = ErrorEnum.ErrorServer.code
                message = "empty idass token"
            }
        }
        // An empty resolved string counts as an invalid IDaaS token, and the second request is
        // never made.
        val idassJson = withContext(Dispatchers.IO) { resolveIdassTokenInfo(data) }
        if (idassJson.isEmpty()) {
            infof("loginWithThirdInfo server error, error idass token:$idassJson")
            return LoginResponse().apply {
                code = ErrorEnum.ErrorServer.code
                message = "error idass token"
            }
        }
        // Any parse exception becomes ErrorServer "invalid idass json" instead of escaping to the
        // caller.
        val idassInfo = try {
            GSonConverter.fromJson(idassJson, IdassInfo::class.java)
        } catch (e: Exception) {
            infof("loginWithThirdInfo server error, invalid idass json")
            return LoginResponse().apply {
                code = ErrorEnum.ErrorServer.code
                message = "invalid idass json"
            }
        }
        if (idassInfo.idaasHost.isEmpty()) {
            infof("loginWithThirdInfo server error, empty idaas host")
            return LoginResponse().apply {
                code = ErrorEnum.ErrorServer.code
                message = "empty idaas host"
            }
        }
        if (idassInfo.idaasUserToken.isEmpty()) {
            infof("loginWithThirdInfo server error, empty idaas token")
            return LoginResponse().apply {
                code = ErrorEnum.ErrorServer.code
                message = "empty idaas token"
            }
        }
        // The second request goes to the IDaaS host taken from the parsed token info, not to
        // apiDomain.
        val result2 = SaseHttp.requeryIdassInfo(idassInfo.idaasHost, idassInfo.idaasUserToken, uuid)
        if (result2 is ApiResult.Success) {
            val response2 = result2.data
            // This second endpoint expects code 200, unlike the first step's code 0.
            if (response2.code != 200) {
                infof("requeryIdassInfo server error, $response2")
                return LoginResponse().apply {
                    code = ErrorEnum.ErrorServer.code
                    message = "code:${response2.code}"
                }
            }
            val data2 = response2.data
            if (data2 == null) {
                infof("loginWithThirdInfo server error, empty response data,$response2")
                return LoginResponse().apply {
                    code = ErrorEnum.ErrorServer.code
                    message = "empty response data"
                }
            }
            if (data2.employeeID.isEmpty()) {
                infof("loginWithThirdInfo server error, empty employee id, code:${response2.code}")
                return LoginResponse().apply {
                    code = ErrorEnum.ErrorServer.code
                    message = "empty employee id"
                }
            }
            infof("loginWithThirdInfo succeed,${data2.employeeID}")
            MMKVManager.addUser(SaseUserInfo(corpCode, apiDomain, data.token, uuid, data2.employeeID, data2.employeeName))
            return LoginResponse(
                 data = EmployeeInfo(corpCode, apiDomain, data2.employeeID, data2.employeeName)
            ).apply {
                code = ErrorEnum.Success.code
                // The success message comes from the first response, not from the IDaaS lookup.
                message = response.message
                success = true
            }
        } else {
            result2 as ApiResult.Failure
            infof("requeryIdassInfo server error, code:${result2.code} msg:${result2.msg}")
            return LoginResponse().apply {
                code = result2.code
                message = result2.msg
            }
        }
    }

    /**
     * 使用三方登录的token进行登录
     * @param thirdInfoParam: 三方登录的token和企业Code
     */
    @JvmStatic
    fun loginWithThirdInfo(thirdInfoParam: ThirdInfoParam, callback: LoginCallback): Job {
        return scope.launch {
            val response = loginWithThirdInfo(thirdInfoParam)
            withContext(Dispatchers.Main) {
                callback.notifyThirdLoginResponse(response)
            }
        }
    }

    /**
     * 添加一个登录用户
     */
    @JvmStatic
    fun addEmployeeInfo(employeeInfo: EmployeeInfo, token: String): ErrorEnum {
        if (!isInitialized) {
            infof("addLoginUser no init")
            return ErrorEnum.ErrorNoInit
        }
        val uuid = MMKVManager.getDeviceUUID()
        if (TextUtils.isEmpty(uuid)) {
            infof("addLoginUser no set uuid")
            return ErrorEnum.ErrorNoUUID
        }
        if (employeeInfo.employeeID.isEmpty() || employeeInfo.corpCode.isEmpty() || employeeInfo.apiDomain.isEmpty()) {
            infof("addLoginUser param error :${employeeInfo}")
            return ErrorEnum.ErrorParam
        }
        if (token.isEmpty()) {
            infof("addLoginUser empty token")
            return ErrorEnum.ErrorParam
        }
        MMKVManager.addUser(
            SaseUserInfo(
                employeeInfo.corpCode,
                employeeInfo.apiDomain,
                token,
                uuid,
                employeeInfo.employeeID,
                employeeInfo.employeeName
            )
        )
        infof("addLoginUser succeed:${employeeInfo}")
        return ErrorEnum.Success
    }

    /**
     * 注销一个已经登录的用户，注销后该用户将被清除，SDK将不保存该用户的信息。
     */
    @JvmStatic
    suspend fun logout(employeeID: String): ErrorEnum {
        infof("logout start : $employeeID")
        manageTunnel(null)
        MMKVManager.removeUserId(employeeID)
        withTimeout(3000) {
            _vpnEvents.first {
                logoutPredicate(it)
            }
        }
        infof("logout end: $employeeID")
        return ErrorEnum.Success
    }

    /**
     * 注销一个已经登录的用户，注销后该用户将被清除，SDK将不保存该用户的信息。
     */
    @JvmStatic
    fun logout(employeeID: String, callback: LogoutCallback) {
        scope.launch {
            val error = logout(employeeID)
            callback.onResponse(error)
        }
    }

    /**
     * 根据parmas来启动或者切换隧道，如果是null则会关闭所有隧道。
     * @return ErrorEnum.Success无错误，反之请查看ErrorEnum文档
     */
    @JvmStatic
    suspend fun manageTunnel(tunnelParam: TunnelParam?): ErrorEnum {
        return mutex.withLock {
            if (!isInitialized) {
                // return@withLock leaves only the lock block, so the lock is released and the
                // value becomes manageTunnel's result.
                return@withLock ErrorEnum.ErrorNoInit
            }
            infof("manageTunnel start $tunnelParam")
            val uuid = MMKVManager.getDeviceUUID()
            if (TextUtils.isEmpty(uuid)) {
                infof("manageTunnel error ErrorNoUUID")
                return@withLock ErrorEnum.ErrorNoUUID
            }
            if (tunnelParam == null || (tunnelParam.anonymousParam == null && tunnelParam.userParam == null)) {
                infof("manageTunnel stop all")
                MMKVManager.setUserTunnelConfig(null)
                MMKVManager.setAnonymousTunnelConfig(null)
                MMKVManager.setTunnelMode(0)
                stopTunnelService()
                return@withLock ErrorEnum.Success
            }
            if (tunnelParam.userParam != null) {
                MMKVManager.setAnonymousTunnelConfig(null)
                // A user param with both PA and GA disabled is treated as a request to stop the
                // user tunnel, not as an error.
                if (!tunnelParam.userParam!!.paEnable && !tunnelParam.userParam!!.gaEnable) {
                    MMKVManager.setUserTunnelConfig(null)
                    MMKVManager.setTunnelMode(0)
                    stopTunnelService()
                    infof("manageTunnel stop user tunnel")
                    return@withLock ErrorEnum.Success
                }
                // The running service is stopped before the new config is written and started, so
                // switching tunnels always tears down the old one first.
                stopTunnelService()
                MMKVManager.setUserTunnelConfig(tunnelParam.userParam!!)
                MMKVManager.setTunnelMode(tunnelParam.mode)
                infof("manageTunnel start user tunnel ${GSonConverter.toJson(tunnelParam)}")
                return@withLock startTunnelService(tunnelParam, uuid)
            }
            if (tunnelParam.anonymousParam != null) {
                MMKVManager.setUserTunnelConfig(null)
                // Clearing the user config before stopping makes the two tunnel kinds mutually
                // exclusive in storage as well.
                stopTunnelService()
                MMKVManager.setAnonymousTunnelConfig(tunnelParam.anonymousParam!!)
                MMKVManager.setTunnelMode(tunnelParam.mode)
                infof("manageTunnel start anony tunnel  ${GSonConverter.toJson(tunnelParam)}")
                return@withLock startTunnelService(tunnelParam, uuid)
            }
            return@withLock ErrorEnum.ErrorParam
        }
    }

    /**
     * 根据parmas来启动或者切换隧道，如果是null则会关闭所有隧道。
     */
    @JvmStatic
    fun manageTunnel(tunnelParam: TunnelParam?, callback: ResultCallback): Job {
        return scope.launch {
            val result = manageTunnel(tunnelParam)
            withContext(Dispatchers.Main) {
                callback.notifyTunnelResult(result)
            }
        }
    }
    
    /** 必须在lifecycle.InitState.CREATE之后调用，并且在lifecycle.InitState.DESTROYED之前取消 */
    @JvmStatic
    fun collectTunnelEvents(scope: CoroutineScope, callback: (TunnelState) -> Unit): Job {
        return scope.launch {
            _vpnEvents.collect(tunnelEventCollector(callback))
        }
    }

    @JvmStatic
    fun collectTunnelEvents(owner: LifecycleOwner, listener: TunnelStateListener): Job {
        return collectTunnelEvents(owner.lifecycleScope) { state ->
            listener.onStateChanged(state)
        }
    }

    /** 必须在lifecycle.InitState.CREATE之后调用，并且在lifecycle.InitState.DESTROYED之前取消 */
    @JvmStatic
    fun collectErrorEvents(scope: CoroutineScope, callback: (ErrorEnum) -> Unit): Job {
        return scope.launch {
            _errEvents.collect(errorEventCollector(callback))
        }
    }

    /** 必须在lifecycle.InitState.CREATE之后调用，并且在lifecycle.InitState.DESTROYED之前取消 */
    @JvmStatic
    fun collectErrorEvents(owner: LifecycleOwner, listener: ErrorEventListener): Job {
        return collectErrorEvents(owner.lifecycleScope) { error ->
            listener.onEventReceived(error)
        }
    }


    /**
     * 上传隧道日志，文件不能为0
     * @param employeeID: 登录用户的employeeID，否则上传会失败。
     * @param contact: 联系方式的描述，没有可以传空。
     * @param description: 上传描述，没有可以传空。
     * @param imageFiles: 可选配的图片文件，最大不能超过4张。
     */
    @JvmStatic
    suspend fun uploadUserLogs(
        employeeID: String,
        contact: String = "",
        description: String = "",
        imageFiles: List<File> = mutableListOf()
    ): ErrorEnum {
        if (!isInitialized) {
            return ErrorEnum.ErrorNoInit
        }
        val userInfo = MMKVManager.getUserInfo(employeeID) ?: return ErrorEnum.ErrorNoLogin
        if (imageFiles.size > 4) {
            infof("uploadUserLogs ErrorOutLimit imageFiles size is ${imageFiles.size}")
            return ErrorEnum.ErrorOutLimit
        }
        imageFiles.forEach {
            // Each image must exist, be a regular file, be readable and hold at least one byte;
            // the first one that fails returns ErrorFileNoFound.
            if (!it.exists() || !it.isFile || !it.canRead() || it.length() <= 0) {
                return ErrorEnum.ErrorFileNoFound
            }
        }
        val path = getLogsPath()
        val folderToZip = File(path)
        if (!folderToZip.exists() || !folderToZip.isDirectory) {
            infof("uploadUserLogs ErrorFileNoFound")
            return ErrorEnum.ErrorFileNoFound
        }
        // The name depends only on the user's sn, so uploads for the same user reuse and overwrite
        // the same cache file.
        val tempZipFile = File(app.cacheDir, "vpnLog_${userInfo.sn}.zip")
        zipFolder(folderToZip, tempZipFile)
        if (!tempZipFile.exists()) {
            infof("uploadUserLogs ErrorFileNoFound")
            return ErrorEnum.ErrorFileNoFound
        }
        val result = SaseHttp.uploadFiles(
            userInfo,
            tempZipFile, contact, description, "manual",
            imageFiles
        )
        infof("uploadUserLogs : employeeID:$employeeID,path:${tempZipFile.absolutePath},contact:$contact,description:$description result:$result")
        // A failed delete is only printed, so a leftover zip never changes the upload result.
        try {
            tempZipFile.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ErrorEnum.fromCode(result)
    }

    /**
     * 上传隧道日志，文件不能为0
     * @param employeeID: 登录用户的employeeID，否则上传会失败。
     * @param contact: 联系方式的描述，没有可以传空。
     * @param description: 上传描述，没有可以传空。
     * @param imageFiles: 可选配的图片文件，最大不能超过4张。
     */
    @JvmStatic
    fun uploadUserLogs(
        employeeID: String,
        contact: String,
        description: String,
        callback: ResultCallback,
        imageFiles: List<File> = mutableListOf()
    ) {
        scope.launch {
            val result = uploadUserLogs(employeeID, contact, description, imageFiles)
            withContext(Dispatchers.Main) {
                callback.notifyUploadResult(result)
            }
        }
    }

    /**
     * 上传设备日志
     * @param apiDomain: 企业的域名
     * @param corpCode: 企业的code
     * @param imageFiles: 可选配的图片文件。
     */
    @JvmStatic
    suspend fun uploadDeviceLogs(apiDomain: String, corpCode: String, imageFiles: List<File> = mutableListOf()): ErrorEnum {
        if (!isInitialized) {
            return ErrorEnum.ErrorNoInit
        }
        val uuid = MMKVManager.getDeviceUUID()
        if (TextUtils.isEmpty(uuid)) {
            infof("uploadDeviceLogs ErrorFileNoFound")
            return ErrorEnum.ErrorNoUUID
        }
        val path = getLogsPath()
        val folderToZip = File(path)
        if (!folderToZip.exists() || !folderToZip.isDirectory) {
            infof("uploadDeviceLogs ErrorFileNoFound")
            return ErrorEnum.ErrorFileNoFound
        }
        // The zip is named after the device UUID, so repeated device uploads overwrite the same
        // cache file.
        val tempZipFile = File(app.cacheDir, "vpnLog_${uuid}.zip")
        zipFolder(folderToZip, tempZipFile)
        if (!tempZipFile.exists()) {
            infof("uploadDeviceLogs ErrorFileNoFound")
            return ErrorEnum.ErrorFileNoFound
        }
        val result = SaseHttp.uploadFiles(
            SaseUserInfo(corpCode, apiDomain, sn = uuid), tempZipFile,
            "", "", "manual", imageFiles
        )
        infof("uploadUserLogs start: apiDomain:$apiDomain,corpcode:$corpCode ,path:${tempZipFile.absolutePath},result:$result")
        try {
            tempZipFile.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ErrorEnum.fromCode(result)
    }

    /**
     * 上传设备日志
     * @param apiDomain: 企业的域名
     * @param corpCode: 企业的code
     */
    @JvmStatic
    fun uploadDeviceLogs(apiDomain: String, corpCode: String, callback: ResultCallback) {
        scope.launch {
            val result = uploadDeviceLogs(apiDomain, corpCode)
            withContext(Dispatchers.Main) {
                callback.notifyDeviceUploadResult(result)
            }
        }
    }

    /**
     * 获取日志的存储目录
     */
    @JvmStatic
    fun getLogsPath(): String {
        val path = app.getSDKLogDir()
        infof("getLogsPath:$path")
        return app.getSDKLogDir()
    }

    /**
     * 获取SDK的版本信息
     */
    @JvmStatic
    fun getSDKVersion(): String {
        val version = "2.5.8.35"
        infof("getSDKVersion:$version")
        return version
    }

    /**
     * 获取保存的所有已经登录的用户
     */
    @JvmStatic
    fun getLoginUsers(): List<EmployeeInfo> {
        val list = MMKVManager.getAllUser().map {
            EmployeeInfo(it.corpCode, it.apiDomain, it.employeeID, it.employeeName)
        }
        infof("getLoginUsers:$list")
        return list
    }

    /**
     * @param employeeID: 用户的唯一ID.
     * @return: 返回该用户的UserTunnelConfig对象
     */
    @JvmStatic
    suspend fun getUserTunnelConfig(employeeID: String): UserTunnelConfig {
        if (!isInitialized) {
            return UserTunnelConfig(ErrorEnum.ErrorNoInit.code)
        }
        val userInfo = MMKVManager.getUserInfo(employeeID)
        if (userInfo == null) {
            infof("getUserTunnelConfig ErrorNoLogin")
            return UserTunnelConfig(ErrorEnum.ErrorNoLogin.code)
        }
        val deviceInfo = DeviceInfo.collectionDeviceInfo(app, userInfo.sn, dnsList)
        infof("getUserConfigs start,employeeID:${userInfo.employeeID},corpCode:${userInfo.corpCode},apiDomain:${userInfo.apiDomain},deviceInfo:$ ${GSonConverter.toJson(deviceInfo)}")
        val result = ConfigHelper.getUserConfigs(userInfo, deviceInfo)
        when (result) {
            is ApiResult.Failure -> {
                infof("getUserConfigs failed,pa:0,ga:0")
                // On a fetch failure, the failure's own code is returned with PA and GA both
                // false.
                return UserTunnelConfig(result.code, false, false)
            }

            is ApiResult.Success -> {
                val config = result.data.paV3Config
                val hasPa = paAvailable(config)
                val hasGa = legacyGaAvailable(config)
                val paGroups = mutableListOf<ConnGroup>()
                val gaGroups = mutableListOf<ConnGroup>()
                val popList = if (hasPa) config.defaultConfig.popClusters else listOf()
                val authMode = if (hasPa) config.mAuthMode else ""
                config.defaultConfig.connGroups.forEach {
                    // pa:隧道组有pop，且usage为1或者3 ; ga: 隧道组有pop，且usage为2或者3
                    if (hasPa) {
                        if (it.usage == 1||it.usage == 3) {
                            paGroups.add(it)
                        }
                    }
                    if (hasGa && isLegacyGaConnGroup(it)) {
                            gaGroups.add(it)
                    }
                }
                val userTunnelConfig =
                    UserTunnelConfig(ErrorEnum.Success.code, hasPa, hasGa, authMode, popList, paGroups, gaGroups)
                infof("getUserConfigs succeed,config:${GSonConverter.toJson(userTunnelConfig)}")
                return userTunnelConfig
            }
        }
    }

    /**
     * @param employeeID: 用户的唯一ID.
     */
    @JvmStatic
    fun getUserTunnelConfig(employeeID: String, callback: UserConfigCallback) {
        scope.launch {
            val config = getUserTunnelConfig(employeeID)
            withContext(Dispatchers.Main) {
                callback.notifyUserTunnelConfig(config)
            }
        }
    }

    /**
     * Fetches the root certificate and the NAC config at the same time inside coroutineScope. If
     * either fetch throws, the other is cancelled and the exception propagates. A failed root-cert
     * fetch is tolerated and leaves an empty certificate string, while a failed NAC fetch returns
     * only its error code.
     */
    @JvmStatic
    suspend fun getUserNacConfig(employeeID: String): UserNacConfig {
        if (!isInitialized) {
            return UserNacConfig(ErrorEnum.ErrorNoInit.code)
        }
        val userInfo = MMKVManager.getUserInfo(employeeID)
        if (userInfo == null) {
            infof("getUserTunnelConfig ErrorNoLogin")
            return UserNacConfig(ErrorEnum.ErrorNoLogin.code)
        }
        return coroutineScope {
            val deferredRootCert = async { fetchRootCertResult(userInfo) }
            val deferredNac = async { fetchNacResult(userInfo) }
            val rootCertConfig = deferredRootCert.await()
            val nacConfig = deferredNac.await()
            val rootCertString = when (rootCertConfig) {
                is ApiResult.Failure -> {
                    infof("getRootCert failure: ${rootCertConfig.code},${rootCertConfig.msg}")
                    ""
                }

                is ApiResult.Success -> {
                    infof("getRootCert succeed: ${rootCertConfig.data.cert}")
                    rootCertConfig.data.cert
                }
            }
            when (nacConfig) {
                is ApiResult.Failure -> {
                    infof("getUserNacConfig failure: ${nacConfig.code},${nacConfig.msg}")
                    UserNacConfig(nacConfig.code)
                }

                is ApiResult.Success -> {
                    val data = nacConfig.data
                    UserNacConfig(
                        ErrorEnum.Success.code, data.nacEnabled, data.wifiList, data.account, rootCertString
                    )
                }
            }
        }
    }

    @JvmStatic
    fun getUserNacConfig(employeeID: String, callback: NacConfigCallback) {
        scope.launch {
            val config = getUserNacConfig(employeeID)
            withContext(Dispatchers.Main) {
                callback.notifyUserNacConfig(config)
            }
        }
    }

    @JvmStatic
    fun connectNetwork(employeeID: String, wifiConfig: WifiConfig): WifiResult {
        if (!isInitialized) {
            return WifiResult(ErrorEnum.ErrorNoInit)
        }
        val nacConfig = MMKVManager.getNacConfig(employeeID)?.data
        val rootCertInfo = MMKVManager.getRootCertConfig(employeeID)?.data
        val rootCert = rootCertInfo?.cert
        if (nacConfig == null || nacConfig.account == null || rootCert == null) {
            return WifiResult(ErrorEnum.ErrorParam)
        }
        if (!WifiHelper.isLocationServiceEnabled(app)) {
            return WifiResult(ErrorEnum.ErrorNeedEnableGPS)
        }
        if (!WifiHelper.hasLocationPermission(app)) {
            return WifiResult(ErrorEnum.ErrorNeedGPSPermission)
        }
        val userName = nacConfig.account.username
        val password = nacConfig.account.password
        var email = nacConfig.account.displayName
        // For email and mobile account types, displayName is replaced by teId when it is empty,
        // equals the username, or the username is empty. For example, username "u1" with
        // displayName "u1" sends teId. Other account types always start from teId.
        if (nacConfig.accountType == NacEmployeeAccountTypeEmail || nacConfig.accountType == NacEmployeeAccountTypeMobile) {
            // displayName is kept only when it differs from a non-empty username
            if (email.isEmpty() || userName.isEmpty() || userName == email) {
                email = nacConfig.teId
            }
        } else {
            email = nacConfig.teId
        }
        // Final fallback: if the chosen identity is still empty, the username itself is sent as
        // the identity.
        if (email.isEmpty()) {
            email = userName
        }
        return WifiHelper.connectWifi(
            app, wifiConfig.ssid, userName, password, email, wifiConfig.isHidden, rootCert, infof
        )
    }

    @JvmStatic
    fun disconnectNetwork(ssid: String): ErrorEnum {
        if (!isInitialized) {
            return ErrorEnum.ErrorNoInit
        }
        return WifiHelper.disconnectWifi(app, ssid, infof)
    }

    /**
     * @param apiDomain:企业的域名
     * @param corpCode:企业的code
     * @return: true有匿名通道权限，false时无匿名通道权限，否则无法使用
     */
    @JvmStatic
    suspend fun getCorpConfig(apiDomain: String, corpCode: String): CorpConfig {
        if (!isInitialized) {
            return CorpConfig(ErrorEnum.ErrorNoInit.code)
        }
        if (TextUtils.isEmpty(apiDomain) || TextUtils.isEmpty(corpCode)) {
            infof("getCorpConfig ErrorParam")
            return CorpConfig(ErrorEnum.ErrorParam.code)
        }
        infof("getCorpConfig start,apiDomain:$apiDomain,corpCode:$corpCode")
        val config = ConfigHelper.getAnonymousConfigs(apiDomain, corpCode)
        when (config) {
            is ApiResult.Failure -> {
                infof("getCorpConfig anEnabled disabled")
                return CorpConfig(config.code, false)
            }

            is ApiResult.Success -> {
                infof("getCorpConfig anEnabled enabled")
                return CorpConfig(ErrorEnum.Success.code, true)
            }
        }
    }

    /**
     * @param apiDomain:企业的域名
     * @param corpCode:企业的code
     */
    @JvmStatic
    fun getCorpConfig(apiDomain: String, corpCode: String, callback: AnonyConfigCallback) {
        scope.launch {
            val config = getCorpConfig(apiDomain, corpCode)
            withContext(Dispatchers.Main) {
                callback.notifyCorpConfig(config)
            }
        }
    }

    @JvmStatic
    fun getTunnelByte(): TunnelByte {
        if (!isInitialized) {
            return TunnelByte()
        }
        return MMKVManager.getTunnelByte()
    }
}
