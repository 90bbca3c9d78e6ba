/*
 * Response shape whose success payload sits in data or in result, depending on the code.
 */
package cn.rongcloud.common.net.kotlin.bean

import java.io.Serializable

open class ApiResponse<T>(
    open val data: T? = null,
    open val result: T? = null,
    open val code: Int? = null,
    open val msg: String? = null,
    open val extra: Any? = null,
    open val success: Boolean? = null,
    open val total: Int = 0,
    open val traceId: String? = null
) : Serializable {

    // Code 0 carries its payload in data, code 10000 in result.
    val payload: T?
        get() = when (code) {
            0 -> data
            10000 -> result
            else -> null
        }

    /**
     * Only codes 0 and 10000 count as success; a null code does not.
     */
    val isSuccess: Boolean
        get() = code == 0 || code == 10000
}
