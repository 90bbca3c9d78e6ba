/*
 * Sends the RCE and gateway logout requests concurrently and logs each failure. It returns only
 * after both finish, because supervisorScope waits for its children.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import cn.rongcloud.common.util.log.SLog
import cn.rongcloud.rce.kit.ui.login.repository.LoginRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

// Both logout calls run independently; a failure in one does not cancel the other.
internal suspend fun logoutRequests(repository: LoginRepository, model: LoginViewModel) {
    supervisorScope {
        launch {
            // runCatching stops the exception from propagating, and its message is logged under
            // the model's TAG.
            runCatching { repository.requestUserLogout() }
                .onFailure { SLog.e("Teams-Log", model.TAG, "logout rce api error: ${it.message}") }
        }
        launch {
            runCatching { repository.requestUserLogoutGetWay() }
                .onFailure { SLog.e("Teams-Log", model.TAG, "logout gateway api error: ${it.message}") }
        }
    }
}
