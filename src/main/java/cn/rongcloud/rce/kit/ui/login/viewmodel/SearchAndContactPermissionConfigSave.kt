package cn.rongcloud.rce.kit.ui.login.viewmodel

import com.brivario.teamslib.config.UniformAuth

import io.rong.imkit.rcelib.config.model.SearchAndContactPermissionConfigInfo
import kotlinx.coroutines.CoroutineScope

// Saves the search and contact permission config and hands the saved result to the callback.
internal fun searchAndContactPermissionConfigSave(
    info: SearchAndContactPermissionConfigInfo,
    callback: LoginViewModel.ContactConfigCallback?
): suspend CoroutineScope.() -> Unit = {
    UniformAuth.getInstance().saveSearchAndContactPermissions(info) { _, result ->
        callback?.onSuccess(info, result!!)
    }
}
