/*
 * Pulls a signed certificate-pin configuration from a server, verifies it with an RSA key bundled
 * as a raw resource, and passes newer versions to CertCacheStore. fetchAndCache starts a pull with
 * the cached pull version. An empty response, or an error code from NO_NEWER_CODES, goes to
 * onNoNewer, which can retry once with version 0 when no usable certificate is cached. Other
 * responses go to applyNewConfig, which checks a SHA256withRSA signature over a compact JSON
 * string rebuilt from issuedAt, pins and version, then compares versions before saving. The
 * optional callback reports true when a usable or newly saved config results.
 */
package cn.rongcloud.common.ca

import android.content.Context
import android.util.Base64
import android.util.Log

import cn.rongcloud.common.R
import cn.rongcloud.common.bean.CertPinConfigResultInfo
import cn.rongcloud.common.env.EnvResolver
import cn.rongcloud.common.net.client.ErrorCodeResult
import cn.rongcloud.common.net.client.ResultCallBack
import cn.rongcloud.common.net.client.RetrofitClientNoSSL
import cn.rongcloud.common.net.client.SSLContentService
import cn.rongcloud.common.util.log.SLog

import java.io.IOException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

import org.json.JSONArray
import org.json.JSONObject

object CertRemoteFetcher {
    private const val LOG_TAG = "CertPinPull"

    /**
     * Created once, when the object is first used, and shared by every pull, including the
     * version-0 retry.
     */
    private val iSSLContentService =
        RetrofitClientNoSSL.newInstance().createService(SSLContentService::class.java)

    // 服务端“无更新”返回码
    private val NO_NEWER_CODES = setOf(10007, 10008, 12103)

    /**
     * The callback may be null; every outcome path in enqueuePull and onNoNewer goes through
     * callback?.invoke, so passing null just runs the pull silently.
     */
    fun fetchAndCache(
        context: Context,
        callback: ((Boolean) -> Unit)? = null
    ) {
        // The asynchronous callback captures only the application context, not the caller's
        // context.
        val app = context.applicationContext

        // Passing true here permits at most one fallback pull with version 0, because onNoNewer
        // passes false when it re-enqueues.
        enqueuePull(
            appContext = app,
            version = CertCacheStore.pullVersion(app),
            allowForceZeroRetry = true,
            callback = callback
        )
    }

    private fun enqueuePull(
        appContext: Context,
        version: Long,
        allowForceZeroRetry: Boolean,
        callback: ((Boolean) -> Unit)?
    ) {
        SLog.d("Teams-Log", LOG_TAG, "via uncer 请求开始 version=$version allowForceZeroRetry=$allowForceZeroRetry", true)
        try {
            // The local version goes to the server, which decides whether to send a config or a
            // "no newer" code. Building or enqueueing the call can throw; the outer catch turns
            // that into callback false.
            val call = iSSLContentService.getCertPinConfigResult(version)

            call.enqueue(object : ResultCallBack<CertPinConfigResultInfo>() {

                override fun onResponse(result: CertPinConfigResultInfo?) {
                    try {
                        // A result with null or empty pins is handled like a "no newer" error
                        // code, so it can still trigger the version-0 retry.
                        if (result == null || result.pins.isNullOrEmpty()) {
                            SLog.d("Teams-Log", LOG_TAG, "via uncer data 为空，视为无新版本", true)
                            onNoNewer(appContext, version, allowForceZeroRetry, callback)
                            return
                        }

                        // ok is also true when the received version is older than or equal to the
                        // cached one, since nothing needs saving then.
                        val ok = applyNewConfig(appContext, result)
                        callback?.invoke(ok)
                    } catch (e: Exception) {
                        Log.e(LOG_TAG, "via uncer onResponse handle error", e)
                        SLog.e("Teams-Log", LOG_TAG, "via uncer onResponse异常: ${e.message}", true)
                        callback?.invoke(false)
                    }
                }

                override fun onError(errorCodeResult: ErrorCodeResult?) {
                    // A null error result maps to -1, which is not in NO_NEWER_CODES, so it is
                    // reported as a plain failure.
                    val code = errorCodeResult?.errorCode ?: -1
                    if (isNoNewerVersion(code)) {
                        SLog.d("Teams-Log", LOG_TAG, "via uncer NotModified code=$code localVersion=$version", true)
                        onNoNewer(appContext, version, allowForceZeroRetry, callback)
                    } else {
                        SLog.e("Teams-Log", LOG_TAG, "via uncer onError code=$code msg=${errorCodeResult?.errorMsg}", true)
                        callback?.invoke(false)
                    }
                }
            })
        } catch (e: Throwable) {
            SLog.e("Teams-Log", LOG_TAG, "via uncer createCall/enqueue异常: ${e.message}", true)
            Log.e(LOG_TAG, "via uncer createCall/enqueue异常", e)
            callback?.invoke(false)
        }
    }

