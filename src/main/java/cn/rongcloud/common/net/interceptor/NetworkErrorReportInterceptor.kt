/*
 * Watches each call passing through the OkHttp chain, reports failures through SentryReportUtil
 * and SLog, then returns the response or rethrows unchanged. intercept first decides from the host
 * and path which business success code applies, then proceeds and classifies the outcome. A
 * failure is a non-2xx status, a 2xx with an empty body, a 2xx whose JSON code differs from the
 * expected success value, or an exception from the chain. Each case calls reportNetworkError,
 * which rebuilds a text copy of the request body, logs it with the response details and sends the
 * URL, code and serialized body to Sentry.
 */
package cn.rongcloud.common.net.interceptor

import android.util.Log

import cn.rongcloud.common.util.log.SLog
import cn.rongcloud.sentry.SentryReportUtil

import com.google.gson.Gson
import com.google.gson.JsonParser

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import okio.Buffer

/**
 * Reports failed HTTP responses and business error codes to Sentry
 */
class NetworkErrorReportInterceptor : Interceptor {

    companion object {
        private const val PATH_API = "/api"
        private const val PATH_QFIN_API = "/api/qfin-api"

        // Business response code constants
        private const val BUSINESS_CODE_QFIN_SUCCESS = 0
        private const val BUSINESS_CODE_RONGCLOUD_SUCCESS = 10000
        private const val BUSINESS_CODE_PARSE_ERROR = -1

        // HTTP error codes
        private const val HTTP_UNKNOWN_ERROR = 999

        // Max peek body size (1MB)
        private const val MAX_PEEK_BODY_SIZE = 1024L * 1024L

    }

    override fun intercept(chain: Interceptor.Chain): Response {

        val originalRequest: Request = chain.request()
        Log.d("1213", "解析intercept: ${originalRequest.url}")
        // Extract path, safe handling to avoid parsing exceptions
        val domain = originalRequest.url.host
        // toUri can throw on some URLs; a failure or a null path falls back to "/", and the next
        // line maps an empty path to "/" as well.
        val rawPath = try {
            originalRequest.url.toUri()?.path
        } catch (e: Throwable) {
            null
        } ?: "/"
        val newPath = rawPath.takeIf { it.isNotEmpty() } ?: "/"
        // Domains and path prefix whose business success code is 10000
        val blockedDomain1 = "sit-im.chat.example"
        val blockedDomain2 = "im.chat.example"
        val blockedPath = "/api/"
        var needReportDomain = domain == blockedDomain1 || domain == blockedDomain2
        // Example: host im.chat.example with path /api/user/info expects code 10000, while the
        // same host with /api/qfin-api/x, or any other host, expects 0.
        needReportDomain = needReportDomain && newPath.startsWith(blockedPath) && !newPath.startsWith(PATH_QFIN_API)
        try {
            val response: Response = chain.proceed(originalRequest)

            if (response.isSuccessful) {

                // 2xx success - check body for business error code
                val responseBody = response.body

                if (responseBody == null) {
                    SLog.d("Teams-Log", "NetworkInterceptor", "2xx response has no body: ${originalRequest.url}")
                } else {
                    // Peek body to avoid consuming the stream
                    val responseBodyString = try {
                        // peekBody copies the bytes without consuming the original body, so the
                        // caller can still read the returned response.
                        response.peekBody(Long.MAX_VALUE).string().trim()
                    } catch (e: Exception) {
                        // If peek fails, log but don't throw
                        SLog.d("Teams-Log", "NetworkInterceptor", "Failed to peek response body: ${e.message}")
                        ""
                    }

                    if (responseBodyString.isNotEmpty()) {
                        Log.d("1213", "解析intercept: ${responseBodyString}")

                        var bodyCode = BUSINESS_CODE_PARSE_ERROR
                        try {
                            // A body that is not a JSON object makes asJsonObject throw, and a
                            // missing code field yields -1; either way the code stays -1, which
                            // matches neither success value and is reported.
                            val backJsonObject = JsonParser.parseString(responseBodyString).asJsonObject
                            bodyCode = backJsonObject.get("code")?.asInt ?: BUSINESS_CODE_PARSE_ERROR
                        } catch (e: Exception) {
                            SLog.d("Teams-Log", "NetworkInterceptor", "解析 JSON 失败${e.message}")
                        }

                        // Determine success code based on domain type
                        val isWhitelistedDomain = needReportDomain
                        var isBusinessError = false

                        if (isWhitelistedDomain) {
                            // Whitelisted domain: only 10000 is success
                            if (bodyCode != BUSINESS_CODE_RONGCLOUD_SUCCESS) {
                                isBusinessError = true
                            }
                        } else {
                            // Other domains: 0 is success
                            if (bodyCode != BUSINESS_CODE_QFIN_SUCCESS) {
                                isBusinessError = true
                            }
                        }

                        if (isBusinessError) {
                            reportNetworkError(originalRequest, bodyCode, responseBodyString)
                        }
                    } else {
                        // Empty response body for 2xx is considered an error
                        reportNetworkError(originalRequest, HTTP_UNKNOWN_ERROR, "Empty response body")
                    }
                }
            } else {
                // Network failure (e.g., 404, 500)
                reportNetworkError(originalRequest, response.code, response.message)
            }

            // The response is returned whether or not an error was reported, since reporting only
            // reads from it.
            return response
        } catch (e: Exception) {
            // Re-throw exception with error report
            reportNetworkError(originalRequest, HTTP_UNKNOWN_ERROR, "Unexpected error: ${e.message}")
            throw e
        }
    }

    /**
     * Report network error to Sentry
     */
    private fun reportNetworkError(
        originalRequest: Request,
        errorCode: Int,
        errorBody: Any?,
    ) {
        // Any exception while building or sending the report is caught and logged here, so
        // reporting cannot break the request or replace the caller's exception.
        try {
            var bodyString = ""
            val charset: Charset = StandardCharsets.UTF_8
            val url: HttpUrl = originalRequest.url
            val requestBody = originalRequest.body
            // Without a request body, bodyString stays empty and only the response line carries
            // information.
            if (requestBody != null) {
                val requestBuffer = Buffer()
                // writeTo serializes the request body into the buffer so it can be read as text,
                // using the charset from its content type or UTF-8 when none is given.
                requestBody.writeTo(requestBuffer)
                val contentType = requestBody.contentType()
                val charsetNew = contentType?.charset(charset) ?: charset
                bodyString = requestBuffer.readString(charsetNew)
                bodyString = String.format(
                    "发送请求 : method：%s   url：%s   body：%s",
                    originalRequest.method,
                    originalRequest.url.toUri().path,
                    bodyString
                )
            }
            // Gson serializes errorBody as JSON, so a String body appears quoted and escaped in
            // both the log and the Sentry payload.
            val responseString =
                String.format("NetworkErrorReportInterceptor收到响应 code:%s   body: %s", errorCode, Gson().toJson(errorBody))

            SLog.e("Teams-HttpRequest", "reportErrorMessage", "\n     $bodyString\n     $responseString\n     ".trimIndent(), true)

            SentryReportUtil.getInstance().reportNetworkError(
                url.toString(),
                errorCode,
                Gson().toJson(errorBody)
            )
        } catch (e: Exception) {
            Log.e("ResultCallBack", "reportErrorMessage解析异常")
        }
    }

}
