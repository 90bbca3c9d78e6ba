/*
 * Runs one process-wide tunnel controller. It starts the native local proxy through Bridge, drives
 * the tun device, and pushes user or anonymous tunnel configuration into the proxy. initTunnel
 * must run first: it prepares storage, HTTP and logging, picks free loopback ports, starts the
 * proxy with a waiting thread, and launches the config coroutines. Configuration arrives two ways:
 * setUserParam feeds userSwitch, which resets state and loads cached config from MMKVManager,
 * while a one-minute ticker feeds configTicker, which fetches fresh config through ConfigHelper.
 * Both paths end in setTunnelConfig, which calls each Bridge setter only when its serialized value
 * differs from the matching cache field.
 */
package com.elnerel.sase.core.tunnel

import android.app.Application
import android.os.Build
import com.google.gson.reflect.TypeToken
import com.elnerel.sase.core.bridge.Bridge
import com.elnerel.sase.core.bridge.TunCallback
import com.elnerel.sase.data.AnonymousParam
import com.elnerel.sase.data.AppStatus
import com.elnerel.sase.data.ConnGroup
import com.elnerel.sase.data.CorpMetaData
import com.elnerel.sase.data.CorpMetaResponse
import com.elnerel.sase.data.GlobalConfig
import com.elnerel.sase.data.PAV3Config
import com.elnerel.sase.data.PopCluster
import com.elnerel.sase.data.SaseUserInfo
import com.elnerel.sase.data.UserParam
import com.elnerel.sase.http.ApiResult
import com.elnerel.sase.http.CoroutineHttp
import com.elnerel.sase.http.SaseHttp
import com.elnerel.sase.tool.DeviceInfo
import com.elnerel.sase.tool.GSonConverter
import com.elnerel.sase.tool.MMKVManager
import com.elnerel.sase.tool.NetworkObserver
import com.elnerel.sase.tool.formatJWT
import com.elnerel.sase.tool.getSDKLogDir
import com.elnerel.sase.tool.isIPV4
import com.elnerel.sase.tool.isValidDomain
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.select

object Tunnel {
    const val TAG = "Tunnel"
    lateinit var application: Application
    /**
     * Created in initTunnel and null before it; its change callback feeds updateDnsServers.
     */
    private var networkObserver: NetworkObserver? = null
    /**
     * Holds the thread that stays blocked in Bridge.waitStunnel for as long as the local proxy
     * runs.
     */
    private var tunnelThread: Thread? = null
    /**
     * Only read and written inside singleExecutor tasks, so runTunDevice and stopTunDevice see it
     * in submission order.
     */
    private var tunDeviceThread: Thread? = null
    /**
     * Set to true only after every step of initTunnel has completed, so a call that threw part way
     * leaves it false.
     */
    private var initialized = false
    private var proxyTcpAddress = ""
    private var proxyUdpAddress = ""
    private var proxyStatAddress = ""
    private var proxyMixAddress = ""
    /**
     * Passed to the proxy as paFakeCidr and also appended to every PA redirect list built in
     * setTunnelConfig.
     */
    private var paFakeCidrIP = "198.19.0.0/16"
    /**
     * One worker thread, so tun device start and stop requests run strictly one after another.
     */
    private val singleExecutor = Executors.newSingleThreadExecutor()
    /**
     * Raw DNS list from the last network callback or from startup, before normalization; used when
     * collecting device info.
     */
    internal var gDefaultDNS: List<String> =  listOf()
    internal var gPaPopClusters: List<PopCluster> = listOf()
    internal var gPaConnGroups: List<ConnGroup> = listOf()
    internal var gGaConnGroups: List<ConnGroup> = listOf()
    /**
     * Created with the default capacity, so it is a rendezvous channel: a send suspends until the
     * select loop in syncConfigLoop receives it.
     */
    internal val configTicker = Channel<Pair<SaseUserInfo?, AnonymousParam?>>()
    /**
     * Also a rendezvous channel; each user switch waits until the select loop is free to take it.
     */
    internal val userSwitch = Channel<Pair<UserParam?, AnonymousParam?>>()
    /**
     * The SupervisorJob keeps one failing coroutine from cancelling the other coroutines started
     * in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal var gSaseUserInfo: SaseUserInfo? = null
    internal var gManualPa = false
    internal var gManualGa = false
    /**
     * Last PA enable bitmask passed to Bridge.setPAEnableFlag; starts at 0, so an all-off config
     * sends nothing on the first call.
     */
    private var cacheFlags = 0
    internal var gManualAn: Boolean = false
    internal var gAnonymousParam: AnonymousParam? = null
    /**
     * Set by setupPorts to the mixed proxy port; stays 0 until initTunnel has run.
     */
    var proxyPort = 0
        get() = field

