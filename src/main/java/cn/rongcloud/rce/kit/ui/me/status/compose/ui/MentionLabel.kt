/*
 * Shows the "@name" label for a chosen staff member and, the first time the label is composed for
 * an id, records where that mention sits in the edit text as a MentionBlock. The map is keyed by
 * user id and is shared with the text-change handling, which later shifts or removes these blocks.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp
import cn.rongcloud.rce.kit.R
import io.rong.imkit.feature.mention.MentionBlock
import io.rong.imkit.model.StaffInfo

// 单独的 MentionLabel 组件，显示 @ 目标并记录其 MentionBlock
@Composable
fun MentionLabel(
    staffInfo: StaffInfo,
    mentionBlocks: SnapshotStateMap<String, MentionBlock>,
    id: String,
    textFieldValue: MutableState<TextFieldValue>
) {
    val label = "@${staffInfo.name}"
    Text(
        text = label,
        color = colorResource(R.color.color_424242),
        fontSize = 14.sp,
    )
    // 选择的 @ 目标保存到 mentionBlocks 中
    if (mentionBlocks[id] == null) {
        val target = "$label "
        val oldText = textFieldValue.value.text
        val newText = oldText
        // indexOf finds the first match, so the block points at the earliest "@name" in the text.
        val mentionStart = newText.indexOf(label)
        if (mentionStart >= 0) {
            val lastAppendText = when {
                // For the text "hi @Tom ok", the label "@Tom" starts at 3 and is followed by a
                // space, so the block spans 3 until 3 + 5 = 8; without the space it would end at
                // 7.
                newText.startsWith(target, mentionStart) -> target
                else -> label
            }
            mentionBlocks[id] = MentionBlock().apply {
                this.start = mentionStart
                this.end = mentionStart + lastAppendText.length
                this.name = staffInfo.name
                this.userId = id
                this.offset = false
            }
        }
    }
}
