package cn.rongcloud.rce.kit.ui.login.viewmodel

import com.brivario.teamslib.config.UniformAuth
import kotlinx.coroutines.CoroutineScope

// Saves the authority codes and hands the saved result to the callback.
internal fun authorityPermissionsSave(
    authorityCodeList: List<String>,
    callback: LoginViewModel.AppPermissionAuthorityCallback?
): suspend CoroutineScope.() -> Unit = {
    UniformAuth.getInstance()
        .saveUniformPermissions(authorityCodeList) { _, uniformPermissionsResult ->
            callback?.onSuccess(authorityCodeList, uniformPermissionsResult!!)
        }
}
