/*
 * Stand-in for the app's backend (not served; it can't be had here): a refusal that the server answers with its
 * error code and message in the path's envelope.
 */
package standin.appserver;

final class ApiError extends RuntimeException {

    final int code;

    ApiError(int code, String message) {
        super(message);
        this.code = code;
    }

    // codes of io.rong.imkit.RceErrorCode / ErrorCodeResult, with the messages the app shows
    static ApiError noLogin() {
        return new ApiError(10108, "no login");
    }

    static ApiError gatewayNoLogin() {
        return new ApiError(10301, "登录超时，请重新登录");
    }

    static ApiError notPermitted() {
        return new ApiError(10001, "not permitted");
    }

    static ApiError invalidParameter() {
        return new ApiError(10006, "invalid parameter");
    }

    static ApiError staffNotFound() {
        return new ApiError(10500, "staff not found");
    }

    static ApiError groupNotFound() {
        return new ApiError(10600, "group not found");
    }
}
