package cn.rongcloud.rce.kit.ui.login.viewmodel

import cn.rongcloud.common.net.client.ErrorCodeResult
import kotlinx.coroutines.CoroutineScope

// Reports a gateway system error to the pay authority callback.
internal fun appPayAuthorityConfigSystemError2(
    callback: LoginViewModel.AppPayAuthorityCallback
): suspend CoroutineScope.() -> Unit = {
    callback.onFail(ErrorCodeResult.GETWAY_SYSTEM_ERROR)
}
