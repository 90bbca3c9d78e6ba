/*
 * Runs a suspending request and turns its raw ApiResponse into one of three results. It returns
 * ApiEmptyResponse when the response has no code or no usable payload, ApiSuccessResponse with the
 * payload, or ApiFailedResponse for an error code or a thrown exception. executeHttp and
 * executeRceHttp both go through executeHttpInternal and differ only in the code they give the
 * success result. Subclasses can override handleHttpError to map exceptions differently.
 */
package cn.rongcloud.common.net.kotlin.base

import cn.rongcloud.common.net.client.ErrorCodeResult
import cn.rongcloud.common.net.kotlin.bean.ApiEmptyResponse
import cn.rongcloud.common.net.kotlin.bean.ApiFailedResponse
import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import cn.rongcloud.common.net.kotlin.bean.ApiSuccessResponse
import kotlin.coroutines.cancellation.CancellationException

open class BaseRepository {

    suspend fun <T> executeHttp(block: suspend () -> ApiResponse<T>): ApiResponse<T> {
        return executeHttpInternal(block) { apiResponse ->
            when {
                apiResponse.code == null -> ApiEmptyResponse<T>()
                apiResponse.isSuccess -> {
                    if (isDataEmpty(apiResponse.payload)) {
                        ApiEmptyResponse<T>()
                    } else {
                        // Code 0 stores the payload in data, so a response that arrived with code
                        // 10000 and a non-empty result also comes back with code 0 and the payload
                        // under data.
                        ApiSuccessResponse(apiResponse.payload!!, 0)
                    }
                }
                else -> createResponseThrowable(apiResponse.code!!, apiResponse.msg)
            }
        }
    }


    suspend fun <T> executeRceHttp(block: suspend () -> ApiResponse<T>): ApiResponse<T> {
        return executeHttpInternal(block) { apiResponse ->
            when {
                apiResponse.code == null -> ApiEmptyResponse<T>()
                apiResponse.isSuccess -> {
                    if (isDataEmpty(apiResponse.payload)) {
                        ApiEmptyResponse<T>()
                    } else {
                        // Code 10000 stores the payload in result, and payload still returns it,
                        // whichever success code arrived.
                        ApiSuccessResponse(apiResponse.payload!!, 10000)
                    }
                }
                else -> createResponseThrowable(apiResponse.code!!, apiResponse.msg)
            }
        }
    }

    // Only failures of the request itself are turned into an error response;
    // the handler runs outside of that catch.
    private suspend fun <T> executeHttpInternal(
        block: suspend () -> ApiResponse<T>,
        responseHandler: (ApiResponse<T>) -> ApiResponse<T>
    ): ApiResponse<T> {
        // Rethrowing CancellationException lets coroutine cancellation keep propagating instead of
        // being reported as error 999.
        return runCatching { block() }.fold(
            onSuccess = { responseHandler(it) },
            onFailure = { if (it is CancellationException) throw it; handleHttpError(it) }
        )
    }

    private fun <T> createResponseThrowable(code: Int, msg: String?): ApiFailedResponse<T> {
        return ApiFailedResponse(code, msg, ErrorCodeResult.valueOf(code, msg))
    }

    /**
     * Null, empty collections, arrays and maps, and blank strings count as empty; any other value,
     * such as 0 or false, counts as data.
     */
    private fun isDataEmpty(data: Any?): Boolean {
        if (data == null) return true
        if ((data is Collection<*>) && data.isEmpty()) return true
        if (data is Array<*> && data.isEmpty()) return true
        if ((data is Map<*, *>) && data.isEmpty()) return true
        if ((data is String) && data.isBlank()) return true
        return false
    }


    /**
     * Every thrown failure becomes code 999 with the exception's message and no ErrorCodeResult.
     */
    open fun <T> handleHttpError(throwable: Throwable): ApiFailedResponse<T> {
        return ApiFailedResponse(999, throwable.message)
    }
}