    /**
     * Each cache field below holds the last value handed to its Bridge setter; setTunnelConfig
     * skips the native call when the new value is equal.
     */
    private var cacheAttr: String = ""
    private var cachePaConnGroup: String = ""
    private var cacheGaConnGroup: String = ""
    private var cachePADomain: String = ""
    private var cachePAServer: String = ""
    private var cacheBypassDNS: String = ""
    private var cacheTunDevice: String = ""
    private var cacheToken = ""

    /**
     * Last normalized DNS JSON sent to the proxy; compared in updateDnsServers to suppress
     * repeated settings.
     */
    private var cacheDnsServers: String = ""

    /**
     * Synchronized together with the initialized check, so concurrent or repeated calls start the
     * proxy at most once after a successful init.
     */
    @Synchronized
    fun initTunnel(app: Application) {
        if (initialized) {
            return
        }

        application = app
        // Storage must be ready before anything reads MMKVManager, including the config loop and
        // DNS setup below.
        MMKVManager.init(application.applicationContext)
        val cacheDir = application.applicationContext.cacheDir
        CoroutineHttp.getInstance().initialize(cacheDir.path)
        networkObserver = NetworkObserver(application.applicationContext)
        val logdir = application.getSDKLogDir()
        Bridge.initLogger(logdir)
        Bridge.infof(TAG, "init tunnel,path:$logdir")
        // The try only guards the version and device logging; a failure there is logged and
        // initialization continues.
        try {
            val packageInfo = application.packageManager.getPackageInfo(application.packageName, 0)
            val appVersion = packageInfo.versionName
            val saseSdkVersion = "2.5.8.35"
            val androidVersion = Build.VERSION.RELEASE
            val androidSdkVersion = Build.VERSION.SDK_INT

            Bridge.infof(
                TAG,
                "appVersion:$appVersion,saseSdkVersion:$saseSdkVersion,androidVersion:$androidVersion,androidSdkVersion:$androidSdkVersion"
            )
            val deviceModel = Build.MODEL 
            val deviceBrand = Build.BRAND
            val deviceProduct = Build.PRODUCT
            val manufacturer = Build.MANUFACTURER


            Bridge.infof(TAG, "deviceModel:$deviceModel,deviceBrand:$deviceBrand,deviceProduct:$deviceProduct,manufacturer:$manufacturer")
        } catch (e: Exception) {
            Bridge.infof(TAG, "init error:${e.localizedMessage}")
        }

        // Each network change passes the hostAddress of every DNS entry to updateDnsServers with
        // reconnect enabled; the observer is started only at the end, after the proxy exists.
        networkObserver?.onNetworkChanged { network, dnsList ->
            val dns = dnsList.mapNotNull { it.hostAddress }
            Bridge.infof(TAG, "network changed callback, dns:${GSonConverter.toJson(dns)}")
            updateDnsServers(dns, reconnectIfConnected = true)
        }
        // Throws if no free ports are found or the native proxy fails to start; the exception
        // leaves initTunnel before initialized is set.
        startLocalProxy()
        // Started after the proxy, because setTunnelConfig reads the proxy addresses that
        // startLocalProxy has just filled in.
        syncConfigLoop()
        networkObserver?.start()
        initialized = true
    }

    /**
     * Parses the JSON from Bridge.statusStunnel into TunnelInfo entries; any parse error is logged
     * and turns into an empty list, which callers read as no tunnel connected.
     */
    fun getTunnelStats(): List<TunnelInfo> {
        val jsonString = Bridge.statusStunnel()
        val listType = object : TypeToken<List<TunnelInfo>>() {}.type 
        return try {
            GSonConverter.fromJson(jsonString, listType)
        } catch (e: Exception) {
            Bridge.infof(TAG, "statusStunnel: error $e")
            listOf()
        }
    }

