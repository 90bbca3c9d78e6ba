/*
 * Checks the auto-reply content when save is clicked. It passes the text, the mentioned user ids
 * and the tip flag to onSave only if the content is between 1 and 100 characters.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import android.content.Context
import androidx.compose.runtime.State
import cn.rongcloud.common.util.ToastUtil
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.AutoReplyUiState

class SaveClickAction(
    private val context: Context,
    private val onSave: (String, List<String>, Boolean) -> Unit,
    private val uiState: State<AutoReplyUiState>
) : () -> Unit {
    override fun invoke() {
        val text = uiState.value.content
        // Empty content is ignored silently, with no toast and no save.
        if (text.isNotEmpty()) {
            // For 101 or more characters, a toast shows the limit and onSave is skipped.
            if (text.length > 100) {
                val warningMessage = context.getString(
                    R.string.qf_txt_auto_reply_edit_content_max_count_toast,
                    100
                )
                ToastUtil.showToast(warningMessage)
                return
            }
            onSave(text, uiState.value.mentionedUserIds, uiState.value.tipFlag)
        }
    }
}
