/*
 * Requests the pay authority config with a null callback, so results go unhandled.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

internal suspend fun requestAppPayAuthorityAction(viewModel: LoginViewModel) {
    viewModel.requestAppPayAuthorityConfig(null)
}
