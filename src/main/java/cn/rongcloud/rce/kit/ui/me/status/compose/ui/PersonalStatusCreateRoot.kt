/*
 * Builds the Compose screen for adding or changing a personal status: an emoji icon, a title of up
 * to 20 characters, a row of duration chips and a list of auto-replies. personalStatusCreateRoot
 * owns the title state and passes it down to PersonalStatusCreateScreen and Content. Content keeps
 * every dialog and menu flag in remembered local state and writes the user's choices straight into
 * viewModel.statusModel (iconText, timeType, overDuration). The auto-reply list, the selected row,
 * errors and the loading flag are all read from viewModel.autoReplyUiState. calculateEndTimeMillis
 * turns a duration code into an end timestamp by matching its position in the duration list.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import android.text.TextUtils
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.rongcloud.common.util.ToastUtil
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.common.CommonImage
import cn.rongcloud.rce.kit.ui.common.CommonTopAppBar
import cn.rongcloud.rce.kit.ui.me.status.compose.PersonalAutoReplyUiState
import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.PersonalStatusCreateViewModel
import cn.rongcloud.utils.GsonUtil
import cn.rongcloud.widget.dialog.BottomMenuDialogNew
import cn.rongcloud.widget.timepicker.BottomDateAndTimeSelectDialog
import io.rong.imkit.feature.emoticon.AndroidTextEmotionController
import io.rong.imkit.model.AutoReplyModel
import io.rong.imkit.model.RouterEvent
import io.rong.imkit.rcelib.PersonalStatusTask
import java.util.Calendar
import unnamed.PersonalStatusEmotionSelectDialog

/** 个人新增状态页面，Compose版本 */
@Composable
fun personalStatusCreateRoot(
    viewModel: PersonalStatusCreateViewModel,
    closePage: (Boolean) -> Unit,
    onEditAutoReplyModel: (index: Int, AutoReplyModel) -> Unit
) {
    // Overlay flag for the whole page; while it is true, a centred spinner is drawn on top of the
    // screen content.
    var showLoading by remember { mutableStateOf(false) }
    // The title is read from the model only on first composition. Later edits live in this state;
    // the save button copies it into the model.
    val editTitleState = remember { mutableStateOf(viewModel.statusModel.title ?: "") }
    // Delegates to the same state object that goes to PersonalStatusCreateRootContent, so the text
    // field and the save action read and write one value.
    var editTitle by editTitleState
    // A title that is empty or only whitespace, such as "  ", gives false; the same flag drives
    // the save action and what the close icon reports.
    val saveOperateEnable = editTitle.isNotBlank()

    // The top bar holds close and save; the body holds the form plus an optional loading overlay
    // stacked above it.
    Scaffold(
        topBar = {
            CommonTopAppBar(
                title = viewModel.title,
                modifier = Modifier.fillMaxWidth(),
                titleStyle = TextStyle(
                    color = colorResource(id = R.color.qf_color_2c2c2e),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                ),
                backgroundColor = colorResource(id = R.color.rce_qr_color_f2f2f7), // 设置背景颜色
                // Back reports whether there is a title that would be lost.
                navigationIcon = { CloseNavigationIcon(closePage, saveOperateEnable).invoke() },
                actionContent = {
                    // 保存：标题有效时写入状态模型并提交
                    PersonalStatusCreateRootContent(saveOperateEnable, viewModel, editTitleState)
                }
            )
        },
        content = { innerPadding ->
            PersonalStatusCreateScreen(
                innerPadding = innerPadding,
                viewModel = viewModel,
                editTitle = editTitle,
                onEditTitleChange = { editTitle = it },
                onEditAutoReplyModel = { index, model -> onEditAutoReplyModel(index, model) }
            )
            if (showLoading) {
                // Filling the whole content area centres the overlay spinner over the page rather
                // than the top-left corner.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
        }
    )
}


/**
 * Unpacks the view model's auto-reply UI state, shows its errors as toasts and lays out the form
 * with a loading spinner stacked above it.
 */
@Composable
fun PersonalStatusCreateScreen(
    innerPadding: PaddingValues,
    viewModel: PersonalStatusCreateViewModel,
    editTitle: String,
    onEditTitleChange: (String) -> Unit,
    onEditAutoReplyModel: (index: Int, AutoReplyModel) -> Unit
) {

    // One snapshot of the view model's state supplies the list, the selected position, the error
    // and the loading flag used below.
    val autoReplyUiState =
        (viewModel.autoReplyUiState.value as PersonalAutoReplyUiState)
    // Runs on every recomposition of this composable, not only on clicks.
    Log.d("Compose", "点击自动回复Content" +
            "selectedAutoReplyPosition11 = ${autoReplyUiState.selectedAutoReplyPosition}")


    // The effect restarts only when the error value changes; a null error does nothing.
    LaunchedEffect(autoReplyUiState.error) {
        autoReplyUiState.error?.let {
            ToastUtil.showToast(it)
            viewModel.clearError() // 清除错误状态
        }
    }

    // The content and the spinner share this box, so the spinner sits at the top-left and does not
    // hide the list.
    Box(
        modifier = Modifier
            .padding(innerPadding) // 使用 innerPadding 处理 TopBar 的高度
            .fillMaxHeight()
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Title text and its change callback pass through unchanged so the root keeps ownership of
        // the title.
        Content(
            autoReplyUiState,
            viewModel,
            editTitle,
            onEditTitleChange,
            onEditAutoReplyModel = onEditAutoReplyModel
        )
        // Spinner for the view model's own loading flag, separate from the page-level overlay in
        // the root.
        if (autoReplyUiState.isLoading) {
            CircularProgressIndicator()
        }
    }
}

/**
 * Draws the icon and title editor for the current operation, the duration chips, the auto-reply
 * list and an optional delete button. It also hosts every bottom sheet and dialog, each driven by
 * a remembered boolean. Chip selection, icon picks and picked end times are written directly into
 * viewModel.statusModel as the user makes them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Content(
    uiState: PersonalAutoReplyUiState,
    viewModel: PersonalStatusCreateViewModel,
    editTitle: String,
    onEditTitleChange: (String) -> Unit,
    onEditAutoReplyModel: (index: Int, AutoReplyModel) -> Unit
) {

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.rce_qr_color_f2f2f7))
            .padding(horizontal = 16.dp) // 左右边距 16dp
            .padding(top = 16.dp) // 顶部边距 16dp
    ) {
        // Shared 78dp circle size for the status icon in both the change and add branches.
        val statusIconModifier = Modifier.size(78.dp)
        val defaultStatusIcon = painterResource(id = R.drawable.rce_ic_personal_status_default)
        val defaultStatusErrorIcon = painterResource(id = R.drawable.rce_ic_personal_status_default)
        // Preset statuses have a fixed icon and title: the icon ignores clicks and the title field
        // is disabled.
        val isInnerStatus = viewModel.statusModel.isInnerStatus
        // Filled with the edit and delete entries when the more icon of an auto-reply row is
        // pressed.
        var sheetInfoList by remember { mutableStateOf<List<BottomMenuDialogNew.ButtonInfo>>(emptyList()) }
        var showBottomSheet by remember { mutableStateOf(false) }
        var showDeleteDialog by remember { mutableStateOf(false) }
        var showDeletePersonalStatusDialog by remember { mutableStateOf(false) }
        var showEmotionDialog by remember { mutableStateOf(false) }
        // Holds the string of the emoji last picked in the emotion dialog; the picker callback
        // also copies it into statusModel.iconText.
        var editIcon by remember { mutableStateOf("") }

        // Only CHANGE and ADD draw an icon and title; any other operation type shows just the
        // duration and auto-reply sections.
        when (viewModel.operateType) {
            RouterEvent.UpdatePersonalStatusEvent.STATUS.CHANGE -> {
                // Looks up the stored icon text as an emoji; when no emoji matches, the default
                // status drawable is kept.
                val emotion = AndroidTextEmotionController.getEmojiByCode(viewModel.statusModel.iconText)
                var statusIconRes = R.drawable.rce_ic_personal_status_default
                if (emotion != null) {
                    statusIconRes = emotion.resId
                }
                Log.d("1213", "Content:CHANGE ")
                // 状态图标
                Box(
                    statusIconModifier
                        .align(Alignment.CenterHorizontally)
                        .background(color = Color.White, shape = CircleShape)
                        .clickable {
                            // 如果是预设状态，不可点击, 弹出对话框
                            if (!isInnerStatus) {
                                // Only user-made statuses reach this point, so only they can open
                                // the emoji picker.
                                showEmotionDialog = true
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // For preset statuses, the model's icon URL fills the whole circle with the
                    // default icon in both painter slots; otherwise editIcon is shown at 40dp with
                    // the resolved emoji drawable in both slots.
                    CommonImage(
                        if (isInnerStatus) viewModel.statusModel.iconUrl else editIcon,
                        if (isInnerStatus) {
                            Modifier
                                .fillMaxWidth()
                                .fillMaxHeight()
                        } else {
                            Modifier.size(40.dp)
                        },
                        if (isInnerStatus) defaultStatusIcon else painterResource(id = statusIconRes),
                        if (isInnerStatus) defaultStatusIcon else painterResource(id = statusIconRes)
                    )
                    // The edit badge appears only when the icon is clickable, matching the rule in
                    // the click handler above.
                    if (!isInnerStatus) {
                        Image(
                            painter = painterResource(id = R.drawable.rce_ic_personal_status_edit),
                            contentDescription = null,
                            modifier = Modifier
                                .size(22.dp)
                                .align(Alignment.BottomEnd)
                        )
                    }
                }
                // 编辑标题部分
                TextField(
                    value = editTitle,
                    onValueChange = {
                        val newValue = it.take(20)        // 限制长度为20个字符
                        onEditTitleChange(newValue)     // 调用状态更新回调
                    },
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = colorResource(id = R.color.rce_change_text_black),
                        unfocusedTextColor = colorResource(id = R.color.rce_change_text_black),
                        disabledTextColor = colorResource(id = R.color.rce_change_text_black),
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        errorContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent,
                        errorIndicatorColor = Color.Transparent
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 14.dp)
                        .background(color = Color.White, shape = RoundedCornerShape(16.dp)),
                    enabled = !isInnerStatus
                )

            }
            // Adding always allows editing: the icon is always clickable and the title field is
            // enabled, single-line and shows a hint.
            RouterEvent.UpdatePersonalStatusEvent.STATUS.ADD -> {
                Log.d("1213", "Content: Add")
                // 状态图标
                Box(
                    statusIconModifier
                        .align(Alignment.CenterHorizontally)
                        .background(color = Color.White, shape = CircleShape)
                        .clickable {
                            // Unlike CHANGE there is no preset check, since a new status is never
                            // a preset.
                            showEmotionDialog = true // 弹出表情选择对话框
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Log.d("1213", "Content:editIcon: $editIcon")
                    // Shows the picked emoji with the default status icon in both fallback slots.
                    CommonImage(
                        editIcon,
                        Modifier.size(40.dp),
                        defaultStatusIcon,
                        defaultStatusErrorIcon
                    )
                    // Extra end and bottom padding insets the badge slightly from the circle's
                    // corner.
                    Image(
                        painter = painterResource(id = R.drawable.rce_ic_personal_status_edit),
                        contentDescription = null,
                        modifier = Modifier
                            .size(22.dp)
                            .align(Alignment.BottomEnd)
                            .padding(end = 4.dp, bottom = 4.dp)
                    )
                }
                // 编辑标题部分
                TextField(
                    value = editTitle,
                    onValueChange = {
                        val newValue = it.take(20)        // 限制长度为20个字符
                        onEditTitleChange(newValue)     // 调用状态更新回调
                    },
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = colorResource(id = R.color.rce_change_text_black),
                        unfocusedTextColor = colorResource(id = R.color.rce_change_text_black),
                        disabledTextColor = colorResource(id = R.color.rce_change_text_black),
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        errorContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent,
                        errorIndicatorColor = Color.Transparent
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 14.dp)
                        .background(color = Color.White, shape = RoundedCornerShape(16.dp)),
                    enabled = true,
                    placeholder = {
                        Text(text = stringResource(id = R.string.rce_personal_status_title_hint))
                    },
                    singleLine = true
                )
            }
            else -> {}
        }

        // 持续时间
        Text(
            text = stringResource(id = R.string.rce_duration),
            modifier = Modifier.padding(top = 20.dp, bottom = 10.dp),
            color = colorResource(id = R.color.qf_color_999999)
        )

        var otherDurationText by remember { mutableStateOf("") }
        // Starts from the model's stored time type, or the one-hour code when none is stored;
        // remember keeps the user's later choice across recompositions.
        var durationCodeText by remember {
            mutableStateOf(viewModel.statusModel.timeType ?: PersonalStatusTask.Duration.ONE_HOUR.code)
        }
        // Set by the OTHERS chip; the effect further down shows the date and time picker while it
        // is true.
        var showDateTimePickerDialog by remember { mutableStateOf(false) }
        // Remember which auto-reply row opened the bottom sheet, so the edit and delete actions
        // act on that row.
        var operatorStatus by remember { mutableStateOf<AutoReplyModel?>(null) }
        var operatorIndex by remember { mutableStateOf(0) }

        // Chips wrap onto new lines when they do not fit the width.
        FlowRow(
            modifier = Modifier.padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Chips come from processedDurationList, while end times are computed against
            // durationList, whose positions calculateEndTimeMillis uses.
            for (duration in viewModel.processedDurationList.value) {
                val isSelected = duration.code == durationCodeText
                val backgroundColor = if (isSelected) colorResource(id = R.color.color_0088FF) else Color.White
                val textColor = if (isSelected) Color.White else colorResource(id = R.color.qf_color_2c2c2e)
                // Runs during composition: the selected chip writes its code back to the model
                // and, unless it is OTHERS, recomputes the end time from now. So one hour picked
                // at 10:00 and recomposed at 10:20 ends at 11:20.
                if (isSelected) {
                    durationCodeText = duration.code
                    viewModel.statusModel.timeType = duration.code
                    // OTHERS is skipped because its end time comes from the calendar chosen in the
                    // picker, not from now.
                    if (duration.code != PersonalStatusTask.Duration.OTHERS.code) {
                        viewModel.statusModel.overDuration =
                            calculateEndTimeMillis(viewModel.durationList.value, duration.code, null)
                    }
                }
                // The pill background and text colour flip between blue/white and white/dark
                // depending on whether this chip is selected.
                Text(
                    text = duration.value,
                    modifier = Modifier
                        .background(color = backgroundColor, shape = RoundedCornerShape(45.dp))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // 选择其他时间时弹出日期时间选择框
                            if (duration.code == PersonalStatusTask.Duration.OTHERS.code) {
                                // OTHERS only opens the picker; the selection changes only after a
                                // time is confirmed there.
                                showDateTimePickerDialog = true
                            } else {
                                // The end time is not set here; the recomposition triggered by
                                // this change runs the isSelected block above, which recomputes
                                // it.
                                durationCodeText = duration.code
                                viewModel.statusModel.timeType = duration.code
                            }
                        }
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    color = textColor
                )
            }
        }

        // 自动回复
        Text(
            text = stringResource(id = R.string.rce_auto_reply_title),
            modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
            color = colorResource(id = R.color.qf_color_999999)
        )

        // A weight of 1 gives the list all remaining height, keeping the delete button below it at
        // the bottom.
        Box(modifier = Modifier.weight(1f)) {
            LazyColumn(
                modifier = Modifier.background(color = Color.White, shape = RoundedCornerShape(16.dp))
            ) {
                // Row position is the index into uiState.autoReplyModelList and is compared with
                // the selected position to mark the row.
                itemsIndexed(uiState.autoReplyModelList) { index, autoReplyModel ->
                    AutoReplyItem(
                        status = autoReplyModel,
                        isSelected = index == uiState.selectedAutoReplyPosition,
                        onItemClick = {
                            if (TextUtils.isEmpty(autoReplyModel.objectName)) {
                                // Rows with an empty objectName open the editor instead of being
                                // selected; AutoReplyItem draws these as blue text rows.
                                onEditAutoReplyModel(index, autoReplyModel)
                            } else {
                                // Rows with an objectName are chosen through the view model, which
                                // owns the selected position.
                                viewModel.selectAutoReply(index, autoReplyModel)
                            }
                        },
                        onItemMoreClick = { model ->
                            operatorStatus = model
                            operatorIndex = index
                            sheetInfoList = listOf(
                                BottomMenuDialogNew.ButtonInfo(0, "编辑"),
                                BottomMenuDialogNew.ButtonInfo(0, "删除")
                            )
                            showBottomSheet = true
                        }
                    )
                }
            }
        }

        // 删除个人状态按钮
        if (viewModel.operateType == RouterEvent.UpdatePersonalStatusEvent.STATUS.CHANGE
            && !viewModel.statusModel.isActive && !viewModel.statusModel.isInnerStatus
        ) {
            // Shown only when changing a status that is neither active nor preset; the button
            // first asks for confirmation through a dialog.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 30.dp)
                    .height(44.dp)
                    .background(
                        color = colorResource(id = R.color.color_FF383C),
                        shape = RoundedCornerShape(82.dp)
                    )
                    .clickable {
                        // Deletion waits for the confirmation dialog below; this only raises its
                        // flag.
                        showDeletePersonalStatusDialog = true
                    }
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(id = R.string.rce_personal_status_delete_title),
                    color = Color.White,
                    fontSize = 14.sp
                )
            }
        }

        // The sheet's index picks the action: 0 edits the remembered row, any other index asks to
        // confirm deletion.
        if (showBottomSheet) {
            BottomSheet(
                show = true,
                infoList = sheetInfoList,
                onDismiss = { showBottomSheet = false },
                onItemClick = { info, index ->
                    if (index == 0) {
                        // Serialises the chosen row to JSON for the log, including when it is
                        // null.
                        Log.d("1213", "编辑Content: " + GsonUtil.getInstance().objToJson(operatorStatus))
                        // The edit is sent only when a row was remembered; it carries that row's
                        // index and model.
                        operatorStatus?.let {
                            onEditAutoReplyModel(operatorIndex, it)
                        }
                    } else {
                        // Deletion goes through a second confirmation rather than happening from
                        // the sheet.
                        showDeleteDialog = true
                    }
                    showBottomSheet = false
                }
            )
        }

        // 删除自动回复确认
        if (showDeleteDialog) {
            // The second callback deletes; both callbacks clear the flag so the dialog leaves
            // composition.
            CommonDialog(
                true,
                "提示",
                "确定删除该状态？",
                "确定",
                "取消",
                { showDeleteDialog = false },
                {
                    // An id of -1 marks a row that exists only locally, which is removed by index;
                    // any other id is deleted on the server with both its index and its model.
                    if (operatorStatus != null) {
                        if (operatorStatus!!.id == -1) {
                            viewModel.deleteLocalAutoReply(operatorIndex)
                        } else {
                            viewModel.deleteAutoReplyToServer(operatorIndex, operatorStatus!!)
                        }
                    }
                    // Cleared even when no row was remembered, so the dialog always closes.
                    showDeleteDialog = false
                }
            )
        }

        // 删除个人状态确认
        if (showDeletePersonalStatusDialog) {
            // Confirmation for deleting the whole status, shown without a title.
            CommonDialog(
                true,
                null,
                "确定删除该状态？",
                "确定",
                "取消",
                { showDeletePersonalStatusDialog = false },
                {
                    // The whole status model is sent to the view model for deletion; the dialog
                    // closes right after the request.
                    viewModel.deleteStatusByIdToServer(viewModel.statusModel)
                    showDeletePersonalStatusDialog = false
                }
            )
        }

        // Read during composition because the picker effect and the emoji callback run outside
        // composable scope, where LocalContext.current cannot be read.
        val context = LocalContext.current
        if (showDateTimePickerDialog) {
          // The effect enters composition when the flag turns true and runs once; when the flag is
          // cleared it leaves, so the next OTHERS click creates a fresh dialog.
          LaunchedEffect(Unit) {
            val dialog = BottomDateAndTimeSelectDialog(context, true)
            dialog.setOnDismissListener { showDateTimePickerDialog = false }
            // Turning off dragging stops the sheet from being swiped away, so it closes only
            // through its dismiss or confirm paths.
            dialog.behavior.isDraggable = false
            // On confirm, the selection becomes OTHERS, the view model receives the picked time
            // text, and the end time is computed with the last durationList entry's code. That
            // code returns the calendar's time only if it matches position 4; otherwise the result
            // is now.
            dialog.setTimeNotifyListener { calendar, time ->
                showDateTimePickerDialog = false
                val code: String = PersonalStatusTask.Duration.OTHERS.code
                durationCodeText = code
                viewModel.updateDurationList(code, time!!)
                viewModel.statusModel.timeType = PersonalStatusTask.Duration.OTHERS.code
                viewModel.statusModel.overDuration = calculateEndTimeMillis(
                    viewModel.durationList.value,
                    viewModel.durationList.value[viewModel.durationList.value.size - 1].code,
                    calendar
                )
            }
            // The dialog is shown before its preselected time is set.
            dialog.show()
            val selectedCalendar = Calendar.getInstance()
            val overDuration = viewModel.statusModel.overDuration
            // An end time of 0 means none is stored, so the picker starts at the current time
            // instead.
            if (overDuration != 0L) {
                selectedCalendar.timeInMillis = overDuration
            }
            dialog.setSelectedTime(selectedCalendar)
          }
        }

        // showEmotionDialog 为 true 时显示
        if (showEmotionDialog) {
            // Closing or picking clears the flag; a pick stores the emoji's string both in
            // editIcon for display and in the model's iconText.
            PersonalStatusEmotionSelectDialog(
                show = showEmotionDialog,
                onDismiss = { showEmotionDialog = false },
                onEmojiSelected = { emojiInfo ->
                    showEmotionDialog = false
                    Log.d("1213", "Content: ")
                    editIcon = context.getString(emojiInfo.strId)
                    viewModel.statusModel.iconText = editIcon
                }
            )
        }
    }
}

/**
 * Renders one auto-reply row; nothing inside the row is drawn when content is empty. A row with an
 * objectName shows a check mark when openFlag is set, otherwise a 20dp spacer, then one line of
 * text and, if the row is editable, a more icon. A row without an objectName shows only indented
 * blue text.
 */
@Composable
fun AutoReplyItem(
    status: AutoReplyModel,
    isSelected: Boolean,
    onItemClick: () -> Unit,
    onItemMoreClick: (AutoReplyModel) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp) // 设置高度
            .padding(start = 20.dp, end = 16.dp) // 设置内边距
            .clickable {
                // Clicks anywhere in the row; the caller decides between editing and selecting.
                onItemClick()
            }, // 添加点击事件
        verticalAlignment = Alignment.CenterVertically // 垂直居中
    ) {

        // 内容区域
        if (!TextUtils.isEmpty(status.content)) {
            // Branches on objectName, which the caller also uses to choose between select and
            // edit.
            if (!TextUtils.isEmpty(status.objectName)) {
                // 文本或图片的自动回复
                // 如果是选中状态, 展示选中图标
                if (status.openFlag) {
                    // The check mark is 24dp while the blank spacer is 20dp, so text in selected
                    // rows starts 4dp further right.
                    Image(
                        painter = painterResource(id = R.drawable.rce_ic_auto_reply_selected),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp)
                    )
                } else {
                    // 空白占位
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                    )
                }

                // 文本内容区域
                var content: String
                // The row with id 1 shows the localized "none" text instead of its own content.
                if (status.id == 1) {
                    content = stringResource(id = R.string.rce_auto_reply_status_none)
                } else {
                    // content is not null here because the isEmpty check above is false for null.
                    content = status.content!!
                }
                Text(
                    text = content,
                    color = colorResource(R.color.qf_color_2c2c2e),
                    fontSize = 16.sp,
                    maxLines = 1,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp)
                )

                // 图标区域
                if (status.isEditable) {
                    // Only editable rows get the more icon, so only they can reach the edit and
                    // delete sheet.
                    Image(
                        painter = painterResource(id = R.drawable.comm_ic_opt_more_black),
                        contentDescription = null,
                        modifier = Modifier
                            .size(20.dp)
                            .clickable {
                                // The icon's own clickable handles this tap, so it opens the sheet
                                // instead of running the row's click.
                                onItemMoreClick(status)
                            } // 添加点击事件
                    )
                }
            } else {
                // 文本内容区域
                Text(
                    text = status.content!!,
                    maxLines = 1,
                    style = TextStyle(
                        color = colorResource(id = R.color.qf_color_0088ff),
                        fontSize = 16.sp
                    ),
                    modifier = Modifier.padding(start = 34.dp)
                )
            }
        }
    }
}

