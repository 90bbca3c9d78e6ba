/*
 * Forwards a teams-config failure's error code unchanged to the callback's onFail.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import cn.rongcloud.common.net.client.ErrorCodeResult

internal fun teamsConfigFailed(callback: LoginViewModel.TeamsConfigCallback, error: ErrorCodeResult) {
    callback.onFail(error)
}
