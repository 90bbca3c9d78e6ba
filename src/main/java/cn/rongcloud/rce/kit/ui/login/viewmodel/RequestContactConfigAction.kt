/*
 * Unlike the sibling actions, this is not a suspend function. It passes a ContactConfigListener to
 * the search and contact request.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import java.util.concurrent.atomic.AtomicBoolean

internal fun requestContactConfigAction(
    viewModel: LoginViewModel,
    callbackFinished: AtomicBoolean,
    permissionCallback: LoginViewModel.PermissionCallback?
) {
    viewModel.requestSearchAndContactPermissionConfig(
        ContactConfigListener(
            viewModel,
            callbackFinished,
            permissionCallback
        )
    )
}
