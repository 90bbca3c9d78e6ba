/*
 * Handles the result of the Teams config request. On an unchanged result or a failure, it calls
 * onFinish only if it is the first to swap the shared AtomicBoolean from false to true. On a
 * changed result, it posts an AppPermissionChangedEvent of type TeamsConfig with a fixed false
 * last argument and does not touch the flag. The received TeamsConfigInfo itself is not read here.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import android.util.Log

import cn.rongcloud.common.net.client.ErrorCodeResult

import com.brivario.teamslib.config.UniformAuth

import io.rong.imkit.model.RouterEvent
import io.rong.imkit.model.imenum.AppPermissionType
import io.rong.imkit.rcelib.config.TeamsConfigInfo

import java.util.concurrent.atomic.AtomicBoolean

import org.greenrobot.eventbus.EventBus

internal class TeamsConfigListener(
    private val viewModel: LoginViewModel,
    private val callbackFinished: AtomicBoolean,
    private val permissionCallback: LoginViewModel.PermissionCallback?
) : LoginViewModel.TeamsConfigCallback {

    override fun onSuccess(
        teamsConfigInfo: TeamsConfigInfo,
        changeType: UniformAuth.ChangeType
    ) {
        Log.d(viewModel.TAG, "请求权限requestTeamsConfig onSuccess  changeType: ${changeType.name}")
        // changeType：当前服务权限配置是否发生过改变
        if (changeType == UniformAuth.ChangeType.CHANGE) {
            // 服务配置改变，不需要此处进行回调
            EventBus.getDefault().post(
                RouterEvent.AppPermissionChangedEvent(
                    AppPermissionType.TeamsConfig,
                    UniformAuth.ChangeType.CHANGE.value, false
                )
            )
        } else {
            // unchanged: 服务权限没变化
            if (callbackFinished.compareAndSet(false, true)) {
                permissionCallback?.onFinish()
            }
        }
    }

    override fun onFail(errorCodeResult: ErrorCodeResult) {
        Log.d(viewModel.TAG, "请求权限requestTeamsConfig onFail: ${errorCodeResult.errorMsg}")
        // Failure is treated as completion, so the permission flow doesn't stall. If the flag is
        // already set, this does nothing.
        if (callbackFinished.compareAndSet(false, true)) {
            permissionCallback?.onFinish()
        }
    }
}
