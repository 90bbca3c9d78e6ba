/*
 * Serves canned JSON from the app's assets instead of real network calls for requests whose URL
 * path ends in the localMock segment. intercept derives a file name from the path segments and
 * reads mock/<name>.json through the application's asset manager. When that text is non-empty, it
 * returns the text as a 200 JSON response without calling the network. When the path doesn't
 * qualify, or the asset is missing, unreadable or empty, the request goes down the chain
 * unchanged.
 */
package cn.rongcloud.common.net.interceptor

import android.util.Log

import cn.rongcloud.common.ContextManager
import cn.rongcloud.utils.GsonUtil

import java.io.FileNotFoundException
import java.io.IOException

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class HttpMockInterceptor : Interceptor {

    /** 原始JSON数据文件后缀 */
    private val JSON_EXTENSION = ".json"

    companion object {
        private const val TAG = "HttpMockInterceptor"
        private const val MOCK_FILE_NAME = "mock"
        private const val MOCK_SUFFIX = "localMock"
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val httpUrl = request.url
        val pathSegments = httpUrl.pathSegments
        val apiPath = extractMockPathName(pathSegments)
        Log.d(
            TAG,
            "mock intercept:文件名字：${apiPath}    ==${request}.url"
        )

        return apiPath?.let {
            val responseString = getResponseString(it)
            Log.d(TAG, "mock intercept: 响应：$responseString")
            if (responseString.isNotEmpty()) {
                Response.Builder()
                    .code(200)
                    .message(responseString)
                    .request(request)
                    .protocol(Protocol.HTTP_1_0)
                    .body(responseString.toResponseBody("application/json".toMediaType()))
                    .addHeader("content-type", "application/json")
                    .build()
            } else {
                chain.proceed(request)
            }
        } ?: chain.proceed(request)
    }

    /**
     * 提取对应的path
     */
    private fun extractMockPathName(pathSegments: List<String>): String? {
        // 路径需以 localMock 结尾，取第 3 段至倒数第 2 段拼接作为文件名
        Log.d(TAG, "mock extractMockPathName: ${GsonUtil.getInstance().objToJson(pathSegments)}")
        // A null result makes intercept proceed normally, so paths with fewer than two segments or
        // another last segment never reach the asset lookup.
        if (pathSegments.size < 2 || pathSegments.last() != MOCK_SUFFIX) {
            return null
        }
        // For segments api, v1, user, info, localMock this joins indices 2 and 3 into "userinfo",
        // looked up as mock/userinfo.json; with only two or three segments the slice is empty and
        // the name is "".
        return pathSegments.slice(2 until pathSegments.lastIndex).joinToString("")
    }

    // 从assets目录下读取对应Json模拟数据
    private fun getResponseString(fileName: String): String {
        // Every failure becomes an empty string, which intercept treats as no mock and so forwards
        // the request.
        return try {
            val jsonFile = "$MOCK_FILE_NAME/$fileName$JSON_EXTENSION"
            ContextManager.getApplication().assets.open(jsonFile).use { inputStream ->
                inputStream.readBytes().toString(Charsets.UTF_8)
            }
        } catch (e: FileNotFoundException) {
            Log.w(TAG, "Mock file not found: $fileName")
            ""
        } catch (e: IOException) {
            Log.e(TAG, "Failed to read mock file: $fileName", e)
            ""
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error reading mock file: $fileName", e)
            ""
        }
    }
}
