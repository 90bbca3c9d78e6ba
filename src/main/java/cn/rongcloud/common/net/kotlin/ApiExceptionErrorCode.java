/*
 * Numeric error codes kept as interface fields, which are implicitly public static final, so
 * callers can read them as compile-time int constants.
 */
package cn.rongcloud.common.net.kotlin;

public interface ApiExceptionErrorCode {

    /**
     * The 1000xx codes cover general request failures: bad parameters, a failed action and empty
     * data.
     */
    int HTTP_SERVICE_ERROR_PARAMS = 100001;// 参数错误

    int HTTP_SERVICE_ERROR_ACTION = 100002;// 操作错误

    int HTTP_SERVICE_ERROR_DATA_NULL = 100003;//数据空

    int HTTP_SERVICE_ERROR_LOGIN_TOKEN = 100101;//不合法token

    int HTTP_SERVICE_ERROR_LOGIN_UDC = 100102;//UDC错误

    int HTTP_SERVICE_ERROR_LOGIN_INFO = 100103;//获取用户信息错误


    /**
     * The 1002xx codes cover activation codes and the video and QR-code resources and permissions.
     */
    int HTTP_SERVICE_ERROR_ACTIVATION_INVALID = 100201;//激活码错误

    int HTTP_SERVICE_ERROR_ACTIVATION_OVERDUE = 100202;//激活码过期

    int HTTP_SERVICE_ERROR_ACTIVATION_USED = 100203;//激活码已使用

    int HTTP_SERVICE_ERROR_ACTIVATION_OUT = 100204;//激活码超出可绑定帐号

    int HTTP_SERVICE_ERROR_ACTIVATION_VOID = 100205;//激活码无效

    int HTTP_SERVICE_ERROR_ACTIVATION_PASSWORD = 100206;//激活码错误或已过期

    int HTTP_SERVICE_ERROR_ACTIVATION_HAVE = 100207;//账号有激活码

    int HTTP_SERVICE_ERROR_VIDEO_RESOURCE = 100208;//视频资源不足

    int HTTP_SERVICE_ERROR_QR_CODE_RESOURCE = 100209;//二维码资源不足

    int HTTP_SERVICE_ERROR_VIDEO_PERMISSION = 100210;//视频权限不足

    int HTTP_SERVICE_ERROR_QR_CODE_CONFIG = 100211;//二维码权限不足


    /**
     * The 1100xx codes cover response-level failures such as timeouts, server errors and invalid
     * responses.
     */
    int HTTP_SERVICE_ERROR_HEADER_CODE_EMPTY = 110001;//登陆未知错误

    int HTTP_SERVICE_ERROR_HEADER_CODE_TIMEOUT = 110002;//请求超时

    int HTTP_SERVICE_ERROR_HEADER_CODE_SERVER = 110003;//服务器错误

    int HTTP_SERVICE_ERROR_HEADER_CODE_INVALID = 110004;//无效响应错误代码


    /**
     * The 1200xx range holds access limits for tourist accounts.
     */
    int HTTP_SERVICE_ERROR_LOGIN_TOURIST_FORBID = 120001;//禁止游客访问

}