    /**
     * The queued task sets the callback and then starts a thread that blocks in
     * Bridge.runTunDevice until the device stops. The task itself returns right away, so a later
     * stop request can run while the device is live.
     */
    fun runTunDevice(fd: Int, tunIP: String, tunCallback: TunCallback?) {
        singleExecutor.execute {
            // This TunConfig carries only the proxy TCP and UDP addresses and the tun IP; the full
            // PA config is pushed separately in setTunnelConfig.
            val tunConfig = GSonConverter.toJson(
                TunConfig(
                    tcpAddr = proxyTcpAddress,
                    udpAddr = proxyUdpAddress,
                    tunIp = tunIP,
                )
            )
            Bridge.setTunCallback(tunCallback)
            Bridge.infof(TAG, "[tun2sock] runTunDevice start: $tunConfig")
            tunDeviceThread = thread(name = "tun2sock-wait") {
                Bridge.infof(TAG, "[tun2sock] runTunDevice: $tunConfig ${Thread.currentThread()}")
                val errorMsg = Bridge.runTunDevice(fd, tunConfig)
                Bridge.infof(TAG, "[tun2sock] runTunDevice stop: $errorMsg")
            }
        }
    }

    /**
     * Does nothing when no device thread exists or it has already ended. Otherwise it asks the
     * native side to stop and joins the thread, so any task queued behind it, such as a new
     * runTunDevice, waits until the old device has returned.
     */
    fun stopTunDevice() {
        singleExecutor.execute {
            if (tunDeviceThread != null) {
                if (tunDeviceThread!!.isAlive) {
                    Bridge.infof(TAG, "[tun2sock] stopTunDevice start")
                    Bridge.stopTunDevice()
                    tunDeviceThread!!.join()
                    Bridge.infof(TAG, "[tun2sock] stopTunDevice done")
                    tunDeviceThread = null
                }
            }
        }
    }

    /**
     * Always returns true at once. The pair is sent from a coroutine that suspends until the
     * config loop receives it, so the switch takes effect asynchronously.
     */
    fun setUserParam(userParam: UserParam?, anonymousParam: AnonymousParam?): Boolean {
        scope.launch {
            userSwitch.send(Pair(userParam, anonymousParam))
        }
        return true
    }

    private fun normalizeDnsServers(dnsServers: List<String>): List<String> {
        val normalized = dnsServers
            .filter { it.contains(".") }
            .distinct()
        return if (normalized.isEmpty()) {
            listOf("114.114.114.114", "8.8.8.8")
        } else {
            normalized
        }
    }

    @Synchronized
    private fun updateDnsServers(dnsServers: List<String>, reconnectIfConnected: Boolean) {
        // The raw list is stored even when the normalized form turns out unchanged below.
        gDefaultDNS = dnsServers
        val dnsJson = GSonConverter.toJson(normalizeDnsServers(dnsServers))
        // Comparing JSON means a change that normalizes to the same list, such as adding only an
        // IPv6 server, neither resets DNS nor reconnects.
        if (dnsJson == cacheDnsServers) {
            Bridge.infof(TAG, "network changed, dns unchanged:$dnsJson")
            return
        }
        cacheDnsServers = dnsJson
        Bridge.infof(TAG, "network changed, setDnsServers:$dnsJson")
        Bridge.setDnsServers(dnsJson)

        if (!reconnectIfConnected) {
            return
        }

        // A reconnect is requested only when at least one tunnel reports connected; if parsing the
        // stats fails, no reconnect happens.
        val tunnels = getTunnelStats()
        val connected = tunnels.any { it.tunnelConnected }
        if (connected) {
            Bridge.infof(TAG, "network changed, reconnectTunnel")
            Bridge.reconnectTunnel()
        }
    }

