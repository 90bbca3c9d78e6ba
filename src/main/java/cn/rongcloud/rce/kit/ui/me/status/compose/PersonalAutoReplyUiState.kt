/*
 * Immutable auto-reply screen state: loaded replies, the chosen reply and its position, plus
 * loading and error flags.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose

import io.rong.imkit.model.AutoReplyModel

data class PersonalAutoReplyUiState(
    val autoReplyModelList: List<AutoReplyModel> = emptyList(),
    val selectedAutoReplyModel: AutoReplyModel? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val selectedAutoReplyPosition: Int = 0  // 自动回复位置
)
