/*
 * Shows a list screen for picking a personal status. Each recomposition reads the view model's
 * current UI state and draws every status as a selectable card, with an "add" entry at the end
 * when adding is allowed. Taps on a card and the error and close signals go back to the view
 * model, while navigation, editing and the loading indicator are left to the caller's callbacks.
 * Each card's subtitle comes from formatDuration, which picks its text from the selection and the
 * status's time type.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.rongcloud.common.util.TimeUtil
import cn.rongcloud.common.util.ToastUtil
import cn.rongcloud.common.util.log.SLog
import cn.rongcloud.utils.GsonUtil
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.common.CommonImage
import cn.rongcloud.rce.kit.ui.me.status.compose.PersonalStatusUiState
import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.PersonalStatusViewModel

import io.rong.imkit.model.PersonalStatusModel
import io.rong.imkit.rcelib.PersonalStatusTask

/**
 * 个人状态设置 - 列表屏幕
 */
@Composable
fun PersonalStatusSelectScreen(
    innerPadding: PaddingValues,
    viewModel: PersonalStatusViewModel,
    onClose: () -> Unit,
    onNavigateToCreate: () -> Unit,
    onShowLoading: () -> Unit,
    onHideLoading: () -> Unit,
    onEdit: (PersonalStatusModel, Int) -> Unit
) {
    // The state is read through .value during composition, so a new state object makes the screen
    // recompose with fresh list, selection, error and loading flags.
    val uiState: PersonalStatusUiState = viewModel.uiState.value

    // 错误提示
    LaunchedEffect(uiState.error) {
        // The effect restarts only when the error value changes. Clearing it after the toast puts
        // it back to null, so the same message raised again later counts as a change and is shown
        // again.
        uiState.error?.let { error ->
            ToastUtil.showToast(error)
            viewModel.clearError()
        }
    }

    // 关闭页面
    LaunchedEffect(viewModel.shouldClose) {
        // The effect also runs when the flag changes back to false, so the flag is checked first.
        // onCloseHandled runs after onClose to reset the flag, so a later true value counts as a
        // new close request.
        if (viewModel.shouldClose) {
            onClose()
            viewModel.onCloseHandled()
        }
    }

    // 列表内容 - 所有状态都显示在一个列表中
    Box(
        modifier = Modifier
            .background(colorResource(id = R.color.rce_qr_color_f2f2f7))
            .padding(innerPadding)
            .padding(top = 12.dp, start = 10.dp, end = 10.dp),
        contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Keys are built per item: a positive id is used as is, otherwise a string from the
            // position, for example id 0 at index 3 gives "status_3". The key lambda also writes
            // each item as JSON to the debug log every time a key is computed.
            itemsIndexed(
                items = uiState.statusList,
                key = { index, item ->
                    SLog.d("Teams-Log", "PersonalStatusScreen", "index=$index id=${item.id} item=${GsonUtil.getInstance().objToJson(item)}", true)
                    if (item.id > 0) item.id else "status_${index}"
                }
            ) { index, item ->
                statusItem(
                    status = item,
                    isSelected = (index == uiState.selectedIndex),
                    onSelected = {
                        viewModel.selectStatusAt(index)
                    },
                    onEdit = {
                        onEdit(item, index)
                    }
                )
            }

            // 「增加新状态」选项（仅在允许新增时显示，位于列表末尾）
            if (uiState.canAddNew) {
                // Added as its own item after all status rows, so it always sits last in the list
                // and scrolls with it.
                item { AddNewStatusItem(onNavigateToCreate) }
            }
        }

        // This is called directly during composition, not inside an effect. Every recomposition of
        // this Box therefore calls one of the two loading callbacks again, even when isLoading has
        // not changed.
        if (uiState.isLoading) {
            onShowLoading()
        }else{
            onHideLoading()
        }
    }
}

/**
 * 底部「增加新状态」入口项（"增加常用状态"，图标+文字，整行可点击，点击跳转创建页）
 *
 * @param onNavigateToCreate 跳转到创建新状态页面的回调
 */
@Composable
fun AddNewStatusItem(onNavigateToCreate: () -> Unit) {
    // The whole card takes taps with indication set to null, so no ripple is drawn. The
    // interaction source is remembered so the same instance is kept across recompositions.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(68.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onNavigateToCreate
            ),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = colorResource(R.color.color_white)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Color.Unspecified leaves the drawable's own colors untouched instead of tinting it.
            Icon(
                painter = painterResource(id = R.drawable.rce_ic_people_status_add),
                contentDescription = "增加新状态",
                tint = Color.Unspecified,
                modifier = Modifier.size(24.dp)
            )

            Spacer(modifier = Modifier.width(12.dp))

            Text(
                text = stringResource(id = R.string.rce_adding_regular_status),
                style = TextStyle(
                    color = colorResource(R.color.rce_status_color_333333),
                    fontSize = 16.sp
                )
            )
        }
    }
}

/**
 * 个人状态项组件（卡片样式）
 * 圆形图标（40dp）+ 主标题 + 副标题，选中时卡片高亮
 */
