/*
 * Wraps a back handler in a class implementing () -> Unit; invoking it just calls the handler.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

class BackCallback(private val onBack: () -> Unit) : () -> Unit {
    override fun invoke() {
        onBack()
    }
}
