/*
 * Wraps the flag and callback in a TeamsConfigListener and hands it to the view model's Teams
 * config request.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun requestTeamsConfigAction(
    viewModel: LoginViewModel,
    callbackFinished: AtomicBoolean,
    permissionCallback: LoginViewModel.PermissionCallback?
) {
    viewModel.requestTeamsConfig(
        TeamsConfigListener(
            viewModel,
            callbackFinished,
            permissionCallback
        )
    )
}
