/*
 * Calls closePage with the save-enabled flag captured at construction.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

internal class ClosePageAction(
    private val closePage: (updateAutoReply: Boolean) -> Unit,
    private val saveOperateEnable: Boolean,
) : Function0<Unit> {
        override fun invoke() {
            closePage(saveOperateEnable)
        }
    }
