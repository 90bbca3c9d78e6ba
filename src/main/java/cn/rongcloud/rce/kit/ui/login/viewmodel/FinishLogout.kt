/*
 * Runs the supplied local logout completion step from a suspending call.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

internal suspend fun finishLogout(finishLocal: () -> Unit) {
    finishLocal()
}
