/*
 * Parses the certificates packaged as raw resources into X509Certificate objects so they can be
 * merged with downloaded pins. One X.509 CertificateFactory is reused for every resource, and each
 * resource stream is opened and closed on its own.
 */
package cn.rongcloud.common.ca

import android.content.Context
import android.util.Log

import cn.rongcloud.common.R

import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * 内置SSL证书库：从 raw 资源加载编译进包的 X509 证书。
 */
object BundledCertStore {

    private const val TAG = "BundledCertStore"

    /**
     * This order sets the order of the returned list. A resource that fails to parse is logged and
     * skipped, so the list can be shorter than this array.
     */
    private val RAW_CERTS = intArrayOf(
        R.raw.teams20270308,
        R.raw.brivario20261114,
        R.raw.brivario20270506,
        R.raw.qfin20270520,
        R.raw.qihoo20270325,
    )

    fun loadPinCertificates(context: Context): List<X509Certificate> {
        val result = mutableListOf<X509Certificate>()
        val factory = try {
            CertificateFactory.getInstance("X.509")
        } catch (e: Exception) {
            Log.e(TAG, "SSL证书内置 CertificateFactory 失败", e)
            // Without a factory no resource can be parsed, so the whole result is empty.
            return emptyList()
        }
        for (resId in RAW_CERTS) {
            try {
                context.resources.openRawResource(resId).use { input ->
                    val cert = factory.generateCertificate(input)
                    if (cert is X509Certificate) {
                        result.add(cert)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "SSL证书skip bad raw cert resId=$resId", e)
            }
        }
        return result
    }
}
