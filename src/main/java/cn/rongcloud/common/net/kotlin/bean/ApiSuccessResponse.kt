/*
 * Success result that puts its payload in data for code 0 or in result for code 10000; any other
 * code leaves payload null.
 */
package cn.rongcloud.common.net.kotlin.bean

data class ApiSuccessResponse<T>(
    private val businessData: T,
    override val code: Int,
    override val msg: String? = null,
    override val extra: Any? = null,
    override val total: Int = 0,
    override val traceId: String? = null
) : ApiResponse<T>(
    data = if (code == 0) businessData else null,
    result = if (code == 10000) businessData else null
)
