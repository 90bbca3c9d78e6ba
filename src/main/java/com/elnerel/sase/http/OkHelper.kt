package com.elnerel.sase.http

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The SDK's HTTP client: 15 s timeouts, a 10 MB response cache in the given folder, and the
 * "X-Force-Empty-Content-Type" request header honoured by sending the body without a content type
 * (as pre-signed upload URLs require).
 */
internal object OkHelper {

    private const val CACHE_SIZE = 10L * 1024 * 1024
    private const val TIMEOUT_SECONDS = 15L
    private const val HEADER_EMPTY_CONTENT_TYPE = "X-Force-Empty-Content-Type"

    fun httpClient(cachePath: String): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .cache(Cache(File(cachePath, "sase_http"), CACHE_SIZE))
            .addInterceptor(emptyContentTypeInterceptor)
            .build()
    }

    private val emptyContentTypeInterceptor = Interceptor { chain ->
        val request = chain.request()
        if (request.header(HEADER_EMPTY_CONTENT_TYPE) == null) {
            chain.proceed(request)
        } else {
            val builder = request.newBuilder().removeHeader(HEADER_EMPTY_CONTENT_TYPE)
            val body = request.body
            if (body != null) {
                val bytes = okio.Buffer().also { body.writeTo(it) }.readByteArray()
                builder.method(request.method, bytes.toRequestBody(null))
            }
            chain.proceed(builder.build())
        }
    }
}
