/*
 * Reports failure to the extend-data config callback, always with the gateway system error code.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import cn.rongcloud.common.net.client.ErrorCodeResult

internal suspend fun failAppCommonSettingConfig(callback: LoginViewModel.ExtendDatasConfigCallback) {
    callback.onFail(ErrorCodeResult.GETWAY_SYSTEM_ERROR)
}
