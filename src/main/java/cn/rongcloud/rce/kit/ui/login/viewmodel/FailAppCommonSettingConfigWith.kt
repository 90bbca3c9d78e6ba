/*
 * Reports failure to the extend-data config callback, passing the caller's error through
 * unchanged.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import cn.rongcloud.common.net.client.ErrorCodeResult

internal suspend fun failAppCommonSettingConfigWith(
    callback: LoginViewModel.ExtendDatasConfigCallback,
    error: ErrorCodeResult
) {
    callback.onFail(error)
}
