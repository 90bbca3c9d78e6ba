/*
 * Handles the result of the search and contact permission config request. An unchanged result or a
 * failure finishes the permission flow through onFinish, guarded by a compare-and-set on an
 * AtomicBoolean that the caller supplies. A changed result is sent out as an
 * AppPermissionChangedEvent of type SearchAndContact on the default EventBus.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import android.util.Log

import cn.rongcloud.common.net.client.ErrorCodeResult

import com.brivario.teamslib.config.UniformAuth

import io.rong.imkit.model.RouterEvent
import io.rong.imkit.model.imenum.AppPermissionType
import io.rong.imkit.rcelib.config.model.SearchAndContactPermissionConfigInfo

import java.util.concurrent.atomic.AtomicBoolean

import org.greenrobot.eventbus.EventBus

/**
 * The permission callback is nullable. When it is null, the flag is still set to true, but nothing
 * is notified.
 */
internal class ContactConfigListener(
    private val viewModel: LoginViewModel,
    private val callbackFinished: AtomicBoolean,
    private val permissionCallback: LoginViewModel.PermissionCallback?
) : LoginViewModel.ContactConfigCallback {

    override fun onSuccess(
        contactPermissionConfigInfo: SearchAndContactPermissionConfigInfo,
        changeType: UniformAuth.ChangeType
    ) {
        Log.d(
            viewModel.TAG,
            "请求权限requestSearchAndContactPermissionConfig onSuccess  changeType: ${changeType.name}"
        )
        // changeType：当前服务权限配置是否发生过改变
        if (changeType == UniformAuth.ChangeType.CHANGE) {
            // 服务配置改变，不需要此处进行回调
            EventBus.getDefault().post(
                RouterEvent.AppPermissionChangedEvent(
                    AppPermissionType.SearchAndContact,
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
        Log.d(
            viewModel.TAG,
            "请求权限requestSearchAndContactPermissionConfig onFail: ${errorCodeResult.errorMsg}"
        )
        // The failure path sets the same flag as the unchanged path. Whichever of them runs first
        // for this flag calls onFinish, and every later one is ignored.
        if (callbackFinished.compareAndSet(false, true)) {
            permissionCallback?.onFinish()
        }
    }
}
