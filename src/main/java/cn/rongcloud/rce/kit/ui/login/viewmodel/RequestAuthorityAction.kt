/*
 * Builds an AppPermissionAuthorityListener, which uses appStart to choose the changed event's last
 * argument, and passes it to requestAuthority.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun requestAuthorityAction(
    viewModel: LoginViewModel,
    appStart: Boolean,
    callbackFinished: AtomicBoolean,
    permissionCallback: LoginViewModel.PermissionCallback?
) {
    viewModel.requestAuthority(
        AppPermissionAuthorityListener(
            viewModel, appStart, callbackFinished, permissionCallback
        )
    )
}
