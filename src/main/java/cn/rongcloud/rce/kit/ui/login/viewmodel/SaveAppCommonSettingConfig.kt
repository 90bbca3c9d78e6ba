/*
 * Saves the extend-data info through UniformAuth, then reports success with the same info and the
 * save result.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import com.brivario.teamslib.config.UniformAuth

import io.rong.imkit.rcelib.config.model.AppCommonExtendDataInfo

internal suspend fun saveAppCommonSettingConfig(
    info: AppCommonExtendDataInfo,
    callback: LoginViewModel.ExtendDatasConfigCallback?
) {
    // The callback is optional. When it is null, the save still runs but nothing is notified.
    UniformAuth.getInstance().saveCommonAppExtendData(info) { _, result ->
        callback?.onSuccess(info, result!!)
    }
}
