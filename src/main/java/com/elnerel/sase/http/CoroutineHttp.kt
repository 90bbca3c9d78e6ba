/*
 * Wraps a Retrofit service in one shared instance that sends GET, POST, PUT, JSON-POST and
 * multipart requests from suspend functions and turns response bodies into typed HttpResponse
 * objects through a Gson-based converter. Each request method builds an HttpRequest, applies the
 * caller's lambda to it, calls the matching ApiService method, then checks the status and the
 * body. Retrofit and the service are built lazily on the first request from baseUrl and client, so
 * initialize or both setters must run before then. Once they are cached, later changes to baseUrl
 * or client have no effect.
 */
package com.elnerel.sase.http

import com.google.gson.JsonParseException
import com.elnerel.sase.data.ErrorEnum
import com.elnerel.sase.data.HttpRequest
import com.elnerel.sase.data.HttpResponse
import com.elnerel.sase.tool.GSonConverter
import java.io.IOException
import java.lang.reflect.Type
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Retrofit

/**
 * The private constructor means the only instance comes from getInstance.
 */
class CoroutineHttp private constructor() {

    /**
     * Once true, repeated initialize calls leave baseUrl and client alone, so values set through
     * the setters after initialization survive.
     */
    private var inited = false
    /**
     * Read only when getRetrofit first builds Retrofit; if neither initialize nor setBaseUrl has
     * run by then, the lateinit access throws.
     */
    private lateinit var baseUrl: String
    private lateinit var client: OkHttpClient
    /**
     * Both are cached on first use and never cleared.
     */
    private var retrofit: Retrofit? = null
    private var service: ApiService? = null

    companion object {


        @Volatile
        private var instance: CoroutineHttp? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside the lock stops two threads from each creating one.
         */
        fun getInstance(): CoroutineHttp = instance ?: synchronized(CoroutineHttp::class.java) {
            instance ?: CoroutineHttp().also { instance = it }
        }


    }

    /**
     * Synchronized so two threads cannot both see inited as false and both build a client.
     */
    @Synchronized
    fun initialize(cachePath: String) {
        if (!inited) {
            baseUrl = "https://api.backend.example"
            client = OkHelper.httpClient(cachePath)
            inited = true
        }
    }

    /**
     * Calling this before initialize has no lasting effect, because initialize then overwrites the
     * value.
     */
    fun setBaseUrl(baseUrl: String) {
        this.baseUrl = baseUrl
    }

    fun setHttpClient(client: OkHttpClient) {
        this.client = client
    }


    /**
     * The first call fixes baseUrl and client into the cached Retrofit instance.
     */
    private fun getRetrofit(): Retrofit {
        return retrofit ?: run {
            val theRetrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .build()
            this.retrofit = theRetrofit
            theRetrofit
        }
    }

    private fun getService(): ApiService {
        return service ?: run {
            val theService = getRetrofit().create(ApiService::class.java)
            this.service = theService
            theService
        }
    }

    private fun getConverter(): Converter {
        return GSonConverter
    }

    /**
     * Returns Success only for status 200 with a body that converts; every other outcome becomes a
     * Failure carrying a code and a message.
     */
    suspend fun <T : HttpResponse> get(init: HttpRequest.() -> Unit, type: Class<T>): ApiResult<T> {
        val request = HttpRequest()
        request.init()
        // onFailure runs inline, so its return leaves get at once with the mapped failure;
        // getOrThrow then only unwraps a success.
        val response = tryApi { getService().get(request.requestUrl, request.header) }
            .onFailure { return failureOf(it) }
            .getOrThrow()
        // Only exactly 200 counts as success; for example, a 201 or 204 takes the else branch and
        // becomes Failure(201, message).
        if (response.code() == 200) {
            val responseBody = response.body()
            if (responseBody != null) {
                return try {
                    val t: T = getConverter().converter(responseBody, type)
                    // Stamps the parsed object with the time recorded on the request.
                    t.requestTime = request.time
                    ApiResult.Success(t)
                } catch (e: Exception) {
                    // Any converter exception is collapsed into this fixed text, and the original
                    // message is dropped.
                    ApiResult.Failure(ErrorEnum.ErrorServer.code, "json error")
                }
            } else {
                return ApiResult.Failure(
                    ErrorEnum.ErrorServer.code,
                    "response body is null"
                )
            }
        } else {
            return ApiResult.Failure(response.code(), response.message() ?: "")
        }
    }

    /**
     * Never returns an error type: failures come back as a T built with code "-1". There is no
     * status check, and Retrofit gives a null body for non-2xx responses, so for example a 500
     * yields "response body is null".
     */
    suspend fun <T : HttpResponse> post(init: HttpRequest.() -> Unit, type: Class<T>): T {
        val request = HttpRequest()
        request.init()
        val response = try {
            getService().post(request.requestUrl, request.header, request.param)
        } catch (e: Exception) {
            return buildResponse("-1", e.message.toString(), type)
        }

        try {
            val responseBody = response.body()
            if (responseBody != null) {
                val t: T = getConverter().converter(responseBody, type)
                t.requestTime = request.time
                t?.let { return t }
                return buildResponse("-1", "response body is null", type)
            } else {
                return buildResponse("-1", "response body is null", type)
            }
        } catch (e: Exception) {
            return buildResponse("-1", e.message.toString(), type)
        }
    }


    /**
     * Wraps any exception thrown by the call in a Result so the request methods can map it with
     * failureOf.
     */
    private inline fun <R> tryApi(block: () -> R): Result<R> = runCatching { block() }

