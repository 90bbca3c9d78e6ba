/*
 * Produces the certificates and public keys used for pinning by querying CertCacheStore and
 * BundledCertStore on every call. Nothing is held in this object, so each call rereads the
 * downloaded file and the raw resources. The downloaded side passes CertCacheStore's checks but is
 * not filtered for expiry, so an expired downloaded certificate still contributes its key.
 */
package cn.rongcloud.common.ca

import android.content.Context
import android.util.Log

import java.security.PublicKey
import java.security.cert.X509Certificate

/**
 * 证书pin材料统一入口：合并远端缓存证书与内置证书（均为 X509），按公钥去重。
 */
object CertPinMaterial {

    private const val TAG = "CertPinMaterial"

    /** 远端 JSON 缓存中的证书（不过滤过期）。 */
    fun loadCachedPins(context: Context): List<X509Certificate> =
        CertCacheStore.loadPinCertificatesForPublicKey(context)

    /** 内置证书。 */
    fun loadBundledPins(context: Context): List<X509Certificate> =
        BundledCertStore.loadPinCertificates(context)

    /**
     * 用于 Pin 的材料：**远端 JSON 在前，内置证书始终并入**，按公钥去重保序。
     */
    fun loadPinsForPublicKey(context: Context): List<X509Certificate> {
        val cached = loadCachedPins(context)
        val bundled = loadBundledPins(context)
        val merged = mergeDedupByPublicKey(cached, bundled)
        Log.d(TAG, "SSL证书Pin材料 cached=${cached.size} bundled=${bundled.size} merged=${merged.size}")
        return merged
    }

    /** 合并后各证书的公钥列表。 */
    fun loadPinnedPublicKeys(context: Context): List<PublicKey> =
        loadPinsForPublicKey(context).mapNotNull { cert ->
            try {
                cert.publicKey
            } catch (e: Exception) {
                null
            }
        }

    private fun mergeDedupByPublicKey(
        first: List<X509Certificate>,
        second: List<X509Certificate>,
    ): List<X509Certificate> {
        // PublicKey equality decides duplicates. When both sources hold the same key, the
        // downloaded certificate wins because it is seen first.
        val seen = HashSet<PublicKey>()
        val out = mutableListOf<X509Certificate>()
        for (cert in first + second) {
            val key = try {
                // A certificate whose key cannot be read is dropped instead of failing the merge.
                cert.publicKey
            } catch (e: Exception) {
                null
            } ?: continue
            if (seen.add(key)) out.add(cert)
        }
        return out
    }
}
