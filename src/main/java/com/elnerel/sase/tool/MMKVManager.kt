/*
 * Persists SDK settings and cached server responses in two MMKV stores inside a namespace under
 * the SDK log directory. init must run before any other method, because both stores are created
 * lazily from mmkvSpace on first use. The settings store holds the device UUID, the notification
 * provider class name, per-user records and per-user config caches. The tunnel status store holds
 * tunnel state and byte counters, and its keys expire one day after they are written. Both stores
 * are opened in multi-process mode, and user records are listed through a stored ID set whose
 * updates go through a lock.
 */
package com.elnerel.sase.tool

import android.content.Context
import com.elnerel.sase.data.AnonyTokenResponse
import com.elnerel.sase.data.AnonymousParam
import com.elnerel.sase.data.CorpMetaResponse
import com.elnerel.sase.data.GlobalResponse
import com.elnerel.sase.data.NacResponse
import com.elnerel.sase.data.PAConfigResponse
import com.elnerel.sase.data.RootCertResponse
import com.elnerel.sase.data.SaseUserInfo
import com.elnerel.sase.data.TunnelByte
import com.elnerel.sase.data.TunnelState
import com.elnerel.sase.data.UserAttrResponse
import com.elnerel.sase.data.UserParam
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.NameSpace

object MMKVManager {
    /**
     * Set only by init; reading it earlier throws UninitializedPropertyAccessException, which
     * surfaces through whichever lazy store is touched first.
     */
    private lateinit var mmkvSpace:NameSpace

    @Synchronized
    fun init(context: Context){
        // The synchronized flag check means only the first call creates the namespace, and later
        // calls with another Context change nothing.
        if (!inited){
            // The namespace directory is the SDK log dir followed by "/sase_mmkv_namespace".
            mmkvSpace = MMKV.nameSpace(context.getSDKLogDir() + "/sase_mmkv_namespace")
            inited = true
        }
    }

    private val KEY_VPN_NOTIFICATION_PROVIDER = "KEY_VPN_NOTIFICATION_PROVIDER"

    /**
     * Returns null when nothing was set or after clearNotificationProvider.
     */
    fun getNotificationProviderClassName():String? {
        return settingStorage.decodeString(KEY_VPN_NOTIFICATION_PROVIDER)
    }

    fun setNotificationProviderClassName(className:String) {
        settingStorage.encode(KEY_VPN_NOTIFICATION_PROVIDER, className)
    }

    fun clearNotificationProvider() {
        settingStorage.remove(KEY_VPN_NOTIFICATION_PROVIDER)
    }

    private const val KEY_DEVICE_SN = "KEY_DEVICE_SN"
    /**
     * Opened with ID "SETTING" on first access; if init has not run, the initializer throws and
     * the next access tries again.
     */
    private val settingStorage: MMKV by lazy {
        mmkvSpace.mmkvWithID(ID_SETTING, MMKV.MULTI_PROCESS_MODE)
    }

    /**
     * Returns an empty string when no UUID has been stored.
     */
    fun getDeviceUUID():String {
        return settingStorage.decodeString(KEY_DEVICE_SN) ?: ""
    }

    fun setDeviceUUID(uuid:String) {
        settingStorage.encode(KEY_DEVICE_SN, uuid)
    }

    private val KEY_USER_ID_SET = "KEY_USER_ID_SET"
    private val KEY_PREFIX_USER = "KEY_USER"

    // 读写用户信息需要加锁
    private val lock = Any()

    // 方法：从 MMKV 读取 ID 集合
    private fun loadUserIds(): Set<String> {
        // The elvis covers a null result from decodeStringSet, so callers always get a set.
        return settingStorage.decodeStringSet(KEY_USER_ID_SET, emptySet()) ?: emptySet()
    }

    /**
     * The lock stops the read-modify-write of the ID set from interleaving with removeUserId and
     * getAllUser. Saving employeeID "E1" adds "E1" to the set and writes the record under
     * "KEY_USER_E1". A repeated ID leaves the set unchanged and overwrites the record.
     */
    fun addUser(s:SaseUserInfo) {
        synchronized(lock) {
            val idSet = loadUserIds().toMutableSet()
            idSet.add(s.employeeID)
            settingStorage.encode(KEY_USER_ID_SET, idSet)
            val key = "${KEY_PREFIX_USER}_${s.employeeID}"
            settingStorage.encode(key, s)
        }
    }

