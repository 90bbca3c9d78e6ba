/*
 * Hands the payload of a successful token-refresh response to the callback's onResponse.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import cn.rongcloud.common.net.client.ResultCallBack
import cn.rongcloud.common.net.kotlin.bean.ApiResponse

import io.rong.imkit.model.GetWayLoginInfo

internal fun getWayRefreshTokenSuccess(
    back: ResultCallBack<GetWayLoginInfo>,
    response: ApiResponse<GetWayLoginInfo>
) {
    // A null payload throws here before onResponse runs, so the response must carry data.
    back.onResponse(response.payload!!);
}