    /**
     * Ports come first because the proxy config embeds the addresses. Seeding cacheDnsServers here
     * lets a later network callback with the same DNS be skipped.
     */
    private fun startLocalProxy() {
        setupPorts()
        val dnsServers = networkObserver?.getCurrentDns() ?: emptyList()
        gDefaultDNS = dnsServers
        val normalizedDns = normalizeDnsServers(dnsServers)
        cacheDnsServers = GSonConverter.toJson(normalizedDns)
        val json = GSonConverter.toJson(
            TunnelConfig(
                localPort = proxyTcpAddress,
                localPortUdp = proxyUdpAddress,
                statsServerPort = proxyStatAddress,
                localPortMixed = proxyMixAddress,
                paFakeCidr = paFakeCidrIP,
                dnsServers = normalizedDns,
            )
        )
        val success = Bridge.startStunnel(json)
        if (!success) {
            throw Exception("startLocalProxy error")
        }
        // Bridge.waitStunnel blocks, so it runs on its own thread and only logs the error when the
        // proxy exits.
        tunnelThread = thread(name = "stunnel-wait") {
            Bridge.infof(TAG, "[proxy] waitTunnel start $json ${Thread.currentThread()}")
            val err = Bridge.waitStunnel()
            Bridge.infof(TAG, "[proxy] waitTunnel done: $err ${Thread.currentThread()}")
        }
    }

    /**
     * Each address comes from a separate random pick, and later picks exclude earlier ones with
     * the same type. UDP uses type 2 and is not checked against the others. Any -1 aborts before a
     * single field is changed.
     */
    private fun setupPorts() {
        val tmpTcp = getUnusePort(1)
        val tmpMix = getUnusePort(1, setOf(tmpTcp))
        val tmpUdp = getUnusePort(2)
        val tmpStat = getUnusePort(1, setOf(tmpTcp, tmpMix))
        if (tmpTcp == -1 || tmpMix == -1 || tmpUdp == -1 || tmpStat == -1) {
            throw Exception("get unuse port error");
        } else {
            proxyTcpAddress = "127.0.0.1:$tmpTcp"
            proxyMixAddress = "127.0.0.1:$tmpMix"
            proxyUdpAddress = "127.0.0.1:$tmpUdp"
            proxyStatAddress = "$tmpStat"
            proxyPort = tmpMix
            Bridge.infof(TAG,"find tcp:$proxyTcpAddress, udp:$proxyUdpAddress stats:$proxyStatAddress mix:$proxyMixAddress");
        }
    }

    /**
     * Tries up to 10 random ports and returns the first one that is not -1 and not in usedPort;
     * returns -1 when every try fails.
     */
    private fun getUnusePort(netType: Int, usedPort: Set<Int> = emptySet()): Int {
        val maxRetry = 10
        var port = -1
        for (retry in 0 until maxRetry) {
            port = Bridge.getRandomAvailablePort(netType)
            if (port != -1 && !usedPort.contains(port)) {
                return port
            }
        }
        return -1
    }

