package cn.rongcloud.rce.kit.ui.login.viewmodel

import cn.rongcloud.common.net.client.ErrorCodeResult
import kotlinx.coroutines.CoroutineScope

// Forwards the request error to the permission authority callback.
internal fun authorityFail4(
    callback: LoginViewModel.AppPermissionAuthorityCallback,
    errorCodeResult: ErrorCodeResult
): suspend CoroutineScope.() -> Unit = {
    callback.onFail(errorCodeResult)
}
