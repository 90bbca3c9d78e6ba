/*
 * Runs the supplied completion action from a suspending context.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

internal suspend fun invokeOnFinished(onFinished: () -> Unit) {
    onFinished()
}