    /**
     * Removing an ID that is absent rewrites the same set and removes a missing key, so it has no
     * effect.
     */
    fun removeUserId(userId: String) {
        synchronized(lock) {
            val idSet = loadUserIds().toMutableSet()
            idSet.remove(userId)
            settingStorage.encode(KEY_USER_ID_SET, idSet)
            val key = "${KEY_PREFIX_USER}_${userId}"
            settingStorage.remove(key)
        }
    }

    /**
     * IDs whose record is missing or fails to decode are skipped, so the list can be shorter than
     * the ID set. Its order follows the set's iteration.
     */
    fun getAllUser():List<SaseUserInfo> {
        return synchronized(lock) {
            val result:ArrayList<SaseUserInfo> = arrayListOf()
            val idSet = loadUserIds()
            for (s in idSet) {
                val u = getUserInfo(s)
                if (u!=null) {
                    result.add(u)
                }
            }
            return@synchronized result
        }
    }

    /**
     * Reads without the lock, so it can run while addUser or removeUserId is between its two
     * writes.
     */
    fun getUserInfo(empID:String): SaseUserInfo? {
        val key = "${KEY_PREFIX_USER}_$empID"
        return settingStorage.decodeParcelable(key, SaseUserInfo::class.java)
    }

    private val KEY_VPN_STATUS = "KEY_VPN_STATUS"

    private val VPN_STATUS = "VPNSTATUS"

    private val KEY_VPN_TIME = "KEY_VPN_TIME"

    /**
     * 60 * 60 * 24 = 86400 seconds, so each key here expires one day after it is written.
     */
    private val tunnelStatusStorage: MMKV by lazy {
        mmkvSpace.mmkvWithID(VPN_STATUS, MMKV.MULTI_PROCESS_MODE).apply {
            this.enableAutoKeyExpire(60 * 60 * 24)
        }
    }

    /**
     * Stores the state and then the write time in whole seconds, which getServiceStatus uses to
     * judge freshness.
     */
    fun setServiceStatus(s: TunnelState) {
        tunnelStatusStorage.encode(KEY_VPN_STATUS, s)
        val timeNow = System.currentTimeMillis() / 1000
        tunnelStatusStorage.encode(KEY_VPN_TIME, timeNow)
    }

    fun getServiceStatus(): TunnelState? {
        val s = tunnelStatusStorage.decodeParcelable(KEY_VPN_STATUS, TunnelState::class.java)
        val savedTime = tunnelStatusStorage.decodeLong(KEY_VPN_TIME)
        val timeNow = System.currentTimeMillis() / 1000
        if (s != null) {
            // The state counts only if it was written within two seconds: saved at 1000 and read
            // at 1002 returns it, but read at 1003 returns null. With no stored time, decodeLong
            // gives 0, so the gap is huge and the result is null.
            if (timeNow - savedTime <= 2) {
                return s
            }
        }
        return null
    }

    private val KEY_VPN_BYTES = "KEY_VPN_BYTES"
    fun setTunnelByte(s: TunnelByte) {
        tunnelStatusStorage.encode(KEY_VPN_BYTES, s)
    }

    /**
     * Never returns null; a missing or expired entry yields a default TunnelByte().
     */
    fun getTunnelByte(): TunnelByte {
        val s = tunnelStatusStorage.decodeParcelable(KEY_VPN_BYTES, TunnelByte::class.java)
        if (s == null) {
            return TunnelByte()
        }
        return s
    }

    private val KEY_PREFIX_ANONY_TOKEN = "KEY_PREFIX_ANONY_TOKEN"

    /**
     * The key is the prefix plus md5() of host + "_" + corpCode, so host "a" and corp "b" hash
     * "a_b". setAnonymousToken builds the same key.
     */
    fun getAnonymousToken(host: String, corpCode: String): AnonyTokenResponse? {
        val id = (host + "_" + corpCode).md5()
        val key = "${KEY_PREFIX_ANONY_TOKEN}_$id"
        return settingStorage.decodeParcelable(key, AnonyTokenResponse::class.java)
    }

