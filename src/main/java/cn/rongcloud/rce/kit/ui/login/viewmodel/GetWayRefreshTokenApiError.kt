/*
 * Turns a failed token-refresh response into an error for the callback's onError.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import cn.rongcloud.common.net.client.ResultCallBack
import cn.rongcloud.common.net.kotlin.bean.ApiFailedResponse
import cn.rongcloud.common.net.kotlin.bean.ApiResponse

import io.rong.imkit.model.GetWayLoginInfo

internal fun getWayRefreshTokenApiError(
    back: ResultCallBack<GetWayLoginInfo>,
    model: LoginViewModel,
    response: ApiResponse<GetWayLoginInfo>
) {
    // with(model) brings the view model's asError extension into scope, and the cast requires an
    // ApiFailedResponse; any other response throws ClassCastException.
    back.onError(with(model) { (response as ApiFailedResponse).asError() })
}
