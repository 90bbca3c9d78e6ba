/*
 * Wraps the view model as a (Boolean) -> Unit callback that forwards each checked state to
 * toggleTipFlag.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.AutoReplyViewModel

internal class AutoReplyTipToggle(
    private val viewModel: AutoReplyViewModel,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        viewModel.toggleTipFlag(checked)
    }
}