    /**
     * Starts two coroutines: a loop that handles one message at a time from either channel, and a
     * ticker that feeds configTicker. Handling both channels in one loop means a refresh and a
     * user switch never run at the same time.
     */
    private fun syncConfigLoop() {
        scope.launch {
            while (isActive) {
                select<Unit> {
                    configTicker.onReceive { (userParam, anonymousParam) ->
                        if (gSaseUserInfo != null) {
                            uploadAppStatus(gSaseUserInfo!!)
                        }
                        var anonyToken: String? = null
                        var corpMetaData: CorpMetaData? = null
                        var brizooConfig: GlobalConfig? = null

                        var paConfig: PAV3Config? = null
                        var userAttr: String? = null
                        // Anonymous config is fetched only when both apiDomain and corpCode are
                        // non-blank. On success the corp metadata comes from the response and the
                        // token is read back from MMKVManager.
                        if (anonymousParam != null && anonymousParam.apiDomain.isNotBlank() && anonymousParam.corpCode.isNotBlank()) {
                            val anonyResult =
                                ConfigHelper.getAnonymousConfigs(anonymousParam.apiDomain, anonymousParam.corpCode)
                            if (anonyResult is ApiResult.Success) {
                                val corpMetaResp = (anonyResult.data as CorpMetaResponse)
                                corpMetaData = corpMetaResp.data
                                val anonyToken1 = MMKVManager.getAnonymousToken(anonymousParam.apiDomain, anonymousParam.corpCode)
                                anonyToken = anonyToken1?.data
                            } else if (anonyResult is ApiResult.Failure) {
                                Bridge.infof(TAG, "getAnonymousConfigs error:${anonyResult.code},msg:${anonyResult.msg}")
                            }
                        }
                        // User config is fetched only when the ticked user's token still equals
                        // the current user's token.
                        if (userParam != null && userParam.token == gSaseUserInfo?.token) {
                            val deviceData =
                                DeviceInfo.collectionDeviceInfo(application, userParam!!.sn, gDefaultDNS)
                            val userResult =
                                ConfigHelper.getUserConfigs(userParam, deviceData)
                            if (userResult is ApiResult.Success) {
                                val userConf =
                                    (userResult.data as UserZTConfigs)
                                brizooConfig = userConf.brizoo
                                paConfig = userConf.paV3Config
                                userAttr = userConf.userattr
                                Bridge.infof(TAG, "getUserConfigs succeed")
                            } else if (userResult is ApiResult.Failure) {
                                Bridge.infof(TAG, "getUserConfigs error:${userResult.code},msg:${userResult.msg}")
                            }
                        }
                        // Runs even when a fetch failed; the failed parts arrive as null, and the
                        // config is rebuilt without them.
                        setTunnelConfig(
                            gSaseUserInfo?.token,
                            brizooConfig,
                            paConfig,
                            userAttr,
                            anonyToken,
                            corpMetaData
                        )
                    }
                    // All user, anonymous and manual-mode state is reset first, so a pair of two
                    // nulls leaves an empty config with every flag off.
                    userSwitch.onReceive { (newUserParam, newAnonymousParam) ->
                        var anonyToken: String? = null
                        var brizooConfig: GlobalConfig? = null
                        var paConfig: PAV3Config? = null
                        var userAttr: String? = null
                        var corpMetaData: CorpMetaData? = null
                        gAnonymousParam = null
                        gSaseUserInfo = null
                        gManualPa = false
                        gManualGa = false
                        gManualAn = false
                        if (newAnonymousParam != null) {
                            gManualAn = true
                            gAnonymousParam = newAnonymousParam
                            // A switch reads only stored corp info and token; no network request
                            // is made here.
                            val corpResp = MMKVManager.getCorpInfo(newAnonymousParam!!.apiDomain, newAnonymousParam!!.corpCode)
                            corpMetaData = corpResp?.data
                            val tokenResp = MMKVManager.getAnonymousToken(newAnonymousParam!!.apiDomain, newAnonymousParam!!.corpCode)
                            anonyToken = tokenResp?.data
                        }
                        // The user is applied only when stored user info exists for the
                        // employeeID; otherwise the reset state stays.
                        val userInfo = newUserParam?.employeeID?.let { MMKVManager.getUserInfo(it) }
                        if (newUserParam != null && userInfo != null) {
                            gManualGa = newUserParam!!.gaEnable
                            gManualPa = newUserParam!!.paEnable
                            gPaPopClusters = newUserParam!!.paPopClusters
                            gPaConnGroups = newUserParam!!.paConnGroups
                            gGaConnGroups = newUserParam!!.gaConnGroups
                            // A valid user overrides anonymous mode: anonymous flags, token and
                            // corp data are cleared, but gAnonymousParam keeps the new anonymous
                            // value, so the ticker still sends it.
                            gManualAn = false
                            gSaseUserInfo = userInfo
                            uploadAppStatus(gSaseUserInfo!!)
                            Bridge.infof(TAG, "user switch: $gSaseUserInfo")
                            Bridge.infof(TAG, "manual enable: pa:$gManualPa ga:$gManualGa")
                            val gconfig = MMKVManager.getBrizooConfig(userInfo.employeeID)
                            brizooConfig = gconfig?.data
                            val paConf = MMKVManager.getPaConfig(userInfo.employeeID)
                            paConfig = paConf?.data
                            val userAttrResp = MMKVManager.getUserAttr(userInfo.employeeID)
                            userAttr = userAttrResp?.data
                            corpMetaData = null
                            anonyToken = null
                        }

                        setTunnelConfig(
                            gSaseUserInfo?.token,
                            brizooConfig,
                            paConfig,
                            userAttr,
                            anonyToken,
                            corpMetaData
                        )
                    }
                }
            }
        }

        // First tick after 60 seconds, then one every 60 seconds. A tick is sent only when a user
        // or anonymous param is set, and each send waits until the select loop receives it.
        scope.launch {
            if (!isActive) {
                return@launch
            }
            delay(1000 * 60)
            while (true) {
                val userParam = gSaseUserInfo
                val annonyParam = gAnonymousParam
                if (userParam != null || annonyParam != null) {
                    configTicker.send(Pair(userParam, annonyParam))
                } 
                if (!isActive) {
                    return@launch
                }
                delay(1000 * 60) 
            }
        }
    }

