/*
 * Renders the auto-reply editor: a free-text field above a row with a chip for each mentioned user
 * and a chip that opens a staff picker. The caller owns all state and passes it in. The text value
 * and mention blocks are mutable Compose state shared with the text-change handler and the mention
 * labels. The mentioned ids come from the view model's UI state. Staff picking goes out through
 * selectLauncher, so picker results are handled wherever that launcher was registered.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import cn.rongcloud.common.CommonConstant
import cn.rongcloud.common.util.ToastUtil
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.AutoReplyUiState
import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.AutoReplyViewModel
import cn.rongcloud.select.SelectStaffActivity

import io.rong.imkit.feature.mention.MentionBlock
import io.rong.imkit.model.StaffInfo
import io.rong.imkit.rcelib.FeatureConfigManager
import io.rong.imkit.userinfo.cache.UserDataCacheManager

/**
 * Calling an instance emits the UI, so it must be invoked from a composable context. The context
 * must be an Activity because the add-mention click casts it to apply a transition.
 */
internal class AutoReplyEditorContent(
    private val focusRequester: FocusRequester,
    private val textFieldValue: MutableState<TextFieldValue>,
    private val mentionBlocks: SnapshotStateMap<String, MentionBlock>,
    private val viewModel: AutoReplyViewModel,
    private val uiState: State<AutoReplyUiState>,
    private val context: Context,
    private val selectLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {

    /**
     * Reads uiState.value during composition, so a change to the mentioned ids recomposes the chip
     * row.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Every edit goes to a TextChangeHandler built from the same mention map, view model,
            // text state and UI state. The field does not write the new value itself.
            BasicTextField(
                value = textFieldValue.value,
                onValueChange = TextChangeHandler(mentionBlocks, viewModel, textFieldValue, uiState),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 156.dp)
                    .focusRequester(focusRequester),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done
                ),
                decorationBox = { innerTextField -> PlaceholderDecorator(context, uiState, innerTextField) }
            )

            // The 8dp spacer plus the row's 10dp top padding put 18dp between the text field and
            // the chips.
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With more than two mentioned ids, the whole row is left empty, including the add
                // chip. Three ids therefore show nothing.
                if (uiState.value.mentionedUserIds.size > 2) {
                    return@Row
                }
                // Chips follow the order of mentionedUserIds in the UI state.
                if (uiState.value.mentionedUserIds.isNotEmpty()) {
                    uiState.value.mentionedUserIds.forEach {
                        // The lookup reads only the cache. An id with no cached staff info gets no
                        // chip, though it stays in the mentioned list.
                        val staffInfo: StaffInfo? = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(it, false)
                        if (staffInfo != null) {
                            // The chip's own click does nothing. Its content is a MentionLabel
                            // that receives this id, the shared mention blocks and the text state.
                            Chip(
                                onClick = { /* do nothing */ },
                                modifier = Modifier
                                    .wrapContentSize()
                                    .padding(end = 8.dp)
                                    .clip(shape = RoundedCornerShape(112.dp))
                                    .background(colorResource(id = R.color.qf_color_F5F5F5)),
                                content = { MentionLabel(staffInfo, mentionBlocks, it, textFieldValue) },
                            )
                        }
                    }
                }
                // This chip only opens the picker, and only while fewer than two users are
                // mentioned.
                Chip(
                    onClick = {
                        if (uiState.value.mentionedUserIds.size == 2) {
                            // At exactly two mentions, a toast shows the limit of 2 and the picker
                            // is not launched. One mention still allows opening it.
                            ToastUtil.showToast(context.getString(R.string.qf_txt_auto_reply_at_max_members_count, 2))
                            return@Chip
                        }
                        val unSelectedContactIds = arrayListOf<String>().apply {
                            // The exclusion list holds the file-transfer robot id and every
                            // already-mentioned id, so two mentions give three entries.
                            this.add(FeatureConfigManager.getInstance().fileTransferRobotId)
                            this.addAll(uiState.value.mentionedUserIds)
                        }
                        val intent = Intent(context, SelectStaffActivity::class.java)
                        intent.putExtra("selectedContactIds", ArrayList(uiState.value.mentionedUserIds))
                        intent.putExtra("unSelectedContactIds", unSelectedContactIds)
                        intent.putExtra("selectedContactContainsMe", false)
                        intent.putExtra(CommonConstant.PickConst.SELECT_MODE, CommonConstant.PickConst.SelectMode.MULTI.value)
                        intent.putExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, false)
                        intent.putExtra(CommonConstant.PickConst.SELECT_BACK_MODE, CommonConstant.PickConst.SelectBackMode.STAFF.value)
                        selectLauncher.launch(intent)
                        (context as Activity).overridePendingTransition(
                            R.anim.dialog_right_in,
                            R.anim.dialog_right_out
                        )
                    },
                    modifier = Modifier
                        .wrapContentSize()
                        .clip(shape = RoundedCornerShape(112.dp))
                        .background(
                            colorResource(id = R.color.color_F0F4F7)
                        ),
                    content = { Icon(
                        modifier = Modifier.wrapContentSize(),
                        painter = painterResource(id = R.drawable.qf_svg_mention_member),
                        contentDescription = null,
                        tint = Color.Unspecified
                    ) },
                )
            }
        }
    }
}
