/*
 * Keeps the pinned SSL certificates current by pulling them on a single background thread at cold
 * start, on return to the foreground, and when the network comes back. A shared inFlight flag
 * allows one pull at a time, and timestamps and a failure flag decide when a repeat pull is due.
 * installNetworkMonitor must run first, because it sets appContext, which the network checks and
 * the delayed restore runnable read. On a confirmed reconnect, the runnable posts a network event
 * and calls onNetworkAvailable. applyPinnedCertHotReload rebuilds the shared HTTP clients, plus an
 * optional extra, so they use new certificates.
 */
package cn.rongcloud.common.ca

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import cn.rongcloud.common.net.client.NewRetrofitClient
import cn.rongcloud.common.net.client.RetrofitClient
import cn.rongcloud.common.net.kotlin.NetWorkManager
import cn.rongcloud.common.util.log.SLog
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object SslCertBootstrap {

    private const val TAG = "SslCertBootstrap"
    /**
     * Set by compareAndSet at the start of pullDetailed and cleared on every exit path, so a
     * second pull that starts meanwhile returns a not-updated result at once.
     */
    private val inFlight = AtomicBoolean(false)

    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms; a pull three hours after the last success (10,800,000
     * ms) is skipped unless the last pull failed.
     */
    private const val INTERVAL_MS = 4 * 60 * 60 * 1000L // 4小时
    private const val NETWORK_RESTORE_DELAY_MS = 800L // 延迟确认网络稳定（可调）

    /**
     * After the first check at 800 ms, up to 10 rechecks run 500 ms apart, so the last check falls
     * about 800 + 10 * 500 = 5,800 ms after the trigger.
     */
    private const val NETWORK_RESTORE_RETRY_MS = 500L
    private const val NETWORK_RESTORE_MAX_RETRY = 10
    /**
     * Makes installNetworkMonitor register the callback once; it is set only after registration
     * succeeds, so a failed attempt can be retried.
     */
    private val networkMonitorInstalled = AtomicBoolean(false)
    /**
     * True while networkRestoreRunnable is pending, so repeated capability changes don't queue
     * more restore checks.
     */
    @Volatile
    private var restoreScheduled = false

    /**
     * One daemon thread, so the pulls run in submission order and never on the main thread.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ssl-cert-bootstrap").apply { isDaemon = true }
    }

    /**
     * Delivers caller callbacks and the restore checks on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Stays 0 until the first successful pull, and both refreshIfNeeded and pullDetailed treat 0
     * as "pull now".
     */
    @Volatile
    private var lastSuccessPullAtMs: Long = 0

    @Volatile
    private var lastPullFailed: Boolean = false

    /**
     * Last known online state. It is set by the restore runnable and cleared by onLost, so the
     * reconnect event fires once per offline period.
     */
    @Volatile
    private var lastConnected: Boolean = false

    /**
     * Callback passed to installNetworkMonitor and forwarded to onNetworkAvailable when a restore
     * is confirmed.
     */
    @Volatile
    private var networkOnUpdated: ((Boolean) -> Unit)? = null

    @Volatile
    private var restoreRetryCount = 0


    /**
     * Assigned only in installNetworkMonitor; hasValidatedNetwork and the restore runnable fail if
     * they run before it.
     */
    private lateinit var appContext: Context

    /**
     * APP 级注册：业务方在 onCreate 或登录成功后传入一个函数，该函数会被「证书热刷」流程自动调用。
     *
     * 用例：业务侧有自己的 Retrofit/Service 实例（非 RetrofitClient/NewRetrofitClient/NetWorkManager 所管理的），
     * 证书更新后需要手动 rebuild 一遍。一次注册，长效生效，不需要每次说"刷新 xxx"。
     *
     * 典型调用位置：
     *  - Application.onCreate() 里
     *  - 登录成功回调里
     *  - 某个 Repository / Provider 初始化完成的地方
     *
     * 传 null 清除已注册的 extra。
     */
    @Volatile
    private var registeredHotReloadExtra: (() -> Unit)? = null

    /**
     * Replaces any earlier registration; applyPinnedCertHotReload uses it only when its own extra
     * argument is null.
     */
    fun setHotReloadExtra(extra: (() -> Unit)?) {
        registeredHotReloadExtra = extra
    }

    /**
     * 把 OkHttp / Retrofit 热刷一遍，无需重启即可切换到新证书。
     * 覆盖项目里所有走 RetrofitClient / NewRetrofitClient / NetWorkManager 的请求。
     *
     * 注意事项：
     * 1. 业务方若有自定义启动期落地的 OkHttp/Retrofit（不走上述client），请把它们各自的
     *    rebuild 调用传到 [extra] 里传入，本方法会一并调用。
     *    （未传入 [extra] 时使用通过 [setHotReloadExtra] 全局注册的函数 —— 见该方法说明。）
     * 2. 任何重建失败都会被 catch 并记录日志。
     */
    fun applyPinnedCertHotReload(extra: (() -> Unit)? = null) {
        // The steps run in order inside one runCatching, so if one rebuild throws, the later
        // rebuilds and the extra are skipped, and only the error is logged.
        runCatching {
            RetrofitClient.newInstance().rebuildSsl()
            NewRetrofitClient.newInstance().rebuildSsl()
            NetWorkManager.getInstance().rebuildPinnedServices()
            // 调用方显式传入的 extra 优先，未传入时使用全局注册的 extra
            (extra ?: registeredHotReloadExtra)?.invoke()
            SLog.d("Teams-Log", TAG, "SSL证书热刷 applyPinnedCertHotReload 完成", true)
        }.onFailure {
            SLog.e("Teams-Log", TAG, "SSL证书热刷失败: ${it.message}", true)
        }
    }


    /**
     * Checks only the active network, which must report both INTERNET and VALIDATED; a missing
     * service, network or capabilities gives false.
     */
    fun isNetWorkAvailable(
        context: Context,
    ): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false

        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false

        val validated = isValidatedInternet(caps)

        return validated
    }

    /**
     * 是否是「可上网」的网络：
     *     1. 系统声称能连接互联网
     *     2. 系统已经验证可用
     */
    @Suppress("UNUSED_PARAMETER", "KotlinUnusedParameter")
    private fun isValidatedInternet(caps: NetworkCapabilities): Boolean {
        val internet =
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val validated =
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        return internet && validated
    }

    /**
     * 判断是否存在「可上网」的网络（用于避免断网时重复回调）。
     * 可传入待跳过的 network，避免系统尚未清除该网络时误判为仍有网络。
     */
    @Suppress("SameParameterValue")
    private fun hasValidatedNetwork(excludeNetwork: Network?): Boolean {
        // Scans all networks instead of only the active one, so a second validated network (such
        // as mobile data while Wi-Fi drops) still counts.
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return false
        for (network in cm.allNetworks) {
            // onLost passes the lost network here, because the system may still list it while the
            // callback runs.
            if (excludeNetwork != null && network == excludeNetwork) continue
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (isValidatedInternet(caps)) return true
        }
        return false
    }


    /**
     * Runs on the main looper after a validated capability change, and rechecks before it reports
     * the app online.
     */
    private val networkRestoreRunnable = object : Runnable {
        override fun run() {

            //如果此时没网了
            if (!hasValidatedNetwork(null)) {
                // Example: the first check finds nothing, so the count becomes 1 and another check
                // is posted 500 ms later. The eleventh failure pushes the count to 11, which
                // exceeds 10, and the runnable gives up.
                restoreRetryCount++
                if (restoreRetryCount <= NETWORK_RESTORE_MAX_RETRY) {
                    SLog.d(
                        "Teams-Log",
                        TAG,
                        "Ai灵记 网络监听延迟恢复：仍无 VALIDATED，${NETWORK_RESTORE_RETRY_MS}ms 后再试 ($restoreRetryCount/$NETWORK_RESTORE_MAX_RETRY)",
                        true
                    )
                    mainHandler.postDelayed(this, NETWORK_RESTORE_RETRY_MS)
                    return
                }

                SLog.d(
                    "Teams-Log",
                    TAG,
                    "Ai灵记 网络监听延迟恢复：重试耗尽，放弃",
                    true
                )
                // Clearing the flag lets the next validated capability change schedule a fresh
                // restore sequence.
                restoreScheduled = false
                restoreRetryCount = 0
                return
            }

            // Cleared before the lastConnected check, so a duplicate online signal still ends the
            // pending state.
            restoreScheduled = false
            // 已处于连接状态则不重复回调
            if (lastConnected) return
            lastConnected = true
            SLog.d(
                "Teams-Log",
                TAG,
                "Ai灵记网络监听延迟恢复：真正上线",
                true
            )

            // Other components are told the network is usable before the certificate version check
            // runs.
            org.greenrobot.eventbus.EventBus.getDefault()
                .post(cn.rongcloud.common.net.event.NetEvent.NetworkAbleEvent(true))
            onNetworkAvailable(appContext, networkOnUpdated)
        }
    }

    /**
     * 冷启动：拉取策略后，如本地版本号变大则更新
     */
    fun bootstrap(context: Context, onUpdated: ((Boolean) -> Unit)? = null) {
        // The application context is captured so the background task doesn't hold an Activity.
        val app = context.applicationContext
        SLog.d("Teams-Log", TAG, "SSL证书bootstrap:冷启动 11", true)
        executor.execute {
            // force is true, so only inFlight can skip this pull; onUpdated gets true only when
            // the cached version grew.
            pullDetailed(app, true) { result ->

                if (!result.updated) {
                    mainHandler.post { onUpdated?.invoke(false) }
                    return@pullDetailed
                }
                SLog.d("Teams-Log", TAG, "SSL证书bootstrap:冷启动 22", true)

                mainHandler.post { onUpdated?.invoke(true) }
            }
        }
    }

    /**
     * 回到前台：仅 TTL 到了或上次拉取失败时才拉取
     */
    fun refreshIfNeeded(context: Context, onUpdated: ((Boolean) -> Unit)? = null) {
        // Unlike the other entry points, this one checks its own TTL before it queues work. When
        // no pull is needed, onUpdated runs synchronously on the caller's thread, not through
        // mainHandler.
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        val elapsed = now - lastSuccessPullAtMs

        // 上次请求失败则不等待本次间隔，直接尝试拉取
        val needPull =
            lastPullFailed || lastSuccessPullAtMs == 0L || elapsed >= INTERVAL_MS


        SLog.d(
            "Teams-Log",
            TAG,
            "回到前台lastPullFailed：$lastPullFailed " +
                    "lastSuccessPullAtMs:$lastSuccessPullAtMs " +
                    "elapsed:$elapsed",
            true
        )

        // Example: lastPullFailed false, a last success at T and now T + 3h, so no pull happens
        // and onUpdated(false) runs immediately.
        if (!needPull) {
            onUpdated?.invoke(false)
            return
        }

        executor.execute {
            pullDetailed(app, true) { result ->
                mainHandler.post { onUpdated?.invoke(result.updated) }
            }
        }
    }

    /**
     * 无网切有网：检查当前版本号，大于 0 则不必拉取更新
     */
    fun onNetworkAvailable(context: Context, onUpdated: ((Boolean) -> Unit)? = null) {
        // Any non-zero value from CertCacheStore.pullVersion ends the method without a pull, and
        // onUpdated is not called in that case.
        val app = context.applicationContext
        val currentVersion = CertCacheStore.pullVersion(app)


        SLog.d(
            "Teams-Log",
            TAG,
            "SSL证书onNetworkAvailable网络恢复，当前本地证书版本：$currentVersion,版本号大于0不必更新证书",
            true
        )

        // 版本号大于 0：说明本地已有有效版本，不执行后续更新请求
        if (currentVersion != 0L) {
            return
        }

        executor.execute {
            pullDetailed(app, true) { result ->
                mainHandler.post { onUpdated?.invoke(result.updated) }
            }
        }
    }

    /**
     * pullOk reports whether the fetch succeeded; updated is true only when that fetch also raised
     * the cached version.
     */
    data class PullResult(val pullOk: Boolean, val updated: Boolean)

    /**
     * Runs on the executor thread. onDone is called exactly once on each path shown here, either
     * at once for skips and errors or from the fetchAndCache callback.
     */
    private fun pullDetailed(context: Context, force: Boolean, onDone: (PullResult) -> Unit) {
        val app = context.applicationContext
        SLog.d("Teams-Log", TAG, "SSL证书pullDetailed:进入", true)

        /**
         * If a pull is already running, this call reports pullOk false without touching
         * lastPullFailed.
         */
        if (!inFlight.compareAndSet(false, true)) {
            SLog.d("Teams-Log", TAG, "SSL证书pullDetailed:111 inFlight跳过", true)
            onDone(PullResult(pullOk = false, updated = false))
            return
        }

        val now = System.currentTimeMillis()
        val elapsed = now - lastSuccessPullAtMs

        // 仅当 非force 且 上次成功且未过间隔时才节流
        val shouldPull =
            force || lastSuccessPullAtMs <= 0L || elapsed >= INTERVAL_MS

        if (!shouldPull) {
            inFlight.set(false)
            SLog.d("Teams-Log", TAG, "SSL证书pullDetailed:222 节流跳过", true)
            onDone(PullResult(pullOk = false, updated = false))
            return
        }

        /**
         * The version before the fetch is kept so the result can be compared afterwards; a failed
         * read releases inFlight and ends the pull.
         */
        val localBefore = try {
            CertCacheStore.cachedVersion(app)
        } catch (t: Throwable) {
            inFlight.set(false)
            SLog.e("Teams-Log", TAG, "SSL证书pullDetailed读version异常: ${t.message}", true)
            onDone(PullResult(pullOk = false, updated = false))
            return
        }
        SLog.d(
            "Teams-Log",
            TAG,
            "SSL证书pullDetailed:333入口 localBefore=$localBefore",
            true
        )

        /**
         * inFlight stays set until the callback finishes, so a pull counts as running until its
         * result is known.
         */
        try {
            CertRemoteFetcher.fetchAndCache(app) { pullOk ->

                try {
                    val localAfter = CertCacheStore.cachedVersion(app)
                    // Example: localBefore 3 and localAfter 5 with pullOk true gives updated true,
                    // while the same versions with pullOk false give false.
                    val updated = pullOk && (localAfter > localBefore)

                    // Only a success resets the TTL clock; a failure sets lastPullFailed so that
                    // the next refreshIfNeeded pulls without waiting.
                    if (pullOk) {
                        lastSuccessPullAtMs = System.currentTimeMillis()
                        lastPullFailed = false
                    } else {
                        // 记录本次拉取失败
                        lastPullFailed = true
                    }

                    SLog.d(
                        "Teams-Log",
                        TAG,
                        "SSL证书pullDetailed:结束 pullOk=$pullOk localAfter=$localAfter updated=$updated",
                        true
                    )
                    onDone(PullResult(pullOk = pullOk, updated = updated))
                } catch (t: Throwable) {
                    // If the result handling throws, the error is logged, onDone still gets a
                    // failed result, and the finally block releases inFlight even if onDone throws
                    // too.
                    try {
                        lastPullFailed = true
                        SLog.e(
                            "Teams-Log",
                            TAG,
                            "SSL证书pullDetailed回调异常: ${t.message}",
                            true
                        )
                        Log.e("1213", "SSL证书pullDetailed回调异常", t)
                        onDone(PullResult(pullOk = false, updated = false))
                    } finally {
                        inFlight.set(false)
                    }
                    return@fetchAndCache
                }
                // Released after onDone returns, so a pull started from inside onDone would be
                // skipped as in flight.
                inFlight.set(false)
            }
        } catch (t: Throwable) {
            // Covers exceptions thrown synchronously by fetchAndCache itself; inFlight is released
            // before onDone, unlike the callback path.
            inFlight.set(false)
            SLog.e("Teams-Log", TAG, "SSL证书fetchAndCache调用异常: ${t.message}", true)
            Log.e("1213", "SSL证书fetchAndCache调用异常", t)
            onDone(PullResult(pullOk = false, updated = false))
            return
        }
    }

    /**
     * 安装网络监听（幂等：只注册一次）。
     *
     * lastConnected/onUpdated/appContext 由本方法更新，供 onCapabilitiesChanged 与延迟恢复使用。
     */
    fun installNetworkMonitor(app: Application, onUpdated: ((Boolean) -> Unit)? = null) {
        // appContext and networkOnUpdated are refreshed even on repeat calls, so a later call can
        // replace the callback without registering again.
        val appCtx = app.applicationContext
        appContext = appCtx
        networkOnUpdated = onUpdated
        if (networkMonitorInstalled.get()) {
            SLog.d(
                "Teams-Log", TAG,
                "SSL证书网络监听已安装，跳过重复注册",
                true
            )
            return
        }

        val cm = app.getSystemService(ConnectivityManager::class.java)
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()

        try {
            // Seeds the online state, so a callback that reports a network already validated at
            // install time doesn't trigger a reconnect.
            lastConnected = hasValidatedNetwork(null)

            // The request asks for INTERNET and VALIDATED networks, and the callbacks below
            // recheck those capabilities themselves.
            cm.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    SLog.d(
                        "Teams-Log", TAG,
                        "Ai灵记SSL证书网络监听onAvailable",
                        true
                    )
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities
                ) {
                    Log.d(TAG, "网络监听onCapabilitiesChanged: ")
                    val validated = isValidatedInternet(networkCapabilities)
                    Log.d(
                        TAG,
                        "Ai灵记 网络监听onCapabilitiesChanged:" +
                                "validated： $validated " +
                                " lastConnected:$lastConnected " +
                                " restoreScheduled:$restoreScheduled"
                    )
                    // A restore is scheduled only on an offline-to-validated change with no check
                    // already pending; the NETWORK_RESTORE_DELAY_MS wait lets the network settle
                    // before the runnable confirms it.
                    if (validated && !lastConnected && !restoreScheduled) {
                        restoreScheduled = true
                        restoreRetryCount = 0
                        // Drops any leftover runnable, so only one delayed check is queued.
                        mainHandler.removeCallbacks(networkRestoreRunnable)
                        SLog.d(
                            "Teams-Log",
                            TAG,
                            "Ai灵记 网络监听SSL证书网络监听:离线重连",
                            true
                        )
                        mainHandler.postDelayed(networkRestoreRunnable, NETWORK_RESTORE_DELAY_MS)
                    }
                }

                override fun onLost(network: Network) {
                    Log.d(
                        TAG,
                        "Ai灵记 网络监听onLost: "
                    )
                    // Another validated network is still up, so the app stays online.
                    if (hasValidatedNetwork(network)) return
                    // Full reset: the offline state, the cancelled restore and the zeroed retry
                    // count let the next validated change start a fresh sequence.
                    lastConnected = false
                    restoreScheduled = false
                    restoreRetryCount = 0
                    mainHandler.removeCallbacks(networkRestoreRunnable)
                    org.greenrobot.eventbus.EventBus.getDefault()
                        .post(cn.rongcloud.common.net.event.NetEvent.NetworkAbleEvent(false))
                    SLog.d(
                        "Teams-Log", TAG,
                        "Ai灵记 SSL证书 网络监听 onLost: lastConnected=$lastConnected",
                        true
                    )
                }
            })

            // Set only after registerNetworkCallback returns, so if it throws, the flag stays
            // false and a later call tries again.
            networkMonitorInstalled.set(true)
        } catch (e: Exception) {
            SLog.e(
                "Teams-Log", TAG,
                "SSL证书网络监听注册异常: ${e.message}",
                true
            )
        }
    }
}
