/*
 * Reports any teams-config failure as GETWAY_SYSTEM_ERROR through the callback's onFail, carrying
 * no other cause.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import cn.rongcloud.common.net.client.ErrorCodeResult

internal fun teamsConfigSystemError(callback: LoginViewModel.TeamsConfigCallback) {
    callback.onFail(ErrorCodeResult.GETWAY_SYSTEM_ERROR)
}
