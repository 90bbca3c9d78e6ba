/*
 * Wraps the flag and callback in an AppCommonSettingListener and hands it to the view model's
 * common setting config request.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun requestAppCommonSettingAction(
    viewModel: LoginViewModel,
    callbackFinished: AtomicBoolean,
    permissionCallback: LoginViewModel.PermissionCallback?
) {
    viewModel.requestAppCommonSettingConfig(
        AppCommonSettingListener(
            viewModel,
            callbackFinished,
            permissionCallback
        )
    )
}
