/*
 * Binds one menu button and its index to a click callback, producing a no-argument function.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import cn.rongcloud.widget.dialog.BottomMenuDialogNew

private class BottomMenuItemClick(
    private val onItemClick: (BottomMenuDialogNew.ButtonInfo, Int) -> Unit,
    private val item: BottomMenuDialogNew.ButtonInfo,
    private val index: Int,
) : () -> Unit {
    /**
     * Each call passes the same captured item and index.
     */
    override fun invoke() {
        onItemClick(item, index)
    }
}
