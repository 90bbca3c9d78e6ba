/*
 * Reports a token-refresh failure as GETWAY_SYSTEM_ERROR through the callback's onError, with no
 * other detail.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import cn.rongcloud.common.net.client.ErrorCodeResult
import cn.rongcloud.common.net.client.ResultCallBack

import io.rong.imkit.model.GetWayLoginInfo

internal fun getWayRefreshTokenSystemError(back: ResultCallBack<GetWayLoginInfo>) {
    back.onError(ErrorCodeResult.GETWAY_SYSTEM_ERROR)
}
