package cn.rongcloud.rce.kit.ui.login.viewmodel

import cn.rongcloud.common.net.client.BooleanResultCallback
import kotlinx.coroutines.CoroutineScope

// Reports a reset QR code login token; yields null when there is no callback.
internal fun qrCodeLoginResetTokenSuccess(
    callback: BooleanResultCallback?
): suspend CoroutineScope.() -> Unit? = {
    callback?.onSuccess(true)
}
