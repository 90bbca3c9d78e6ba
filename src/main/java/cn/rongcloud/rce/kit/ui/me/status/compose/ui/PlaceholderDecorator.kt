/*
 * Serves as a text field decorationBox that shows a hint while the auto-reply content is empty.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.AutoReplyUiState

// decorationBox: 占位符
@Composable
fun PlaceholderDecorator(
    context: Context,
    uiState: State<AutoReplyUiState>,
    innerTextField: @Composable () -> Unit
) {
    // 空文本的时候显示的默认备注文字
    if (uiState.value.content.isEmpty()) {
        // The hint is formatted with 100, the same length limit that saving and text changes
        // apply.
        val placeholderText = context.getString(
            R.string.qf_txt_auto_reply_edit_content_max_count,
            100
        )
        Text(text = placeholderText, color = Color.Gray)
    }
    // The real field is drawn whether or not the hint is shown, so the field remains present and
    // usable when the content is empty.
    innerTextField()
}