    /**
     * Turns the current manual flags and the given config into JSON for each Bridge setter, then
     * sends only the parts that differ from the caches. Calls go in a fixed order: token, PA
     * domains, bypass domains, proxy servers, device attributes, tun config, enable flags.
     */
    internal fun setTunnelConfig(
        userToken: String?, brizooConf: GlobalConfig?,
        paConf: PAV3Config?,
        userAttr: String?,
        anonyToken: String?,
        corpMeta: CorpMetaData?
    ) {
        Bridge.infof(TAG, "try to setTunnelConfig")
        val gPaConf = paConf
        // A non-blank userToken selects user mode; it takes precedence over the anonymous token
        // wherever both are present.
        val haveUserInfo = !userToken.isNullOrBlank()
        val haveAnonyToken = !anonyToken.isNullOrBlank()
        // Fallback example: userAttr null or "" with paConf.userAttr "x" gives "x"; a non-empty
        // userAttr is always kept.
        var attr = userAttr.takeUnless { it.isNullOrEmpty() }.orEmpty();
        if (attr.isEmpty()) {
            attr = gPaConf?.userAttr.orEmpty();
        }
        val paDomains = mutableListOf<String>()
        // PA domains are included only when PA is enabled, a user token exists and a PA config is
        // present; GA accelerated domains follow the same rule with the GA flag.
        if (gManualPa && haveUserInfo && gPaConf != null) {
            val domainGroups = gPaConf.defaultConfig.redirectNets.paApps.domains
            for (group in domainGroups) {
                paDomains.addAll(group.list)
            }
        }
        if (gManualGa && haveUserInfo && gPaConf != null) {
            val accAppsGroups = gPaConf.defaultConfig.redirectNets.accApps.domains
            for (group in accAppsGroups) {
                paDomains.addAll(group.list)
            }
        }
        // Anonymous addresses that are valid domains go to the domain list; IPv4 addresses go to
        // the IP range list below.
        if (gManualAn && haveAnonyToken && corpMeta != null) {
            for (item in corpMeta!!.anonymousAddressList) {
                if (item.address.isValidDomain()) {
                    paDomains.add(item.address)
                }
            }
        }
        // Sorting before distinct makes the JSON independent of input order, so the cache
        // comparison only sees real changes.
        val sortedPaDomains = paDomains.sorted().distinct()

        val paIPRange = mutableListOf<String>()
        if (gManualPa && haveUserInfo && gPaConf != null) {
            val ipRangeGroups = gPaConf.defaultConfig.redirectNets.paApps.ips
            for (group in ipRangeGroups) {
                paIPRange.addAll(group.list)
            }
        }
        if (gManualGa && haveUserInfo && gPaConf != null) {
            val accAppIpRangeGroups = gPaConf.defaultConfig.redirectNets.accApps.ips
            for (group in accAppIpRangeGroups) {
                paIPRange.addAll(group.list)
            }
        }
        if (gManualAn && haveAnonyToken && corpMeta != null) {
            for (item in corpMeta!!.anonymousAddressList) {
                var ip = item.address
                if (item.address.isIPV4()) {
                    if (!ip.contains("/")) {
                        ip = "$ip/32"
                    }
                    paIPRange.add(ip)
                }
            }
        }
        // Because the fake CIDR is always added, the redirect list is never empty, even with every
        // mode off.
        paIPRange.add(paFakeCidrIP)
        val sortedPaIPRange = paIPRange.sorted().distinct()

        val paIgnoreIPRange: List<String> =
            gPaConf?.defaultConfig?.ignoreNets?.ips?.sorted()?.distinct() ?: listOf()
        val ignoreDomains: List<String> =
            gPaConf?.defaultConfig?.ignoreNets?.domains?.sorted()?.distinct() ?: listOf()

        val definedDns = listOf("dns.google")
        val paDomainConfig = PaTunnelDomainConfig(
            paDomains = sortedPaDomains,
            paBypassDomains = ignoreDomains,
            paRedirectNets = sortedPaIPRange,
            dnsDohDomains = definedDns
        )

        val byPassDNS: List<String> = brizooConf?.bypassDomains?.sorted()?.distinct() ?: listOf()
        val byPassDNSconfig = TunnelBypassDomainConfig(
            dnsBypassDomains = byPassDNS
        )

        val dohIps: List<String> = brizooConf?.dohIps?.sorted() ?: listOf()

        val paServers: MutableList<ProxyServer> = mutableListOf();
        // Servers come from the PA config's pop clusters, each host taking its cluster's priority;
        // a non-empty gPaPopClusters replaces those clusters.
        if (haveUserInfo && paConf != null) {
            var popClusters = paConf.defaultConfig.popClusters
            if (gPaPopClusters.isNotEmpty()) {
                Bridge.infof(TAG, "use custom paPopCluster: ${gPaPopClusters.size}")
                popClusters = gPaPopClusters
            }
            for (pc in popClusters) {
                val priority: Int = pc.priority
                for (server in pc.servers) {
                    paServers.add(ProxyServer(server = server.host, priority = priority))
                }
            }
        }
        // Anonymous proxy servers are appended with priority 1, after any user servers.
        if (haveAnonyToken && corpMeta != null) {
            for (proxyServer in corpMeta!!.proxyServer) {
                paServers.add(ProxyServer(server = proxyServer, priority = 1))
            }
        }

        val publicGWAddress = "172.19.0.1"
        // The tun device turns PA routing on whenever any manual mode is on: anonymous, PA or GA.
        val enableExcludeIP = gManualAn || gManualPa || gManualGa
        val tunConfig = TunConfig(
            paEnabled = enableExcludeIP,
            paRedirectNets = sortedPaIPRange,
            paIgnoreNets = paIgnoreIPRange,
            tcpAddr = proxyTcpAddress,
            udpAddr = proxyUdpAddress,
            tunIp = publicGWAddress,
            dohIps = dohIps
        )

        val paConfigJson = GSonConverter.toJson(paDomainConfig)
        val paBypassJson = GSonConverter.toJson(byPassDNSconfig)
        val proxyJson = GSonConverter.toJson(paServers)
        val tunJson = GSonConverter.toJson(tunConfig)

        // Token precedence is user, then anonymous, then empty. The cache keeps the raw token,
        // while Bridge receives the formatJWT result, and only when the raw token changed.
        val sbToken =
            if (haveUserInfo) userToken!! else if (haveAnonyToken) anonyToken!! else ""
        if (sbToken != this.cacheToken) {
            this.cacheToken = sbToken
            val token = sbToken.formatJWT()
            Bridge.infof(TAG, "setTunnelToken")
            Bridge.setTunnelToken(token)
        }

        // Anonymous mode sends a small JSON holding only the stored device UUID; user mode sends
        // attr; neither sends "".
        var sbAttr =
            if (haveUserInfo) attr else if (haveAnonyToken) "{\"dev_id\":\"${MMKVManager.getDeviceUUID()}\"}" else ""

        // A non-empty custom group list becomes a JSON array of its groupIds; otherwise the string
        // stays empty.
        var sbPaConnJson = ""
        if (gPaConnGroups.isNotEmpty()) {
            Bridge.infof(TAG, "use custom paConnGroups: ${gPaConnGroups.size}")
            val groupIds = gPaConnGroups.map { it.groupId }
            sbPaConnJson = GSonConverter.toJson(groupIds)
        }
        var sbGaConnJson = ""
        if (gGaConnGroups.isNotEmpty()) {
            Bridge.infof(TAG, "use custom gaConnGroups:${gGaConnGroups.size}")
            val groupIds = gGaConnGroups.map { it.groupId }
            sbGaConnJson = GSonConverter.toJson(groupIds)
        }

        if (paConfigJson != this.cachePADomain) {
            this.cachePADomain = paConfigJson
            Bridge.infof(TAG, "setPaTunnelDomains:${this.cachePADomain}")
            Bridge.setPaTunnelDomains(this.cachePADomain)
        }

        if (paBypassJson != this.cacheBypassDNS) {
            this.cacheBypassDNS = paBypassJson
            Bridge.infof(TAG, "update setDnsBypassDomains:${this.cacheBypassDNS}")
            Bridge.setDnsBypassDomains(cacheBypassDNS)
        }

        if (proxyJson != this.cachePAServer) {
            this.cachePAServer = proxyJson
            Bridge.infof(TAG, "setPaProxyServers:${this.cachePAServer}")
            Bridge.setPaProxyServers(this.cachePAServer)
        }

        // All three values share one native call, so a change in any one of them resends all three
        // together.
        if (sbAttr != this.cacheAttr || sbPaConnJson != this.cachePaConnGroup || sbGaConnJson != this.cacheGaConnGroup) {
            this.cacheAttr = sbAttr
            this.cachePaConnGroup = sbPaConnJson
            this.cacheGaConnGroup = sbGaConnJson
            Bridge.infof(TAG, "setTunnelDeviceAttribute:${this.cacheAttr}")
            Bridge.infof(TAG, "setTunnelDeviceAttribute paConn: ${this.cachePaConnGroup}")
            Bridge.infof(TAG, "setTunnelDeviceAttribute gaConn: ${this.cacheGaConnGroup}")
            Bridge.setTunnelDeviceAttribute(cacheAttr, 0, cachePaConnGroup, cacheGaConnGroup)
        }
        if (tunJson != cacheTunDevice) {
            cacheTunDevice = tunJson
            Bridge.infof(TAG, "setTunConfig:${cacheTunDevice}")
            Bridge.setConfig(cacheTunDevice)
        }
        // bit 0 is set by PA and anonymous access, bit 1 by GA
        var paFlag: Int = 0
        // Example: PA and GA on gives 3; anonymous alone gives 1; PA plus anonymous still gives 1.
        if (gManualPa) {
            paFlag = paFlag or (1 shl 0)
        }
        if (gManualGa) {
            paFlag = paFlag or (1 shl 1)
        }

        if (gManualAn) {
            paFlag = paFlag or (1 shl 0)
        }

        if (paFlag != cacheFlags) {
            cacheFlags = paFlag
            Bridge.infof(TAG, "setPAEnableFlag:${cacheFlags}")
            Bridge.setPAEnableFlag(cacheFlags)
        }

    }


