/*
 * Drives a VPN login and tunnel connection through SaseManager and reports each step to UI pages
 * as events on per-page LiveData. Pages fetch their toast, loading and operation LiveData by tag
 * and call bindTrust to set mTag. The three execute helpers then publish only to the entry for
 * mTag. For CLOUD_HUB, login fetches a token from YunShuVpnUtils, logs in with
 * SaseManager.loginWithThirdInfo, stores the returned config in TeamsShareDataManager and, if
 * asked to, goes on through connect and connectPA to manageTunnel. Tunnel-state and error flows
 * collected from init come back through WeakYunShuCallback into the handle methods, which emit the
 * CONNECTED, LOGOUT or CONNECT_FAIL events.
 */
package com.brivario.vpn

import android.app.Application
import android.os.Looper
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import cn.rongcloud.cache.TeamsShareDataManager
import cn.rongcloud.common.net.client.ErrorCodeResult
import cn.rongcloud.common.net.client.ResultCallBack
import cn.rongcloud.common.util.log.SLog
import cn.rongcloud.radar.RadarUtils
import cn.rongcloud.utils.GsonUtil

import com.elnerel.sase.SaseManager
import com.elnerel.sase.data.ErrorEnum
import com.elnerel.sase.data.SaseStateEnum
import com.elnerel.sase.data.SaseTunnelMode
import com.elnerel.sase.data.ThirdInfoParam
import com.elnerel.sase.data.TunnelParam
import com.elnerel.sase.data.TunnelState
import com.elnerel.sase.data.UserParam
import com.brivario.teamslib.vpn.yunshu.YunShuCallback
import com.brivario.teamslib.vpn.yunshu.YunShuConfig
import com.brivario.teamslib.vpn.yunshu.YunShuEnvironmentConfig
import com.brivario.teamslib.vpn.yunshu.YunShuVpnUtils

