/*
 * A shared () -> Unit that does nothing, for callbacks that need no action.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

object NoOpAction : () -> Unit {
    override fun invoke() {}
}