    /**
     * Example: the cached pull version is 5 and the server answers 10007. If a usable certificate
     * is cached, the result is true. If not, the pull repeats with version 0 and retry disabled.
     * If that pull also reports no newer, the result is false. When the requested version was
     * already 0, no retry happens.
     */
    private fun onNoNewer(
        appContext: Context,
        requestedVersion: Long,
        allowForceZeroRetry: Boolean,
        callback: ((Boolean) -> Unit)?
    ) {
        val usable = CertCacheStore.hasUsableCert(appContext)
        if (usable) {
            callback?.invoke(true)
        } else if (allowForceZeroRetry && requestedVersion != 0L) {
            SLog.d("Teams-Log", LOG_TAG, "via uncer 空仓兜底：无新版本且本地无可用证，强制 version=0 重拉", true)
            enqueuePull(appContext, 0L, false, callback)
        } else {
            SLog.d("Teams-Log", LOG_TAG, "via uncer 空仓且无法重试", true)
            callback?.invoke(false)
        }
    }

    /**
     * The order matters: a missing key or a bad signature returns false before any version check,
     * so unverified data never reaches saveConfig.
     */
    private fun applyNewConfig(appContext: Context, result: CertPinConfigResultInfo): Boolean {
        val publicKey = loadVerifyPublicKey(appContext) ?: run {
            SLog.d("Teams-Log", LOG_TAG, "验签公钥为空", true)
            return false
        }

        if (!verifySign(result, publicKey)) {
            SLog.d("Teams-Log", LOG_TAG, "验签失败", true)
            return false
        }

        val localVersion = CertCacheStore.cachedVersion(appContext)
        SLog.d("Teams-Log", LOG_TAG, "配置就绪 本地version=$localVersion 下发version=${result.version}", true)
        return when {
            // Example: with a cached version of 7, received version 6 or 7 returns true and keeps
            // the cache; received version 8 returns whatever saveConfig returns.
            result.version < localVersion -> {
                true
            }
            result.version == localVersion -> true
            else -> {
                CertCacheStore.saveConfig(appContext, result)
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // 验签 / 判断无更新 / public key
    // ---------------------------------------------------------------------------------------------
    private fun isNoNewerVersion(code: Int): Boolean = code in NO_NEWER_CODES

    /**
     * Reads and parses the public key resource again on every call, then runs the same check that
     * applyNewConfig uses.
     */
    fun verifyConfigSignature(context: Context, config: CertPinConfigResultInfo): Boolean {
        val publicKey = loadVerifyPublicKey(context) ?: return false
        return verifySign(config, publicKey)
    }

    private fun verifySign(
        config: CertPinConfigResultInfo,
        publicKey: PublicKey,
    ): Boolean {
        val signature = config.signature
        if (signature == null) {
            SLog.e("Teams-Log", LOG_TAG, "verifySign failed: signature is null", true)
            return false
        }

        // Whitespace is removed before Base64 decoding, so line-wrapped signature text still
        // decodes.
        val sign = signature.replace("\\s".toRegex(), "")
        return try {
            // The signature covers this rebuilt string, not the raw response body, so it must
            // match the signer's output byte for byte: same key order, no spaces, same escaping.
            val content = buildCanonicalJson(config)
            val sig = Signature.getInstance("SHA256withRSA")
            sig.initVerify(publicKey)
            sig.update(content.toByteArray(Charsets.UTF_8))
            val ok = sig.verify(Base64.decode(sign, Base64.DEFAULT))
            if (!ok) {
                SLog.e("Teams-Log", LOG_TAG, "verifySign mismatch signLen=${sign.length} contentLen=${content.length}", true)
            }
            ok
        } catch (e: Exception) {
            SLog.e("Teams-Log", LOG_TAG, "verifySign error: ${e.message}", true)
            false
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun buildCanonicalJson(config: CertPinConfigResultInfo): String {
        // Pins keep the order they have in the list. Each becomes cerBase64 (empty string when
        // null), followed by hostSuffix only when it is non-empty, so {"cerBase64":"x"} and
        // {"cerBase64":"x","hostSuffix":""} never both occur.
        val pinsSorted = (config.pins ?: emptyList()).map { pin ->
            linkedMapOf(
                "cerBase64" to (pin.cerBase64 ?: ""),
                // hostSuffix 可能为 null/空：只有非空才写入
                *(if (pin.hostSuffix.isNullOrEmpty())
                    emptyArray<Pair<String, Any>>()
                else
                    arrayOf("hostSuffix" to pin.hostSuffix!!))
            )
        }

        // linkedMapOf keeps insertion order, so the root is always written as issuedAt, pins,
        // version.
        val root = linkedMapOf(
            "issuedAt" to config.issuedAt,
            "pins" to pinsSorted,
            "version" to config.version
        )

        return toCompactJson(root)
    }

    @Suppress("UNCHECKED_CAST")
    private fun toCompactJson(value: Any?): String {
        // Recursively writes JSON with no whitespace. Lists, JSONArray and maps keep their
        // iteration order; numbers and booleans use toString, so {"version":3} stays unquoted.
        return when (value) {
            null -> "null"
            is String -> jsonQuote(value)
            is Number, is Boolean -> value.toString()
            is List<*> ->
                value.joinToString(prefix = "[", postfix = "]", separator = ",") { toCompactJson(it) }
            is JSONArray -> {
                buildString {
                    append('[')
                    val len = value.length()
                    for (i in 0 until len) {
                        if (i > 0) append(',')
                        append(toCompactJson(value.get(i)))
                    }
                    append(']')
                }
            }
            is Map<*, *> ->
                value.entries.joinToString(prefix = "{", postfix = "}", separator = ",") { (k, v) ->
                    "${jsonQuote(k.toString())}:${toCompactJson(v)}"
                }
            is JSONObject -> {
                // fallback，一般不会到这里
                val map = linkedMapOf<String, Any?>()
                // Keys of a JSONObject have no fixed order, so they are sorted to make the output
                // repeatable.
                value.keys().asSequence().sorted().forEach { k -> map[k] = value.get(k) }
                toCompactJson(map)
            }
            else ->
                // 其他类型兜底：按字符串写
                jsonQuote(value.toString())
        }
    }

    /**
     * Escapes only backslash, double quote, newline, carriage return and tab; other characters
     * pass through unchanged. Backslash is replaced first so the escapes added later are not
     * doubled, for example a"b becomes "a\"b".
     */
    private fun jsonQuote(s: String): String {
        val escaped = s
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
        return "\"$escaped\""
    }

    @Throws(IOException::class)
    private fun readPemFromRaw(context: Context, resId: Int): String {
        return context.resources.openRawResource(resId)
            .bufferedReader()
            .use { it.readText() }
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun loadPublicKeyFromPem(pem: String): PublicKey {
        // Removes the PEM header, footer and all whitespace, leaving the Base64 body of an X.509
        // SubjectPublicKeyInfo RSA key.
        val clean = pem.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\\s".toRegex(), "")
        val keyBytes = Base64.decode(clean, Base64.DEFAULT)
        val spec = X509EncodedKeySpec(keyBytes)
        val kf = KeyFactory.getInstance("RSA")
        return kf.generatePublic(spec)
    }

    /** 加载验签公钥 raws里的*/
    fun loadVerifyPublicKey(context: Context): PublicKey? {
        return try {
            // The raw resource holding the key is chosen by environment, so a config signed for
            // one environment fails verification in the other.
            val prodEnv: Boolean = EnvResolver.isProdEnv()
            SLog.d("Teams-Log", LOG_TAG, "loadVerifyPublicKey prodEnv=$prodEnv", true)
            val pem = readPemFromRaw(
                context,
                if (prodEnv) {
                    R.raw.pinconfig_verify_prod
                } else {
                    R.raw.pinconfig_verify_sit
                }
            )
            // A blank resource returns null, which callers treat as a verification failure.
            if (pem.isBlank()) {
                SLog.d("Teams-Log", LOG_TAG, "loadVerifyPublicKey: pem empty", true)
                return null
            }
            return loadPublicKeyFromPem(pem)
        } catch (e: Exception) {
            SLog.d("Teams-Log", LOG_TAG, "loadVerifyPublicKey error：${e.message}", true)
            null
        }
    }
}
