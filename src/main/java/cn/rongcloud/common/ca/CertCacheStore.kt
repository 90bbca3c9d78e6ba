/*
 * Persists one downloaded pin configuration as a JSON file under the app's files directory and
 * reads it back for pinning. saveConfig accepts a config only when its version is at least 1 and
 * at least one pin decodes to a certificate that has not yet expired. It then writes through a
 * temporary file. Every read goes through loadValidConfig, which parses the file with Gson and
 * requires at least one decodable certificate. When the application object is set, it also checks
 * the signature through CertRemoteFetcher. The public loaders then decode the stored Base64 pins
 * again, optionally dropping expired certificates.
 */
package cn.rongcloud.common.ca

import android.content.Context
import android.util.Base64
import android.util.Log

import cn.rongcloud.BaseApplication
import cn.rongcloud.common.bean.CertPinConfigResultInfo
import cn.rongcloud.common.util.log.SLog

import com.google.gson.Gson

import java.io.ByteArrayInputStream
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import org.json.JSONArray
import org.json.JSONObject

/**
 * 单文件动态Pin缓存（JSON）。
 * 持久化完整 [CertPinConfigResultInfo]，仅缓存版本号大于 0 且存在可用叶子证书时命中。
 */
object CertCacheStore {
    private const val TAG = "CertCacheStore"
    private const val DIR = "ssl_certs"
    private const val CACHE_FILE = "cert_pin_config.json"
    private const val LEGACY_META = "meta.json"
    private val gson = Gson()

    /**
     * mkdirs runs on every access, so callers can write into the directory without checking that
     * it exists.
     */
    private fun certDir(context: Context): File = File(context.filesDir, DIR).apply { mkdirs() }

    private fun cacheFile(context: Context): File = File(certDir(context), CACHE_FILE)

    fun saveConfig(context: Context, config: CertPinConfigResultInfo): Boolean {
        val pins = config.pins
        if (pins.isNullOrEmpty()) return false
        // 与 cachedVersion() 命中条件一致：version 须 > 0 才可落盘。
        if (config.version < 1L) return false
        // Collects pins whose certificate decodes and is still valid right now. The list only
        // decides whether saving proceeds; the JSON below writes every entry of pins.
        val parseable = mutableListOf<CertPinConfigResultInfo.PinItem>()
        for (pin in pins) {
            val b64 = pin.cerBase64 ?: continue
            val bytes = decodeCertBytes(b64) ?: continue
            val cert = parseX509(bytes) ?: continue
            // A certificate whose notAfter equals the current millisecond already counts as
            // expired.
            if (cert.notAfter.time <= System.currentTimeMillis()) continue
            parseable.add(pin)
        }
        if (parseable.isEmpty()) {
            SLog.d("Teams-Log", TAG, "SSL证书下发落盘失败：无未过期叶子证", true)
            return false
        }
        val dir = certDir(context)
        val file = cacheFile(context)
        val tmp = File(dir, "$CACHE_FILE.tmp")
        return try {
            val root = JSONObject().apply {
                put("version", config.version)
                put("issuedAt", config.issuedAt)
                // A missing signature or cerBase64 is stored as an empty string rather than left
                // out, while an empty or null hostSuffix is omitted from its object.
                put("signature", config.signature ?: "")
                val arr = JSONArray()
                pins.forEach { pin ->
                    val obj = JSONObject().apply {
                        put("cerBase64", pin.cerBase64 ?: "")
                        if (!pin.hostSuffix.isNullOrEmpty()) put("hostSuffix", pin.hostSuffix)
                    }
                    arr.put(obj)
                }
                put("pins", arr)
            }
            // Writing the temp file first leaves the previous cache intact if serialization or the
            // write throws. In that case the catch removes only the temp file.
            tmp.writeText(root.toString())
            // A failed delete is only logged. The rename below may then fail and fall back to the
            // direct write.
            if (file.exists() && !file.delete()) {
                SLog.d("Teams-Log", TAG, "SSL证书删除旧缓存失败", true)
            }
            // If renaming fails, the same JSON is written straight into the cache file and the
            // temp file is discarded.
            if (!tmp.renameTo(file)) {
                file.writeText(root.toString())
                tmp.delete()
            }
            // Runs only after the new cache file is in place.
            clearLegacyFiles(dir)
            SLog.d("Teams-Log", TAG, "SSL证书整包JSON落盘成功 version=${config.version} pins=${pins.size}", true)
            true
        } catch (e: Exception) {
            SLog.d("Teams-Log", TAG, "SSL证书整包JSON落盘失败：${e.message}", true)
            tmp.delete()
            false
        }
    }

    /**
     * Returns -1 when the file is missing, cannot be parsed, has no decodable pin, or fails
     * signature verification. The version check applies the same rule as saveConfig to files that
     * got there by other means.
     */
    fun cachedVersion(context: Context): Long {
        val config = loadValidConfig(context) ?: return -1L
        return if (config.version < 1L) -1L else config.version
    }

    /**
     * Maps the -1 from cachedVersion to 0, so the result is never negative. For example, no cache
     * gives 0 and a cached version 7 gives 7.
     */
    fun pullVersion(context: Context): Long {
        val v = cachedVersion(context)
        return if (v < 0L) 0L else v
    }