    /**
     * Maps a failed call to a failure result by the kind of error.
     */
    private fun failureOf(e: Throwable): ApiResult<Nothing> = when (e) {
        is JsonParseException -> ApiResult.Failure(ErrorEnum.ErrorServer.code, "json parse error: ${e.message}")
        is IOException -> ApiResult.Failure(ErrorEnum.ErrorNetwork.code, "Network error: ${e.message}")
        else -> ApiResult.Failure(ErrorEnum.ErrorUnknown.code, "Unexpected error: ${e.message}")
    }

    /**
     * 带结果的put请求
     * @param init HttpRequest.() -> Unit
     * @param type Class<T>
     * @return ApiResult<T>
     */
    suspend fun <T : HttpResponse> put(
        init: HttpRequest.() -> Unit,
        type: Class<T>
    ): ApiResult<T> {
        // Unlike get, a 200 reply whose body is missing or fails to convert still counts as
        // Success, using a T built with code "0" and an empty message.
        val request = HttpRequest()
        request.init()
        val response = tryApi { getService().put(request.requestUrl, request.header, request.bodyFile) }
            .onFailure { return failureOf(it) }
            .getOrThrow()
        if (response.code() == 200) {
            val responseBody = response.body()
            if (responseBody != null) {
                return try {
                    val t: T = getConverter().converter(responseBody, type)
                    t.requestTime = request.time
                    ApiResult.Success(t)
                } catch (e: Exception) {
                    // For example, an empty or non-JSON body gives Success with code "0", message
                    // "" and the request time.
                    val t: T = buildResponse("0", "", type)
                    t.requestTime = request.time
                    ApiResult.Success(t)
                }
            } else {
                val t: T = buildResponse("0", "", type)
                t.requestTime = request.time
                return ApiResult.Success(t)
            }
        } else {
            return ApiResult.Failure(response.code(), response.message() ?: "")
        }
    }

    /**
     * Same flow as get, but sends request.jsonBody through postJson.
     */
    suspend fun <T : HttpResponse> postJson(
        init: HttpRequest.() -> Unit,
        type: Class<T>
    ): ApiResult<T> {
        val request = HttpRequest()
        request.init()
        val response = tryApi { getService().postJson(request.requestUrl, request.header, request.jsonBody) }
            .onFailure { return failureOf(it) }
            .getOrThrow()
        if (response.code() == 200) {
            val responseBody = response.body()
            if (responseBody != null) {
                return try {
                    val t: T = getConverter().converter(responseBody, type)
                    t.requestTime = request.time
                    ApiResult.Success(t)
                } catch (e: Exception) {
                    ApiResult.Failure(ErrorEnum.ErrorServer.code, "json error")
                }
            } else {
                return ApiResult.Failure(
                    ErrorEnum.ErrorServer.code,
                    "response body is null"
                )
            }
        } else {
            return ApiResult.Failure(response.code(), response.message() ?: "")
        }
    }

    /**
     * Same flow as get, but sends request.multipartBody as a multipart form.
     */
    suspend fun <T : HttpResponse> form(
        init: HttpRequest.() -> Unit,
        type: Class<T>
    ): ApiResult<T> {
        val request = HttpRequest()
        request.init()
        val response = tryApi { getService().form(request.requestUrl, request.header, request.multipartBody) }
            .onFailure { return failureOf(it) }
            .getOrThrow()
        if (response.code() == 200) {
            val responseBody = response.body()
            if (responseBody != null) {
                return try {
                    val t: T = getConverter().converter(responseBody, type)
                    t.requestTime = request.time
                    ApiResult.Success(t)
                } catch (e: Exception) {
                    ApiResult.Failure(ErrorEnum.ErrorServer.code, "json error")
                }
            } else {
                return ApiResult.Failure(
                    ErrorEnum.ErrorServer.code,
                    "response body is null"
                )
            }
        } else {
            return ApiResult.Failure(response.code(), response.message() ?: "")
        }
    }











    /**
     * Returns the raw body text, or the exception's message text if anything fails, so callers
     * cannot tell a reply from an error by type.
     */
    suspend fun string(init: HttpRequest.() -> Unit): String {
        return try {
            val request = HttpRequest()
            request.init()
            val response = getService().get(request.requestUrl, request.header)
            response.body()!!.string()
        } catch (e: Exception) {
            e.message.toString()
        }
    }

    /**
     * 组建请求异常的response 返回给用户
     * @param code String
     * @param msg String
     * @param type Class<T>
     * @return T
     */
    private fun <T : HttpResponse> buildResponse(code: String, msg: String, type: Class<T>): T {
        // Double quotes are stripped from msg so they cannot end the JSON string early; for
        // example, say "hi" becomes say hi.
        val json = """
            {
                "code": "$code",
                "message": "${msg.replace("\"", "")}"
            }
        """.trimIndent()
        // Relies on type having fields that map to code and message.
        return getConverter().fromJson(json, type)
    }


    /**
     * getConverter returns GSonConverter as the instance of this interface.
     */
    interface Converter {
        /**
         * Turns the whole response body into an instance of type; exceptions it throws reach the
         * request methods' catch blocks.
         */
        fun <T> converter(responseBody: ResponseBody, type: Class<T>): T
        fun <T> fromJson(json: String, typeOfT: Type): T
        fun <T> fromJson(json: String, classOfT: Class<T>): T
    }


}
