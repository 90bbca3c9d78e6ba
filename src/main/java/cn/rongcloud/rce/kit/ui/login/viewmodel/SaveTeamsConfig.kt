/*
 * Saves the teams config through the UniformAuth singleton and passes the info and returned type
 * to an optional callback.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import com.brivario.teamslib.config.UniformAuth

import io.rong.imkit.rcelib.config.TeamsConfigInfo

internal fun saveTeamsConfig(info: TeamsConfigInfo, callback: LoginViewModel.TeamsConfigCallback?) {
    // The first callback argument is ignored; a null callback skips notification, and a null type
    // throws.
    UniformAuth.getInstance().saveTeamsConfig(info) { _, type ->
        callback?.onSuccess(info, type!!)
    }
}
