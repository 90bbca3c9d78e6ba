package cn.rongcloud.rce.kit.ui.login.viewmodel

import cn.rongcloud.common.net.client.ErrorCodeResult
import kotlinx.coroutines.CoroutineScope

// Reports a gateway system error to the permission authority callback.
internal fun authoritySystemError3(
    callback: LoginViewModel.AppPermissionAuthorityCallback
): suspend CoroutineScope.() -> Unit = {
    callback.onFail(ErrorCodeResult.GETWAY_SYSTEM_ERROR)
}