    fun setAnonymousToken(host: String, corpCode: String, anonyTokenResponse: AnonyTokenResponse) {
        val id = (host + "_" + corpCode).md5()
        val key = "${KEY_PREFIX_ANONY_TOKEN}_$id"
        settingStorage.encode(key, anonyTokenResponse)
    }

    private val KEY_PREFIX_CORPINFO = "KEY_PREFIX_CORPINFO"

    /**
     * Uses the same hashed host and corp scheme as the anonymous token, under its own prefix.
     */
    fun getCorpInfo(host: String, corpCode: String): CorpMetaResponse? {
        val id = (host + "_" + corpCode).md5()
        val key = "${KEY_PREFIX_CORPINFO}_$id"
        return settingStorage.decodeParcelable(key, CorpMetaResponse::class.java)
    }

    fun setCorpInfo(host: String, corpCode: String, corpInfo: CorpMetaResponse) {
        val id = (host + "_" + corpCode).md5()
        val key = "${KEY_PREFIX_CORPINFO}_$id"
        settingStorage.encode(key, corpInfo)
    }

    private val KEY_PREFIX_BRIZOO_VERSION = "KEY_BRIZOO_VERSION"
    private val KEY_PREFIX_BRIZOO = "KEY_BRIZOO"
    /**
     * Returns an empty string when no config has been saved for this employee.
     */
    fun getBrizooVersion(empID: String): String {
        val key = "${KEY_PREFIX_BRIZOO_VERSION}_$empID"
        return settingStorage.decodeString(key) ?: ""
    }

    fun getBrizooConfig(empID: String): GlobalResponse? {
        val key = "${KEY_PREFIX_BRIZOO}_$empID"
        return settingStorage.decodeParcelable(key, GlobalResponse::class.java)
    }

    /**
     * Writes the version and then the config under separate keys, so getBrizooVersion can be read
     * without decoding the whole response.
     */
    fun setBrizooConfig(empID: String, globalConfig: GlobalResponse) {
        val key = "${KEY_PREFIX_BRIZOO_VERSION}_$empID"
        settingStorage.encode(key, globalConfig.dataVersion)
        val key2 = "${KEY_PREFIX_BRIZOO}_$empID"
        settingStorage.encode(key2, globalConfig)
    }

    private val KEY_PREFIX_PA_VERSION = "KEY_PACONFIG_VERSION"
    private val KEY_PREFIX_PA = "KEY_PACONFIG"
    fun getPaVersion(empID: String): String {
        val key = "${KEY_PREFIX_PA_VERSION}_$empID"
        return settingStorage.decodeString(key) ?: ""
    }

    fun getPaConfig(empID: String): PAConfigResponse? {
        val key = "${KEY_PREFIX_PA}_$empID"
        return settingStorage.decodeParcelable(key, PAConfigResponse::class.java)
    }

    /**
     * Same version-then-config layout as setBrizooConfig, under the PA prefixes.
     */
    fun setPaConfig(empID: String, paConfig: PAConfigResponse) {
        val key = "${KEY_PREFIX_PA_VERSION}_$empID"
        settingStorage.encode(key, paConfig.dataVersion)
        val key2 = "${KEY_PREFIX_PA}_$empID"
        settingStorage.encode(key2, paConfig)
    }

    private val KEY_PREFIX_USERATTR_VERSION = "KEY_USERATTR_VERSION"
    private val KEY_PREFIX_USERATTR = "KEY_USERATTR"
    fun getUserAttrVersion(empID: String): String {
        val key = "${KEY_PREFIX_USERATTR_VERSION}_$empID"
        return settingStorage.decodeString(key) ?: ""
    }

    fun getUserAttr(empID: String): UserAttrResponse? {
        val key = "${KEY_PREFIX_USERATTR}_$empID"
        return settingStorage.decodeParcelable(key, UserAttrResponse::class.java)
    }

    /**
     * Same version-then-config layout, keyed as "KEY_USERATTR_VERSION_<empID>" and
     * "KEY_USERATTR_<empID>".
     */
    fun setUserAttr(empID: String, userAttr: UserAttrResponse) {
        val key = "${KEY_PREFIX_USERATTR_VERSION}_$empID"
        settingStorage.encode(key, userAttr.dataVersion)
        val key2 = "${KEY_PREFIX_USERATTR}_$empID"
        settingStorage.encode(key2, userAttr)
    }

