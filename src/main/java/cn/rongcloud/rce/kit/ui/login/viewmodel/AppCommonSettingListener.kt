/*
 * Handles the result of the app common setting config request that the view model sends. An
 * unchanged result or a failure calls the permission callback's onFinish, but only for whichever
 * caller first flips the shared AtomicBoolean from false to true. A changed result posts an
 * AppPermissionChangedEvent on the default EventBus instead, and leaves the flag untouched.
 * Because the flag is passed in, every listener built with the same AtomicBoolean reports
 * completion at most once in total.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import android.util.Log

import cn.rongcloud.common.net.client.ErrorCodeResult

import com.brivario.teamslib.config.UniformAuth

import io.rong.imkit.model.RouterEvent
import io.rong.imkit.model.imenum.AppPermissionType
import io.rong.imkit.rcelib.config.model.AppCommonExtendDataInfo

import java.util.concurrent.atomic.AtomicBoolean

import org.greenrobot.eventbus.EventBus

internal class AppCommonSettingListener(
    private val viewModel: LoginViewModel,
    private val callbackFinished: AtomicBoolean,
    private val permissionCallback: LoginViewModel.PermissionCallback?
) : LoginViewModel.ExtendDatasConfigCallback {

    override fun onSuccess(
        appCommonExtendDataInfo: AppCommonExtendDataInfo,
        changeType: UniformAuth.ChangeType
    ) {
        Log.d(viewModel.TAG, "请求权限requestAppCommonSettingConfig onSuccess: ${changeType.name}")
        // changeType：当前服务权限配置是否发生过改变
        if (changeType == UniformAuth.ChangeType.CHANGE) {
            // 服务配置改变，不需要此处进行回调
            EventBus.getDefault().post(
                RouterEvent.AppPermissionChangedEvent(
                    AppPermissionType.AppCommonSetting,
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
        Log.d(viewModel.TAG, "请求权限requestAppCommonSettingConfig onFail: ${errorCodeResult.errorMsg}")
        // A failed request still ends the wait. If another listener already set the flag, this
        // call does nothing.
        if (callbackFinished.compareAndSet(false, true)) {
            permissionCallback?.onFinish()
        }
    }
}
