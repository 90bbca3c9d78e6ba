/*
 * Builds the screen for writing one auto-reply message: a text editor that can insert @mentions, a
 * save action and a notice switch. The view model keeps the content, the mentioned user ids and
 * the tip flag, and the screen mirrors the content into a local TextFieldValue. Mention ranges are
 * kept in a map of MentionBlock keyed by user id. Picking contacts in a launched activity inserts
 * "@name " at the cursor and records its range. Saving turns each "@name" into a "[@userId]" token
 * before passing content, ids and flag to onSave.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.rongcloud.common.util.ToastUtil
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.common.CommonTopAppBar
import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.AutoReplyViewModel
import io.rong.imkit.feature.mention.MentionBlock
import io.rong.imkit.model.AutoReplyModel
import io.rong.imkit.userinfo.cache.UserDataCacheManager
import kotlinx.coroutines.delay

/**
 * Upper limit on contacts per pick; a larger selection is rejected whole with a toast, and nothing
 * is inserted.
 */
const val MAX_AT_MEMBERS_COUNT = 2
/**
 * Upper limit on content length, checked only when saving; for example, 101 characters blocks the
 * save, while 100 passes.
 */
const val MAX_EDIT_COUNT = 100
/**
 * Compose implementation of the auto-reply create screen.
 */
@Composable
fun AutoReplyCreateScreen(
    viewModel: AutoReplyViewModel,
    autoReplyList: MutableList<AutoReplyModel>,
    editPosition: Int,
    onBack: () -> Unit,
    onSave: (String, List<String>, Boolean) -> Unit
) {
    val context = LocalContext.current
    // Mention ranges keyed by user id, so picking the same user again overwrites that user's entry
    // rather than adding a second one.
    val mentionBlocks = remember { mutableStateMapOf<String, MentionBlock>() }

    // The State object itself is handed to the editor below, so the editor reads the current value
    // rather than a snapshot taken here.
    val uiStateState = viewModel.uiState.collectAsState()
    val uiState by uiStateState
    val focusRequester = remember { FocusRequester() }

    // Local editor text and selection; the holder is shared with the editor so both read and write
    // the same value.
    val textFieldState = remember {
        mutableStateOf(TextFieldValue("", TextRange(0)))
    }
    var textFieldValue by textFieldState

    // Runs again only when editPosition changes; it loads the entry, then seeds the field with the
    // cursor at the end.
    LaunchedEffect(editPosition) {
        viewModel.initData(editPosition, autoReplyList)
        if (uiState.content.isNotEmpty()) {
            val text = uiState.content
            textFieldValue = TextFieldValue(text, TextRange(text.length))
            
            // FocusRequester.requestFocus throws if no focusable is attached to it yet, so the
            // request waits 100 ms.
            delay(100)
            focusRequester.requestFocus()
        } else {
            textFieldValue = TextFieldValue()
        }
    }

    // Covers content that reaches uiState after the first effect has read it; the empty-field
    // check keeps it from overwriting text already in the editor.
    LaunchedEffect(uiState.content) {
        if (uiState.content.isNotEmpty() && textFieldValue.text.isEmpty()) {
             textFieldValue = TextFieldValue(uiState.content, TextRange(uiState.content.length))

             delay(100)
             focusRequester.requestFocus()
        }
    }

    val selectLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // The picker returns ids under "selectedContactIds"; a missing extra or a non-OK
            // result changes nothing.
            result.data?.let { data ->
                val selectedContactIds = data.getStringArrayListExtra("selectedContactIds")
                if (selectedContactIds != null) {
                    if (selectedContactIds.size > MAX_AT_MEMBERS_COUNT) {
                        ToastUtil.showToast(context.getString(R.string.qf_txt_auto_reply_at_max_members_count,MAX_AT_MEMBERS_COUNT))
                        return@let
                    }
                    // Insertions start at the selection start and move forward, so several picks
                    // land in order at the cursor.
                    var newText = textFieldValue.text
                    var currentCursor = textFieldValue.selection.start

                    // Ids with no cached staff info are skipped, as is any name whose "@name "
                    // already appears anywhere in the text.
                    selectedContactIds.forEach { userId ->
                        val staffInfo = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(userId, false)
                        if (staffInfo != null) {
                            val insertion = "@${staffInfo.name} "
                            if (!newText.contains(insertion)) {
                                // Example: text "hi" with the cursor at 2 and the name "Ann" gives
                                // insertion "@Ann " (5 chars), new text "hi@Ann ", a block from 2
                                // to 7 and a cursor of 7.
                                val before = newText.substring(0, currentCursor)
                                val after = newText.substring(currentCursor)
                                val inserted = insertion
                                newText = before + inserted + after

                                val start = currentCursor
                                val end = currentCursor + inserted.length

                                // The end is exclusive and includes the trailing space; offset
                                // starts false and is set to true by offsetMentionBlocks.
                                mentionBlocks[userId] = MentionBlock().apply {
                                    this.start = start
                                    this.end = end
                                    this.name = staffInfo.name
                                    this.userId = userId
                                    this.offset = false
                                }
                                currentCursor = end
                            }
                        }
                    }

                    // Moves the cursor to just after the last insertion, so typing continues after
                    // the mentions.
                    textFieldValue = textFieldValue.copy(
                        text = newText,
                        selection = TextRange(currentCursor)
                    )

                    // Passes every picked id, including those skipped above for missing info or an
                    // existing mention.
                    viewModel.updateMentionedUsersAndContent(selectedContactIds, newText)
                }
            }
        }
    }

    Scaffold(
        topBar = {
            CommonTopAppBar(
                title = stringResource(id = R.string.qf_txt_auto_reply_create_title),
                modifier = Modifier.fillMaxWidth(),
                titleStyle = TextStyle(
                    color = colorResource(id = R.color.qf_color_2c2c2e),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                ),
                backgroundColor = colorResource(id = R.color.rce_qr_color_f2f2f7),
                horizontalPadding = 10.dp,
                navigationIcon = {
                    IconButton(
                        onClick = onBack
                    ) {
                        Icon(
                            painter = painterResource(id = R.drawable.qf_vector_back_arrow),
                            contentDescription = "是否保持消息提醒",
                            tint = Color.Unspecified
                        )
                    }
                },
                actionContent = {
                    TextButtonBase(
                        text = stringResource(id = R.string.qf_txt_auto_reply_create_save),
                        onClick = {
                            // 保存按钮点击逻辑
                            if (uiState.content.length > MAX_EDIT_COUNT) {
                                ToastUtil.showToast(context.getString(R.string.qf_txt_auto_reply_list_max_count, MAX_EDIT_COUNT))
                                return@TextButtonBase
                            }
                            var realContent = uiState.content
                            uiState.mentionedUserIds.sortedByDescending { id ->
                                UserDataCacheManager.getInstance().getStaffInfoOnlyCache(id, false)?.name?.length ?: 0
                            }.forEach { userId ->
                                val staffInfo = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(userId, false)
                                // Ids are visited longest name first, so with names "Li" and
                                // "Lisa", "@Lisa" is replaced before "@Li" could turn it into
                                // "[@id]sa". Every occurrence of a matching "@name" is replaced,
                                // including plain text that was typed by hand.
                                if(staffInfo != null && realContent.contains("@"+staffInfo.name)) {
                                    realContent = realContent.replace("@"+staffInfo.name, "[@$userId]")
                                }
                            }
                            onSave(realContent, uiState.mentionedUserIds, uiState.tipFlag)
                        },
                        textColor = colorResource(id = R.color.qf_color_2c2c2e),
                        backgroundColor = Color.Unspecified,
                        fontSize = 14.sp
                    )
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .background(colorResource(id = R.color.rce_qr_color_f2f2f7))
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 12.dp)
        ) {
            // 编辑区域
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
            ) {
                // The editor factory gets the shared text state, the mention map, the live ui
                // state and the contact launcher; its result is invoked at once to draw the
                // content.
                AutoReplyEditorContent(
                    focusRequester = focusRequester,
                    textFieldValue = textFieldState,
                    mentionBlocks = mentionBlocks,
                    viewModel = viewModel,
                    uiState = uiStateState,
                    context = context,
                    selectLauncher = selectLauncher
                )()
            }
            
            Spacer(modifier = Modifier.height(20.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            )  {
                Text(
                    text = stringResource(id = R.string.qf_txt_auto_reply_create_open_notice),
                    color = colorResource(id = R.color.qf_color_8E8E93),
                    fontSize = 14.sp
                )
                // A weighted spacer takes the leftover width, pushing the switch to the row's end.
                Spacer(modifier = Modifier.weight(1f))
                // The switch shows uiState.tipFlag; changes go through the handler built from the
                // view model, not through local state.
                CustomSwitch(
                    checked = uiState.tipFlag,
                    onCheckedChange = AutoReplyTipToggle(viewModel)
                )
            }
        }
    }

}


