package cn.rongcloud.rce.kit.ui.login.viewmodel

import cn.rongcloud.common.net.client.BooleanResultCallback
import kotlinx.coroutines.CoroutineScope

// Reports a confirmed QR code login; yields null when there is no callback.
internal fun qrCodeLoginConfirmSuccess(
    callback: BooleanResultCallback?
): suspend CoroutineScope.() -> Unit? = {
    callback?.onSuccess(true)
}