/**
 * Thin wrapper that passes the entry and its index on to BottomMenuDialogCompose and maps cancel
 * to dismiss.
 */
@Composable
fun BottomSheet(
    show: Boolean,
    infoList: List<BottomMenuDialogNew.ButtonInfo>,
    onDismiss: () -> Unit,
    onItemClick: (BottomMenuDialogNew.ButtonInfo, Int) -> Unit
) {
    BottomMenuDialogCompose(
        show = show,
        infoList = infoList,
        onItemClick = { info, index -> onItemClick(info, index) },
        onCancel = onDismiss
    )
}

/**
 * 根据选择的状态时间返回状态结束时间的时间戳
 * @param shortCutStatusTimeExpiresList 可选的状态时间列表
 * @param selectedButtonTextCode 选择的状态时间
 * @param otherDateCalendar 如果选择了另一个日期, 这需要传递特定的时间日历对象
 */
internal fun calculateEndTimeMillis(
    shortCutStatusTimeExpiresList: List<PersonalStatusTask.Duration>,
    selectedButtonTextCode: String,
    otherDateCalendar: Calendar?
): Long {
    // One calendar supplies both the current time and, for end of today, the base that is adjusted
    // in place.
    val calendar = Calendar.getInstance()
    val currentTimeMillis = calendar.timeInMillis
    // Matches the code against list positions 0 to 4 in order, so the list needs at least as many
    // entries as the positions checked before a match; e.g. a match at position 2 returns now plus
    // 14,400,000 ms.
    return when {
        // 选择了30分钟
        TextUtils.equals(selectedButtonTextCode, shortCutStatusTimeExpiresList[0].code) -> {
            // 1000 * 60 * 30 = 1,800,000 ms, computed as Int and widened when added to the Long
            // time.
            currentTimeMillis + 1000 * 60 * 30
        }

        // 选择了1小时
        TextUtils.equals(selectedButtonTextCode, shortCutStatusTimeExpiresList[1].code) -> {
            currentTimeMillis + 1000 * 60 * 60
        }

        // 选择了4小时
        TextUtils.equals(selectedButtonTextCode, shortCutStatusTimeExpiresList[2].code) -> {
            // 1000 * 60 * 60 * 4 = 14,400,000 ms, which still fits in an Int.
            currentTimeMillis + 1000 * 60 * 60 * 4
        }

        // 选择了今天结束时间持续
        TextUtils.equals(selectedButtonTextCode, shortCutStatusTimeExpiresList[3].code) -> {
            // Moves to 23:59:59 today but keeps the current millisecond field, e.g. 10:15:30.250
            // becomes 23:59:59.250 on the same day.
            calendar.set(Calendar.SECOND, 59)
            calendar.set(Calendar.MINUTE, 59)
            calendar.set(Calendar.HOUR_OF_DAY, 23)
            calendar.timeInMillis
        }

        // 选择了另一个时间, 这需要传递特定的时间日历对象
        TextUtils.equals(selectedButtonTextCode, shortCutStatusTimeExpiresList[4].code) -> {
            // With no calendar passed, a custom end time falls back to now.
            if (otherDateCalendar != null) {
                otherDateCalendar.timeInMillis
            } else {
                currentTimeMillis
            }
        }

        else -> {
            // Codes that match none of the five positions also end now.
            currentTimeMillis
        }
    }
}
