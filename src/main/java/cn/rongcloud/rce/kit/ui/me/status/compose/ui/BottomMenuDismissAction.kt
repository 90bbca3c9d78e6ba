/*
 * Function object that forwards each invocation to the stored dismiss callback.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

private class BottomMenuDismissAction(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}