@Composable
fun Chip(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // clickable comes before padding, so the padded area is also part of the tap target.
    Box(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}



/**
 * Returns a block whose interior strictly contains changeStart. For a block from 2 to 7, a
 * changeStart of 5 matches, while 2 or 7 do not, because an edit at either edge leaves the mention
 * whole. If several blocks match, the first in map iteration order is returned.
 */
internal fun getBrokenMentionBlock(changeStart: Int, mentionBlocks: Map<String, MentionBlock>): MentionBlock? {
    return mentionBlocks.values.firstOrNull { block ->
        changeStart > block.start && changeStart < block.end
    }
}

/**
 * Mutates the blocks in place; the map's keys and entries stay the same.
 */
internal fun offsetMentionBlocks(changeStart: Int, offset: Int, mentionBlocks: Map<String, MentionBlock>) {
    mentionBlocks.values.forEach { block ->
        if (changeStart <= block.start) {
            // Only blocks starting at or after the change shift. Example: with changeStart 3 and
            // offset 2, a block from 5 to 9 becomes 7 to 11, and a block from 0 to 3 stays as it
            // is. An edit at exactly block.start pushes the whole block.
            block.start += offset
            block.end += offset
        }
        // Every block gets the flag, whether it shifted or not.
        block.offset = true
    }
}

/**
 * A text button drawn as plain text on the given background; the whole text is the tap area.
 */
@Composable
fun TextButtonBase(
    text: String,
    onClick: () -> Unit,
    textColor: Color,
    backgroundColor: Color,
    fontSize: TextUnit
) {
    // The background is drawn before the click area and padding, so the padding is both coloured
    // and tappable.
    Text(
        text = text,
        color = textColor,
        fontSize = fontSize,
        modifier = Modifier
            .background(backgroundColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp)
    )
}

/**
 * An on/off switch in the app's blue.
 */
@Composable
fun CustomSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // The thumb is white in both states; only the track colour shows whether the switch is on.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = colorResource(id = R.color.qf_color_0088ff),
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = colorResource(id = R.color.color_F0F4F7)
        )
    )
}
