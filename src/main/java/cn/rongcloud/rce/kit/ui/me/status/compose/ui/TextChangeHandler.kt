/*
 * Handles each edit of the auto-reply field. It rejects text over 100 characters, then works out
 * where the edit happened and how much the length changed, and uses those two numbers to drop any
 * mention that was broken and shift the remaining mention blocks. Only after that does it store
 * the new field value and push changed text to the view model.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue
import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.AutoReplyUiState
import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.AutoReplyViewModel
import io.rong.imkit.feature.mention.MentionBlock

class TextChangeHandler(
    private val mentionBlocks: SnapshotStateMap<String, MentionBlock>,
    private val viewModel: AutoReplyViewModel,
    private val textFieldValue: MutableState<TextFieldValue>,
    private val uiState: State<AutoReplyUiState>
) : (TextFieldValue) -> Unit {

    override fun invoke(newVal: TextFieldValue) {
        // Returning here leaves textFieldValue unchanged, so input that would exceed 100
        // characters is simply not accepted.
        if (newVal.text.length > 100) return

        val oldText = textFieldValue.value.text
        val newText = newVal.text
        val newSelection = newVal.selection

        // 计算偏移量和位置
        val (offset, position) = when {
            // In the insert case, the position is where the inserted text began: old "ab", new
            // "abXY" with the caret at 4 gives offset 2 and position 4 - 2 = 2.
            newText.length - oldText.length > 0 -> {
                // 插入文本
                val insertedLength = newText.length - oldText.length
                val pos = newSelection.start - insertedLength
                insertedLength to pos.coerceAtLeast(0)
            }
            // In the delete case, for old "abcd" and new "ab" with the caret at 2, the result is
            // offset -2 and position 2 + 2 = 4. When the length is unchanged, the offset is 0 and
            // the position is the caret.
            newText.length - oldText.length < 0 -> {
                // 删除文本
                val deletedLength = oldText.length - newText.length
                -deletedLength to newSelection.start + deletedLength
            }
            else -> {
                // 替换文本，偏移量为0
                0 to newSelection.start
            }
        }

        // 检查是否破坏了 MentionBlock
        val brokenBlock = getBrokenMentionBlock(position, mentionBlocks)
        // The broken block is removed both from the local map and from the view model's mentioned
        // users, so the list that gets saved no longer includes that user.
        if (brokenBlock != null) {
            mentionBlocks.remove(brokenBlock.userId)
            viewModel.removeMentionedUser(brokenBlock.userId)
        }

        // 调整 MentionBlock 的偏移量
        offsetMentionBlocks(position, offset, mentionBlocks)

        // The field is updated after the blocks are adjusted, so block positions already match the
        // new text when it is shown.
        textFieldValue.value = newVal.copy(text = newText, selection = newSelection)
        
        // Changes to the selection alone leave the text equal to the stored content, which avoids
        // a needless update to the view model.
        if (newText != uiState.value.content) {
            viewModel.updateContent(newText)
        }
    }
}
