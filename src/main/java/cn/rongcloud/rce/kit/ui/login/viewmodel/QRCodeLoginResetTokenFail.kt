package cn.rongcloud.rce.kit.ui.login.viewmodel

import cn.rongcloud.common.net.client.BooleanResultCallback
import cn.rongcloud.common.net.client.ErrorCodeResult
import kotlinx.coroutines.CoroutineScope

// Forwards a failed QR code login token reset; yields null when there is no callback.
internal fun qrCodeLoginResetTokenFail(
    callback: BooleanResultCallback?,
    errorCodeResult: ErrorCodeResult
): suspend CoroutineScope.() -> Unit? = {
    callback?.onFail(errorCodeResult)
}
