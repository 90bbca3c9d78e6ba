package cn.rongcloud.rce.kit.ui.login.viewmodel

import cn.rongcloud.common.net.client.ErrorCodeResult
import kotlinx.coroutines.CoroutineScope

// Forwards the request error to the pay authority callback.
internal fun appPayAuthorityConfigFail4(
    callback: LoginViewModel.AppPayAuthorityCallback,
    errorCodeResult: ErrorCodeResult
): suspend CoroutineScope.() -> Unit = {
    callback.onFail(errorCodeResult)
}
