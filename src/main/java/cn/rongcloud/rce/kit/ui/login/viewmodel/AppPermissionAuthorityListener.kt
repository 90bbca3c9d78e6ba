/*
 * Handles the result of the menu authority request. Like the config listeners, it either posts an
 * AppPermissionChangedEvent when the authority list changed, or calls onFinish at most once
 * through the shared compare-and-set flag. It differs in the event's last argument, which depends
 * on whether the request came from app start.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import cn.rongcloud.common.net.client.ErrorCodeResult
import cn.rongcloud.common.util.log.SLog

import com.brivario.teamslib.config.UniformAuth

import io.rong.imkit.model.RouterEvent
import io.rong.imkit.model.imenum.AppPermissionType

import java.util.concurrent.atomic.AtomicBoolean

import org.greenrobot.eventbus.EventBus

internal class AppPermissionAuthorityListener(
    private val viewModel: LoginViewModel,
    private val appStart: Boolean,
    private val callbackFinished: AtomicBoolean,
    private val permissionCallback: LoginViewModel.PermissionCallback?
) : LoginViewModel.AppPermissionAuthorityCallback {

    override fun onSuccess(
        appPermissionAuthorityCodeList: List<String>,
        changeType: UniformAuth.ChangeType
    ) {
        SLog.d(
            "Teams-Log", viewModel.TAG, "请求权限菜单权限请求成功", true
        )
        if (changeType == UniformAuth.ChangeType.CHANGE) {
            SLog.d(
                "Teams-Log", viewModel.TAG, "请求权限菜单权限请求发生改变", true
            )
            // The last argument is !appStart rather than a fixed false. With appStart true the
            // event carries false, and with appStart false it carries true. The flag stays false
            // here, so onFinish is left to another listener.
            EventBus.getDefault().post(
                RouterEvent.AppPermissionChangedEvent(
                    AppPermissionType.AppAuthority,
                    UniformAuth.ChangeType.CHANGE.value, !appStart
                )
            )
        } else {
            // Only the first of all the callers sharing this AtomicBoolean wins the swap. A later
            // unchanged result or failure skips onFinish.
            if (callbackFinished.compareAndSet(false, true)) {
                permissionCallback?.onFinish()
            }
        }
    }

    override fun onFail(errorCodeResult: ErrorCodeResult) {
        SLog.d("Teams-Log", viewModel.TAG, "请求权限菜单权限请求失败", true)
        if (callbackFinished.compareAndSet(false, true)) {
            permissionCallback?.onFinish()
        }
    }

}
