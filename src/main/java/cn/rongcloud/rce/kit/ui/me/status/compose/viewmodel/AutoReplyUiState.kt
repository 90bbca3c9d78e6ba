/*
 * Immutable snapshot of one auto-reply being edited; tipFlag defaults to true.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel

data class AutoReplyUiState(
    val content: String = "",
    val mentionedUserIds: List<String> = emptyList(),
    val tipFlag: Boolean = true
)