    private val KEY_USER_TUNNEL_CONFIG = "KEY_USER_TUNNEL_CONFIG"
    private val KEY_TUNNEL_MODE_CONFIG = "KEY_TUNNEL_MODE_CONFIG"

    /**
     * Passing null deletes the entry, after which getUserTunnelConfig returns null.
     */
    fun setUserTunnelConfig(userParam: UserParam?) {
        if (userParam != null) {
            settingStorage.encode(KEY_USER_TUNNEL_CONFIG, userParam)
        } else {
            settingStorage.remove(KEY_USER_TUNNEL_CONFIG)
        }
    }

    fun getUserTunnelConfig(): UserParam? {
        return settingStorage.decodeParcelable(KEY_USER_TUNNEL_CONFIG, UserParam::class.java)
    }

    private val KEY_PREFIX_NAC_VERSION = "KEY_PREFIX_NAC_VERSION"
    private val KEY_PREFIX_NAC_CONFIG = "KEY_PREFIX_NAC_CONFIG"
    fun getNacConfigVersion(empID: String): String {
        return settingStorage.decodeString("${KEY_PREFIX_NAC_VERSION}_${empID}") ?: ""
    }

    /**
     * Version key "KEY_PREFIX_NAC_VERSION_<empID>" is written before the config key.
     */
    fun setNacConfig(empID: String, nacResponse: NacResponse) {
        settingStorage.encode("${KEY_PREFIX_NAC_VERSION}_${empID}", nacResponse.dataVersion)
        settingStorage.encode("${KEY_PREFIX_NAC_CONFIG}_${empID}", nacResponse)
    }

    fun getNacConfig(empID: String): NacResponse? {
        return settingStorage.decodeParcelable("${KEY_PREFIX_NAC_CONFIG}_${empID}", NacResponse::class.java)
    }

    private val KEY_PREFIX_ROOTCERT_VERSION = "KEY_PREFIX_ROOTCERT_VERSION"
    /**
     * Stored entries are found only by these exact strings, so changing any key constant leaves
     * existing data unreachable.
     */
    private val KEY_PREFIX_ROOTCER_CONFIG = "KEY_PREFIX_ROOTCER_CONFIG"

    fun getRootCertVersion(empID: String): String {
        return settingStorage.decodeString("${KEY_PREFIX_ROOTCERT_VERSION}_${empID}") ?: ""
    }

    /**
     * Writes the version and then the root-cert response, following the same layout as the other
     * per-user caches.
     */
    fun setRootCertConfig(empID: String, rootCertResponse: RootCertResponse) {
        settingStorage.encode("${KEY_PREFIX_ROOTCERT_VERSION}_${empID}", rootCertResponse.dataVersion)
        settingStorage.encode("${KEY_PREFIX_ROOTCER_CONFIG}_${empID}", rootCertResponse)
    }

    fun getRootCertConfig(empID: String): RootCertResponse? {
        return settingStorage.decodeParcelable("${KEY_PREFIX_ROOTCER_CONFIG}_${empID}", RootCertResponse::class.java)
    }

    private val KEY_ANONY_TUNNEL_CONFIG = "KEY_ANONY_TUNNEL_CONFIG"

    /**
     * Passing null deletes the entry, like setUserTunnelConfig.
     */
    fun setAnonymousTunnelConfig(anonymousConfigs: AnonymousParam?) {
        if (anonymousConfigs != null) {
            settingStorage.encode(KEY_ANONY_TUNNEL_CONFIG, anonymousConfigs)
        } else {
            settingStorage.remove(KEY_ANONY_TUNNEL_CONFIG)
        }
    }

    fun getAnonymousTunnelConfig(): AnonymousParam? {
        return settingStorage.decodeParcelable(KEY_ANONY_TUNNEL_CONFIG,
            AnonymousParam::class.java)
    }

    fun setTunnelMode(mode: Int){
        settingStorage.encode(KEY_TUNNEL_MODE_CONFIG, mode)
    }

    /**
     * Returns 0 when no mode has been stored.
     */
    fun getTunnelMode(): Int {
        return settingStorage.decodeInt(KEY_TUNNEL_MODE_CONFIG, 0)
    }

    private const val ID_SETTING = "SETTING"
    /**
     * Read and written only inside the synchronized init.
     */
    private var inited:Boolean = false
}