@Composable
fun statusItem(
    status: PersonalStatusModel,
    isSelected: Boolean,
    onSelected: () -> Unit,
    onEdit: () -> Unit
) {
    // 选中样式：卡片高亮背景，标题/副标题白色
    val titleColor = if (isSelected) colorResource(R.color.color_white) else colorResource(R.color.qf_color_2c2c2e)
    // Selected cards get white titles and subtitles over the highlight color. Unselected cards
    // keep dark titles and grey subtitles on a white card.
    val subTitleColor = if (isSelected) colorResource(R.color.color_white) else colorResource(R.color.qf_color_999999)
    val cardBackgroundColor = if (isSelected) colorResource(R.color.rce_change_text_blue) else colorResource(R.color.color_white)

    // A tap anywhere on the card runs onSelected, which the list screen maps to selecting this
    // row's index.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clickable(onClick = onSelected),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = cardBackgroundColor
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .padding(start = 12.dp, end = 16.dp), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // A white 40dp circle with a thin divider-colored border frames the status icon.
            Surface(
                border = BorderStroke(1.dp, colorResource(id = R.color.qf_color_divider)),
                modifier = Modifier.size(40.dp),
                shape = CircleShape,
                color = Color.White
            ) {
                // Inner statuses load their icon from iconUrl and use the default drawable as both
                // placeholder and error image. Other statuses pass a null url into a centered 40dp
                // slot with the same default drawable.
                if(status.isInnerStatus){
                    CommonImage(
                        url = (status.iconUrl),
                        modifier = Modifier.fillMaxSize(),
                        error = painterResource(id = R.drawable.rce_ic_personal_status_default),
                        placeholder = painterResource(id = R.drawable.rce_ic_personal_status_default)
                    )
                }else{
                    CommonImage(
                        url = null,
                        modifier = Modifier
                            .size(40.dp)
                            .wrapContentSize(Alignment.Center),
                        error = painterResource(id = R.drawable.rce_ic_personal_status_default),
                        placeholder = painterResource(id = R.drawable.rce_ic_personal_status_default)
                    )
                }

            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = status.title,
                    style = TextStyle(color = titleColor, fontSize = 16.sp)
                )
                // A status whose id is 1 shows only its title. It gets no duration subtitle and,
                // further down, no more-options icon.
                if(status.id != 1) {
                    Spacer(modifier =  Modifier.height(3.dp))
                    // The subtitle is recomputed on every recomposition, so it switches between
                    // the selected and unselected wording as soon as isSelected flips.
                    val subTitle = formatDuration(status, isSelected)
                    Text(
                        text = subTitle,
                        style = TextStyle(color = subTitleColor, fontSize = 12.sp)
                    )
                }
            }
            // The weighted spacer takes up all remaining width, which pushes the options icon to
            // the right edge of the card.
            Spacer(modifier = Modifier.weight(1f))
            if(status.id != 1) {
                // The icon has its own click handler that calls onEdit, which the screen turns
                // into onEdit(item, index). Its white or black variant follows the card's selected
                // state.
                Image(
                    painter = painterResource(id = if (isSelected) R.drawable.comm_ic_opt_more_white else R.drawable.comm_ic_opt_more_black),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp).clickable { onEdit() })
            }

        }
    }


}

/**
 * 格式化时长显示
 */
@Composable
fun formatDuration(status: PersonalStatusModel, isSelected: Boolean): String {
    // When selected, the text is the "last" prefix joined to overDuration formatted with the
    // favorites_time_format_this_year_calendar pattern. When unselected, the text depends on
    // timeType.
    return if (isSelected) {
        stringResource(R.string.rce_people_status_duration_last) + TimeUtil.formatTimeSimpleToString(
            status.overDuration,
            stringResource(R.string.favorites_time_format_this_year_calendar)
        )
    } else {
        when (status.timeType) {
            // A custom duration shows overDuration as a date using the
            // rc_favorites_time_format_this_year_calendar pattern, which is a different resource
            // id from the one in the selected branch.
            PersonalStatusTask.Duration.OTHERS.code -> {
                TimeUtil.formatTimeSimpleToString(status.overDuration, stringResource(R.string.rc_favorites_time_format_this_year_calendar))
            }

            // Preset durations map to fixed strings: thirty minutes, one hour, four hours or
            // today.
            PersonalStatusTask.Duration.THIRTY_MINUTES.code -> {
                stringResource(R.string.rce_duration_thirty_minutes)
            }

            PersonalStatusTask.Duration.ONE_HOUR.code -> {
                stringResource(R.string.rce_duration_one_hour)
            }

            PersonalStatusTask.Duration.FOUR_HOURS.code -> {
                stringResource(R.string.rce_duration_four_hours)
            }

            PersonalStatusTask.Duration.TODAY.code -> {
                stringResource(R.string.rce_duration_today)
            }

            else -> {
                // Any timeType code not matched above falls back to the one-hour text, the same as
                // ONE_HOUR.
                stringResource(R.string.rce_duration_one_hour)
            }
        }
    }
}