    /**
     * Reads traffic and state from the first tunnel named "pa". paConnected is 1 only when that
     * tunnel is connected and PA is enabled; with no such tunnel, connection and traffic stay 0.
     * The upload result is only logged and never retried.
     */
    internal suspend fun uploadAppStatus(userInfo: SaseUserInfo) {
        val tunnels = getTunnelStats()
        var paConnected = 0
        var txBytes =0L
        var rxBytes =0L
        for (tun in tunnels) {
            if (tun.tunnelName != "pa") {
                continue
            }
            if (tun.tunnelConnected && gManualPa) {
                paConnected = 1
            }
            txBytes = tun.RcvdBytes
            rxBytes = tun.SentBytes
            break
        }
        val status = AppStatus(
            hostName = DeviceInfo.getHostName(),
            heartBeatType = "normal",
            appVersion = DeviceInfo.getVersionNameWithoutV(application),
            saseSdkVersion = "2.5.8.35",
            osType = "android",
            privateIp = DeviceInfo.getLocalIpAddress(),
            osVersion = DeviceInfo.getOsVersion(),
            paConnected = paConnected,
            paTrafficTx = txBytes,
            paTrafficRx = rxBytes,
        )
        val json = GSonConverter.toJson(status)
        Bridge.infof(TAG, "upload app status:${json}")
        // Suspends for the HTTP call, so the config loop does not process its next channel message
        // until the upload returns.
        val result = SaseHttp.uploadAppStatus(userInfo, json);
        if (result is ApiResult.Success) {
            Bridge.infof(TAG, "upload app status success:${result.data}")
        } else if (result is ApiResult.Failure) {
            Bridge.infof(TAG, "upload app status Failure:${result.code},${result.msg}")
        }

    }

}
