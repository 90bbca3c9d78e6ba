/*
 * Maps numeric result codes from the red-packet payment flow to named constants, each built from
 * an integer code and a Chinese message text. A raw code becomes a constant through fromCode,
 * which returns null for any number not listed. Other classes, such as RedPacketDetailInfo,
 * instead compare a stored Int against a constant's code property.
 */
package io.rong.imkit.model.redpacket

/**
 * Every code value is distinct, so both fromCode and comparisons on code identify a single
 * constant.
 */
enum class PayErrorCode(
    val code: Int, message: String
) {
    /**
     * Zero is the success value, so an Int that defaults to 0, such as
     * RedPacketDetailInfo.subCode, reads as no error until a real code replaces it.
     */
    NO_ERROR(
        0,
        "可正常拆红包"
    ),
    /**
     * Codes run 27601 to 27604, then from 28601 upward with gaps (for example 28607, 28626 and
     * 28641 to 28689), and fromCode returns null for every gap.
     */
    USER_NOT_INSTALL_ALIPAY(
        27601,
        "用户未安装支付宝"
    ),
    ALIPAY_AUTH_ERROR(
        27602,
        "支付宝API验证失败"
    ),
    ALIPAY_ORDER_ERROR(
        27603,
        "支付宝API下订单处理失败"
    ),
    ALIPAY_ORDER_CHECK_ERROR(
        27604,
        "支付状态查询失败"
    ),

    BUILD_SIGNATURE_FAILED(
        28601,
        "构建签名失败"
    ),
    GET_ALIPAY_ACCESS_TOKEN_FAILED(
        28602,
        "获取用户支付宝访问令牌失败"
    ),
    GET_ALIPAY_AUTH_INFO_FAILED(
        28603,
        "获取用户支付宝授权信息失败"
    ),
    USER_ALIPAY_BIND_EXCEPTION(
        28604,
        "用户绑定支付宝异常，稍后重试"
    ),
    USER_NOT_BOUND_ALIPAY(
        28605,
        "用户未绑定支付宝"
    ),
    RED_PACKET_TYPE_ERROR(
        28606,
        "红包类型错误"
    ),
    USER_NOT_FOUND(
        28609,
        "用户未找到"
    ),
    USER_DISABLED(
        28610,
        "用户已被禁用"
    ),
    PAYMENT_SIGNATURE_FAILED(
        28611,
        "支付签名失败，稍后重新"
    ),
    PAYMENT_TOO_MIN(
        28612,
        "群红包金额平均每个人不能小于元"
    ),
    PAYMENT_TOO_LARGE(
        28613,
        "群红包金额平均每个人不能大于元"
    ),
    GROUP_NOT_FOUND(
        28614,
        "群组未找到"
    ),
    RED_PACKET_COUNT_TOO_LARGE(
        28615,
        "红包数量不能大于个"
    ),
    RED_PACKET_TOO_LARGE(
        28616,
        "单笔红包金额不能大于"
    ),
    PAY_TODAY_USED_UP(
        28617,
        "已超出今日最大可发送金额上限"
    ),
    RED_PACKET_EXPIRED(
        28618,
        "红包已过期"
    ),
    RED_PACKET_USED_UP(
        28619,
        "红包已领完"
    ),
    OPERATION_EXPIRED(
        28620,
        "操作已过期，请重新点击红包领取"
    ),
    RED_PACKET_NOT_FOUND(
        28621,
        "红包不存在"
    ),
    PAYMENT_ORDER_NOT_FOUND(
        28622,
        "支付订单不存在"
    ),
    PAYMENT_FAILED(
        28623,
        "支付失败，请重新支付"
    ),
    RED_PACKET_ALREADY_CLAIMED(
        28624,
        "红包已领取，请点击红包查看详情"
    ),
    RED_PACKET_CLAIM_TIMEOUT(
        28625,
        "红包领取超时，请重新点击红包领取"
    ),
    GROUP_ONLY_SUPPORTS_EXCLUSIVE_RED_PACKET(
        28627,
        "当前群只支持专属红包"
    ),
    RED_PACKET_CLAIM_FAILED(
        28628,
        "红包领取失败，请重新点击红包领取"
    ),
    RED_PACKET_PAYMENT_CANCELLED(
        28629,
        "红包支付已取消"
    ),
    WAITING_FOR_PAYMENT(
        28630,
        "等待支付，请稍后重试"
    ),
    USER_OWN_RED_PACKET(
        28631,
        "当前用户为红包发起人，不可抢红包"
    ),
    USER_NOT_RED_PACKET_RECEIVER(
        28632,
        "当前用户非红包指定接收人群，不可抢红包"
    ),
    RED_PACKET_FORWARD(
        28633,
        "红包已转账"
    ),
    RED_PACKET_REFUND(
        28634,
        "红包已退款"
    ),
    RED_PACKET_RECEIVER_ALREADY_CLAIMED(
        28637,
        "专属红包目标用户已领取红包"
    ),
    USER_OUT_OF_TARGET_USER_RED_PACKET_COUNT(
        28638,
        "用户今日抢该用户红包数量已达到上限"
    ),
    USER_OUT_OF_RED_PACKET_COUNT(
        28639,
        "用户今日抢红包数量已达到上限"
    ),
    ALIPAY_BIND_OTHER(
        28640,
        "该支付宝账号已绑定其他Teams账号"
    ),

    DATA_OPERATION_EXCEPTION(
        28690,
        "数据操作异常，稍后重试"
    ),
    CURRENT_SESSION_NO_RED_PACKET_SUPPORT(
        28691,
        "当前会话暂不支持红包功能"
    ),
    RED_PACKET_FUNCTION_DISABLED(
        28692,
        "红包功能已禁用"
    ),
    PARAMETER_ERROR(
        28693,
        "参数错误"
    ),
    SYSTEM_EXCEPTION(
        28694,
        "系统异常，稍后重试"
    ),
    INSUFFICIENT_PERMISSION(
        28695,
        "权限不足"
    );

    companion object {
        /**
         * Scans entries in declaration order and returns the first constant whose code matches,
         * which is the only match since codes are unique. For example, fromCode(28618) gives
         * RED_PACKET_EXPIRED and fromCode(28626) gives null, so callers must handle null for
         * unknown codes.
         */
        fun fromCode(code: Int): PayErrorCode? {
            for (errorCode in entries) {
                if (errorCode.code == code) return errorCode
            }
            return null
        }
    }
}