import java.lang.ref.WeakReference

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class VpnViewModel(application: Application) : AndroidViewModel(application) {

    /** 使用LiveData进行事件通知 - 支持多页面 */
    private val loadingLiveData = MutableLiveData<VpnDealBean>()
    private val toastLiveData = MutableLiveData<VpnDealBean>()
    private val vpnOperationLiveData = MutableLiveData<VpnDealBean>()
    
    // 为每个页面实例维护独立的LiveData映射
    private val toastLiveDataMap = mutableMapOf<String, MutableLiveData<VpnDealBean>>()
    private val loadingLiveDataMap = mutableMapOf<String, MutableLiveData<VpnDealBean>>()
    private val vpnOperationLiveDataMap = mutableMapOf<String, MutableLiveData<VpnDealBean>>()

    /** 当前状态 - 使用协程StateFlow */
    private val _tunnelState = MutableStateFlow(TunnelState())


    /** Flow协程Job管理 - 统一管理所有协程任务 */
    private var tunnelEventsJob: Job? = null
    private var errorEventsJob: Job? = null



    /** 云枢回调 - 使用弱引用避免内存泄漏 */
    private val weakYunShuCallback = WeakYunShuCallback(this)

    /**
     * Reads the collector-fed state, not YunShuVpnUtils.currentState. The two can differ only
     * inside the collector, between its when block and the assignment that ends it.
     */
    val currentState: SaseStateEnum
        get() = _tunnelState.value.paState

    /** 获取Toast LiveData */
    fun getToastLiveData(pageTag: String): LiveData<VpnDealBean> {
        // getOrPut returns the same instance for a repeated tag, so two observers using one tag
        // receive the same events.
        val liveData = toastLiveDataMap.getOrPut(pageTag) {
            MutableLiveData<VpnDealBean>().also {
                Log.d(TAG, "云枢按需创建Toast LiveData for page: $pageTag")
            }
        }
        return liveData
    }

    /** 获取Loading LiveData */
    fun getLoadingLiveData(pageTag: String): LiveData<VpnDealBean> {
        val liveData = loadingLiveDataMap.getOrPut(pageTag) {
            MutableLiveData<VpnDealBean>().also {
                Log.d(TAG, "云枢按需创建Loading LiveData for page: $pageTag")
            }
        }
        return liveData
    }

    /** 获取VPN操作状态LiveData */
    fun getVpnOperationLiveData(pageTag: String): LiveData<VpnDealBean> {
        val liveData = vpnOperationLiveDataMap.getOrPut(pageTag) {
            MutableLiveData<VpnDealBean>().also {
                Log.d(TAG, "云枢按需创建Operation LiveData for page: $pageTag")
            }
        }
        return liveData
    }

    /** 绑定当前页面：之后的事件都发给这个页面 */
    fun bindTrust(pageTag: String) {
        // Only one page is bound at a time. Every later loading, toast or operation event goes to
        // this tag until another bindTrust or a cleanupPage for this tag.
        mTag = pageTag
    }







    /**
     * Carried across the asynchronous login. handleYunShuLogin reads it to decide whether to start
     * the tunnel.
     */
    private var mConnectImmediately = false


    /** 登录vpn */
    fun login(vpnType: VpnType,connectImmediately: Boolean) {
        // Set before the login starts because the login result arrives later through the callback,
        // which reads this flag.
        mConnectImmediately = connectImmediately
        executeVpnOperate(VpnOperation.START_LOGIN)

        // ZERO_TRUST has no login step here, so only START_LOGIN and, when connectImmediately is
        // true, loading are emitted.
        when (vpnType) {
            VpnType.ZERO_TRUST->{

            }
            VpnType.CLOUD_HUB -> {
               loginWithToken()
            }
        }

        if (connectImmediately) executeLoading(true)
    }

    /** 云枢登录 - 通过token登录，增强错误处理 */
    private fun loginWithToken() {
        SLog.d("Teams-Vpn", TAG, "云枢loginWithToken获取token,mTag:$mTag", true)
        YunShuVpnUtils.getInstance().loginWithToken(object : ResultCallBack<String?>() {
            override fun onResponse(iActualRes: String?) {
                // A null or empty token counts as a failure. It clears loading, shows error code
                // 999 and emits LOGIN_FAIL without calling SaseManager.
                if (iActualRes != null && iActualRes.isNotEmpty()) {
                    loginYunShuVpn(iActualRes)
                } else {
                    SLog.d("Teams-Vpn", TAG, "云枢loginWithToken: 登录失败，获取的token为空", true)
                    executeLoading(false)
                    executeVpnToast(ErrorCodeResult.valueOf(999))
                    executeVpnOperate(VpnOperation.LOGIN_FAIL)
                }
            }

            override fun onError(errorCodeResult: ErrorCodeResult?) {
                SLog.d("Teams-Vpn", TAG, "云枢loginWithToken: 登录失败:${errorCodeResult?.errorMsg}", true)
                executeLoading(false)
                // A null error result falls back to ErrorCodeResult.valueOf(-1), so the page still
                // gets a toast.
                errorCodeResult?.let {
                    executeVpnToast(it)
                } ?: run {
                    executeVpnToast(ErrorCodeResult.valueOf(-1))
                }
                executeVpnOperate(VpnOperation.LOGIN_FAIL)
            }
        })
    }

    /** 云枢vpn登录 */
    private fun loginYunShuVpn(token: String) {
        val tenantCode = YunShuEnvironmentConfig.getYunShuVpnHost()
        val appID= YunShuEnvironmentConfig.getYunShuVpnSourceId()
        val apiID = YunShuEnvironmentConfig.getYunShuVpnAuthId()
        val mExtraContent = mutableMapOf("appToken" to token)
        
        // The !! operators throw a NullPointerException if any of the three environment values is
        // null.
        val thirdInfoParam = ThirdInfoParam(tenantCode!!,"qfkj", appID!!,apiID!!,mExtraContent)
        SLog.d("Teams-Vpn", TAG, "云枢loginYunShuVpn: 登录开始,mTag:$mTag", true)
        // Success is decided by comparing the result code with ErrorEnum.Success.code. Both
        // branches report through weakYunShuCallback.onLogin.
        SaseManager.loginWithThirdInfo(thirdInfoParam) { loginResult ->
            if (loginResult.code == ErrorEnum.Success.code) {
                SLog.d("Teams-Vpn", TAG, "云枢loginYunShuVpn: 登录成功,mTag:$mTag", true)
                val employeeInfo = loginResult.data!!
                val config = YunShuConfig(employeeInfo.employeeID,employeeInfo.employeeName,employeeInfo.corpCode,employeeInfo.apiDomain,false)

                // Saved as JSON under the key and storage argument that yunShuLogout and connectPA
                // read back. Without a successful login here, those two methods find an empty
                // string and do nothing.
                TeamsShareDataManager.getInstance().put("yunShuLoginSuccessConfig", GsonUtil.getInstance().objToJson(config), 3)
                weakYunShuCallback.onLogin(true, "")

            }else{
                SLog.d("Teams-Vpn", TAG, "云枢loginYunShuVpn: 登录失败" + loginResult.message+ ",mTag:$mTag", true)
                weakYunShuCallback.onLogin(false, loginResult.message)
            }

        }

    }


    /** 云枢logout处理 */
    fun logout(vpnType: VpnType){
        println("===========云枢主动退出登录")
        when (vpnType) {
            VpnType.ZERO_TRUST -> {}
            VpnType.CLOUD_HUB -> {
                yunShuLogout()
            }
        }

    }

    /** 取消连接 */
    private fun yunShuLogout() {
        // An empty default means "no stored login". The !! throws if getString returns null.
        val configJson = TeamsShareDataManager.getInstance().getString("yunShuLoginSuccessConfig", "", 3)!!
        if (configJson.isNotEmpty()){
            val config = GsonUtil.getInstance().fromJson(configJson, YunShuConfig::class.java)
            // Logout runs only for a non-anonymous config while the last stored state is
            // Connected. In any other case no tunnel call is made and no event is emitted.
            if (config!=null && !config.isAnonymous && YunShuVpnUtils.getInstance().currentState == SaseStateEnum.Connected){
                viewModelScope.launch {
                    // The stored config is removed before the tunnel is torn down. The tunnel's
                    // move to Stopped then reaches handleYunShuLogout through the collector.
                    TeamsShareDataManager.getInstance().remove(3, "yunShuLoginSuccessConfig")
                    SLog.d("Teams-Vpn", TAG, "云枢yunShuLogout:开始退出 ", true)
                    SaseManager.manageTunnel(null)
                    SaseManager.logout(config.uid)
                }
            }
        }
    }

    /** 连接vpn */
    private fun connect(vpnType: VpnType) {
        // Loading and START_CONNECT are emitted before the tunnel request, so the page shows
        // progress during the coroutine.
        executeLoading(true)
        executeVpnOperate(VpnOperation.START_CONNECT)
        when (vpnType) {
            VpnType.CLOUD_HUB -> {
                connectPA()
            }

            VpnType.ZERO_TRUST -> {

            }
        }


    }


    /** 连接内网 */
    private fun connectPA() {
        viewModelScope.launch {
            // If no login config is stored, or the JSON parses to null, there is no employee ID to
            // connect with and the coroutine ends here.
            val configJson = TeamsShareDataManager.getInstance().getString("yunShuLoginSuccessConfig", "", 3)!!
            if (configJson.isEmpty()) {
                SLog.d("Teams-Vpn", TAG, "云枢connectPA:内网连接对应的数据configJson为空 ", true)
                return@launch
            }
            val config = GsonUtil.getInstance().fromJson(configJson, YunShuConfig::class.java)?: return@launch
            val currentLoginEmployeID = config.uid
            SLog.d("Teams-Vpn", TAG, "云枢connectPA:内网开始连接，mTag:$mTag ", true)
            // 发起连接隧道
            val userParam = UserParam(
                employeeID = currentLoginEmployeID,
                paEnable = true,
                gaEnable = false
            )
            // Requests the tunnel in VPNLocal mode for the stored employee, with paEnable true and
            // gaEnable false.
            val tunnelParam = TunnelParam(
                userParam = userParam,                 // 关联UserParam
                mode = SaseTunnelMode.VPNLocal.ordinal
            )
            // On Success this branch only logs. The CONNECTED event is emitted when the tunnel
            // collector later sees paState Connected.
            val error = SaseManager.manageTunnel(tunnelParam)
            when(error){
                ErrorEnum.Success->{
                    SLog.d("Teams-Vpn", TAG, "云枢connectPA:内网连接成功，mTag:$mTag ", true)
                }

                else -> {
                    SLog.d("Teams-Vpn", TAG, "云枢connectPA:内网连接失败${error.msg} ", true)
                    // Goes through the weak callback to handleYunShuConnectFailed, which clears
                    // loading and emits CONNECT_FAIL with a toast.
                    weakYunShuCallback.onConnectFailed()
                }
            }



        }


    }

    /** 断开连接 */
    fun disConnect() {
        // Only emits the DISCONNECT event; no SaseManager call is made here.
        executeVpnOperate(VpnOperation.DISCONNECT)
 

    }

    /** 执行加载状态 */
    fun executeLoading(loading: Boolean) {
        // With no bound page the event is dropped. On the main thread value is set synchronously;
        // from a background thread, for example a network callback, postValue queues it to the
        // main thread.
        if (mTag.isNotEmpty()) {
            val vpnDealBean = VpnDealBean(mTag, loading)
            if (Thread.currentThread() == Looper.getMainLooper().thread) {
                loadingLiveDataMap[mTag]?.value = vpnDealBean
            } else {
                loadingLiveDataMap[mTag]?.postValue(vpnDealBean)
            }
        }
    }

    /** 执行VPN操作 */
    private fun executeVpnOperate(vpnOperation: VpnOperation) {
        // Same dispatch rule as executeLoading: the event needs a non-empty mTag and an existing
        // LiveData entry for it.
        Log.d("1213", "云枢executeVpnOperate:tag: $mTag")
        if (mTag.isNotEmpty()) {
            val bean = VpnDealBean(mTag, vpnOperation)
            if (Thread.currentThread() == Looper.getMainLooper().thread) {
                vpnOperationLiveDataMap[mTag]?.value = bean
            } else {
                vpnOperationLiveDataMap[mTag]?.postValue(bean)
            }
        }
    }

    /** 执行VPN Toast */
    private fun executeVpnToast(result: ErrorCodeResult) {
        // Same dispatch rule as executeLoading: the event needs a non-empty mTag and an existing
        // LiveData entry for it.
        Log.d("1213", "云枢executeVpnToast:tag: $mTag")
        if (mTag.isNotEmpty()) {
            val vpnDealBean = VpnDealBean(mTag, result)
            if (Thread.currentThread() == Looper.getMainLooper().thread) {
                toastLiveDataMap[mTag]?.value = vpnDealBean
            } else {
                toastLiveDataMap[mTag]?.postValue(vpnDealBean)
            }
        }
    }

    /** 清理资源 */
    override fun onCleared() {
        super.onCleared()
    }

    /** 清理页面相关的LiveData，用于释放内存 */
    fun cleanupPage(pageTag: String) {
        Log.d(TAG, "云枢cleanupPage清理tag: $mTag")
        // Removes the LiveData for pageTag from each map. A later getter call for the same tag
        // creates fresh instances.
        val removedToast = toastLiveDataMap.remove(pageTag)
        if (removedToast != null) {
            Log.d(TAG, "云枢cleanupPage清理Toast LiveData for page: $pageTag")
        }
        
        val removedLoading = loadingLiveDataMap.remove(pageTag)
        if (removedLoading != null) {
            Log.d(TAG, "云枢cleanupPage清理Loading LiveData for page: $pageTag")
        }
        val removedOperation = vpnOperationLiveDataMap.remove(pageTag)
        if (removedOperation != null) {
            Log.d(TAG, "云枢cleanupPage清理Operation LiveData for page: $pageTag")
        }


        // Unbinding here makes every execute helper drop its events until some page calls
        // bindTrust again.
        if (mTag == pageTag) {
            mTag = ""
            Log.d(TAG, "云枢cleanupPage重置当前绑定页面，当前全局tag为空")
        }

    }




    /** 枚举定义 */
    enum class VpnOperation {
        /**
         * Of these values, this class emits START_LOGIN, LOGIN_SUCCESS, LOGIN_FAIL, START_CONNECT,
         * CONNECTED, CONNECT_FAIL, DISCONNECT and LOGOUT.
         */
        START_SNOW_TRUST,
        /** 零信任连接失败 */
        ZTNA_FAIL,
        SPA_FAIL,
        /** 开始登录 */
        START_LOGIN,
        /** 登录成功 */
        LOGIN_SUCCESS,
        /** 登录中 */
        LOGINING,
        /** 登录失败 */
        LOGIN_FAIL,
        /** 开始连接 */
        START_CONNECT,
        CONNECTED,
        CONNECTING,
        CONNECT_FAIL,
        RECONNECTED,
        RECONNECTING,
        RECONNECT_FAIL,
        DISCONNECT,
        LOGOUT

    }

    enum class VpnType{

        /**零信任*/
        ZERO_TRUST,

        /**云枢*/
        CLOUD_HUB
    }

    /**是否连接其他vpn*/
    fun isOpenOtherVpn():Boolean{
        return false
    }

    /**
     * 连接Vpn
     */
    fun connectVpn(vpnType: VpnType) {
        when (vpnType) {
            VpnType.CLOUD_HUB -> {
                connectCloudHubVpn()
            }

            VpnType.ZERO_TRUST -> {}
        }


    }

    /**
     * 连接云枢
     */
    private fun connectCloudHubVpn() {
        // Connected or Connecting state makes this a no-op. Any other state, for example Stopped,
        // starts a login with connectImmediately set to true.
        if (currentState != SaseStateEnum.Connected && currentState != SaseStateEnum.Connecting) {
            SLog.d("Teams-Vpn", TAG, "云枢connectCloudHubVpn开始登录: ${currentState.name}", true)
            login(VpnType.CLOUD_HUB, true)
            return
        }
    }

    // ======================== 云枢回调处理方法 ========================
    
    /**处理云枢连接失败 */
    private fun handleYunShuConnectFailed() {
        // Clears loading first, then emits CONNECT_FAIL and the VPN_CONNECT_FAIL toast to the
        // bound page.
        executeLoading(false)
        executeVpnOperate(VpnOperation.CONNECT_FAIL)
        executeVpnToast(ErrorCodeResult.VPN_CONNECT_FAIL)
        
    }
    
    /** 处理云枢连接成功- 云枢回调处理方法 */
    private fun handleYunShuConnected() {
        executeVpnOperate(VpnOperation.CONNECTED)
        executeVpnToast(ErrorCodeResult.VPN_CONNECT_SUCCESS)
        Log.d("1213","云枢onConnected: vpn连接成功，关闭loading")
       SLog.d("Teams-Vpn", TAG, "云枢onConnected: vpn连接成功，关闭loading,mtag:$mTag", true)
        executeLoading(false)
        // Records the connection time in milliseconds and reports it through RadarUtils under
        // "report_vpn_state".
        connectTime = System.currentTimeMillis()
        RadarUtils.getInstance().onEventVersion2("report_vpn_state", "connectTime", connectTime.toString())

    }
    
    /** 处理云枢退出登录 */
    private fun handleYunShuLogout() {
        SLog.d("Teams-Vpn", TAG, "handleYunShuLogout退出vpn,mTag:$mTag ", true)
        // Reached from the collector when the tunnel goes from Connected to Stopped. It emits
        // LOGOUT and the VPN_DISCONNECT toast, then clears loading.
        executeVpnOperate(VpnOperation.LOGOUT)
        executeVpnToast(ErrorCodeResult.VPN_DISCONNECT)
        executeLoading(false)
        
    }
    
    /** 处理云枢登录结果*/
    private fun handleYunShuLogin(isLoginSuccess: Boolean, msg: String) {
        SLog.d("Teams-Vpn", TAG, "云枢handleYunShuLogin: isLoginSuccess: ${isLoginSuccess}, msg: ${msg}, mTag: $mTag", true)
        // Emits LOGIN_SUCCESS. If mConnectImmediately is false, loading stays as it was and no
        // tunnel is requested.
        if (isLoginSuccess) {

            executeVpnOperate(VpnOperation.LOGIN_SUCCESS)
           SLog.d("Teams-Vpn", TAG, "云枢handleYunShuLogin: 登录成功，开始建立内网连接", true)
            // When connectImmediately was set, chain after login: connect, then connectPA, then
            // manageTunnel. The final Connected or failure arrives through the tunnel and error collectors.
            if (mConnectImmediately) connect(VpnType.CLOUD_HUB)
        } else {
            Log.d("1213", "云枢onLogin:登录失败 ")
            executeVpnOperate(VpnOperation.LOGIN_FAIL)
            executeLoading(false)
        }
        
    }
    
    /** 弱引用包装类，避免内存泄漏 */
    private class WeakYunShuCallback(viewModel: VpnViewModel) : YunShuCallback {
        /**
         * If the view model has been garbage-collected, get() returns null and the callback does
         * nothing.
         */
        private val weakViewModel = WeakReference(viewModel)
        
        override fun onLogin(isLoginSuccess: Boolean, msg: String) {
            weakViewModel.get()?.handleYunShuLogin(isLoginSuccess, msg)
        }

        override fun onLogout() {
            weakViewModel.get()?.handleYunShuLogout()
        }
        
        override fun onConnected() {
            weakViewModel.get()?.handleYunShuConnected()
        }
        
        override fun onConnectFailed() {
            weakViewModel.get()?.handleYunShuConnectFailed()
        }
    }

    /**
     * Set only by handleYunShuConnected.
     */
    private var connectTime  = 0L
    private var disConnectTime = 0L
    private val TAG="VpnViewModel"


    /**
     * An empty string means no page is bound, and every execute helper checks for it.
     */
    private var mTag  = ""

    /**
     * Kotlin runs initializers in textual order. This block therefore runs after tunnelEventsJob
     * and errorEventsJob are initialized to null. Above them, those null initializers would
     * overwrite the jobs stored by setupStateCallback.
     */
    init {
        setupStateCallback()
    }

    private fun setupStateCallback() {
        // 隧道状态变化
        tunnelEventsJob = SaseManager.collectTunnelEvents(viewModelScope) { state ->
            _tunnelState.value = state
            // Each emitted state first replaces _tunnelState. Only Connected and Stopped lead to a
            // callback.
            when (state.paState) {
                SaseStateEnum.Connected -> {
                    SLog.d("Teams-Vpn", TAG, "云枢collectTunnelEvents 云枢connectPA:内网连接成功,mTag:$mTag ", true)
                  weakYunShuCallback.onConnected()

                }

                // Stopped counts as a logout only if the previously stored state was Connected.
                // For example, Connected then Stopped calls onLogout, but Connecting then Stopped
                // does not.
                SaseStateEnum.Stopped->{
                    if (YunShuVpnUtils.getInstance().currentState == SaseStateEnum.Connected ){
                        SLog.d("Teams-Vpn", TAG, "云枢connectPA:Stopped,关闭vpn,mTag:$mTag ", true)
                        weakYunShuCallback.onLogout()
                    }

                }
                else -> {}

            }
            // Must stay after the when block, so that the Stopped check above compares against the
            // previous state rather than the new one.
            YunShuVpnUtils.getInstance().currentState = state.paState
        }



        // 错误回调
        errorEventsJob = SaseManager.collectErrorEvents(viewModelScope) { error ->
            SLog.d("Teams-Vpn", TAG, "云枢collectErrorEvents: ${error.code} ==${error.msg} ===${ErrorEnum.ErrorVPNDeny.code}", true)
           // Every error event, whatever its code, is handled as a failed connection.
           weakYunShuCallback.onConnectFailed()
        }
    }


}