    /** 下发证书 JSON 缓存中有可解析证书即为 true。 */
    fun hasUsableCert(context: Context): Boolean =
        loadPinCertificatesForPublicKey(context).isNotEmpty()

    /**
     * 装入 Pin 的公钥证书，**不过滤过期**；只取未过期证书见 loadUsableCertificates。
     */
    fun loadPinCertificatesForPublicKey(context: Context): List<X509Certificate> {
        val config = loadValidConfig(context) ?: return emptyList()
        return extractPinCertificates(config, requireNotExpired = false)
    }

    /** 仅返回未过期的可用证书。 */
    fun loadUsableCertificates(context: Context): List<X509Certificate> {
        val config = loadValidConfig(context) ?: return emptyList()
        return extractPinCertificates(config, requireNotExpired = true)
    }

    /**
     * Pins that fail Base64 decoding or X.509 parsing are skipped without a log, and the result
     * keeps the stored order.
     */
    private fun extractPinCertificates(
        config: CertPinConfigResultInfo,
        requireNotExpired: Boolean
    ): List<X509Certificate> {
        val result = mutableListOf<X509Certificate>()
        for (pin in config.pins.orEmpty()) {
            val b64 = pin.cerBase64 ?: continue
            val bytes = decodeCertBytes(b64) ?: continue
            val cert = parseX509(bytes) ?: continue
            // With requireNotExpired set, a certificate is kept only while notAfter is strictly
            // later than now.
            if (requireNotExpired && cert.notAfter.time <= System.currentTimeMillis()) continue
            result.add(cert)
        }
        return result
    }

    fun loadValidConfig(context: Context): CertPinConfigResultInfo? {
        val config = loadConfigRaw(context) ?: return null
        // Application 未就绪时跳过验签
        if (BaseApplication.application != null) {
            if (!CertRemoteFetcher.verifyConfigSignature(context, config)) {
                logSafe("SSL证书忽略无效缓存：验签失败")
                return null
            }
        }
        return config
    }

    private fun loadConfigRaw(context: Context): CertPinConfigResultInfo? {
        val file = cacheFile(context)
        // A missing or zero-length file counts as no cache and is not logged.
        if (!file.exists() || file.length() == 0L) return null
        return try {
            val config = parseConfig(file.readText()) ?: return null
            if (config.pins.isNullOrEmpty()) return null
            // Expiry is not checked here, so a cache whose certificates have all expired still
            // loads and still yields its version from cachedVersion.
            if (!hasParseablePin(config)) {
                Log.d(TAG, "SSL证书忽略无效缓存：无可用叶子证")
                return null
            }
            config
        } catch (e: Exception) {
            Log.d(TAG, "SSL证书读缓存失败：${e.message}")
            null
        }
    }

    private fun logSafe(msg: String) {
        if (BaseApplication.application != null) {
            SLog.d("Teams-Log", TAG, msg, true)
        } else {
            Log.d(TAG, msg)
        }
    }

    /**
     * Gson errors are caught here, so malformed JSON gives null. The catch in loadConfigRaw covers
     * the file read itself.
     */
    private fun parseConfig(text: String): CertPinConfigResultInfo? = try {
        gson.fromJson(text, CertPinConfigResultInfo::class.java)
    } catch (e: Exception) {
        Log.e(TAG, "parseConfig gson error", e)
        null
    }

    private fun hasParseablePin(config: CertPinConfigResultInfo): Boolean {
        // 只需有可解析的证书，不判过期
        for (pin in config.pins.orEmpty()) {
            val b64 = pin.cerBase64 ?: continue
            val bytes = decodeCertBytes(b64) ?: continue
            if (parseX509(bytes) != null) return true
        }
        return false
    }

    /**
     * Deletes only regular files named meta.json or ending in .crt or .pem. The current cache file
     * and any .tmp file are kept.
     */
    private fun clearLegacyFiles(dir: File) {
        val files = dir.listFiles() ?: return
        for (f in files) {
            if (!f.isFile) continue
            val n = f.name
            if (n == CACHE_FILE) continue
            if (!n.endsWith(".tmp") && (
                n == LEGACY_META ||
                n.endsWith(".crt") ||
                n.endsWith(".pem"))
            ) {
                f.delete()
            }
        }
    }

    private fun decodeCertBytes(cerBase64: String): ByteArray? {
        return try {
            // Whitespace, including line breaks, is stripped before decoding. A decode error
            // returns null through the catch.
            val raw = Base64.decode(cerBase64.replace("\\s".toRegex(), ""), Base64.DEFAULT)
            val text = String(raw)
            // 解码结果本身是 PEM 文本时按 PEM 字节交给 CertificateFactory
            if (text.contains("BEGIN CERTIFICATE")) {
                text.toByteArray()
            } else {
                raw
            }
        } catch (e: Exception) {
            Log.e(TAG, "decodeCertBytes error", e)
            null
        }
    }

    /**
     * A new factory is created on each call. A parse failure, or a non-X509 result rejected by the
     * cast, gives null.
     */
    private fun parseX509(bytes: ByteArray): X509Certificate? {
        return try {
            CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate
        } catch (e: Exception) {
            null
        }
    }
}
