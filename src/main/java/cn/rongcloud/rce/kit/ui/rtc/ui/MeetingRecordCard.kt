/*
 * Renders one online-meeting history entry as a white rounded card. The status code is compared
 * with two MeetingEnum codes, and the results decide whether the card shows the green in-progress
 * tag, the meeting number line and the join button. A bizType of 2 disables taps on the whole card
 * through debounceClickable and also hides the join button. The join button gates its own taps
 * with a throttler from rememberClickThrottler. The time line comes from formatMeetingTime, and
 * the tag is drawn by StatusTag.
 */
package cn.rongcloud.rce.kit.ui.rtc.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.rongcloud.rce.kit.R
import com.brivario.schedule.adapter.model.MeetingEnum
import io.rong.imkit.model.meeting.OnlineMeetingHistories
import io.rong.imkit.rcelib.utils.DateUtils

@Composable
fun MeetingRecordCard(
    item: OnlineMeetingHistories,
    onJoinClick: () -> Unit,
    onItemClick: () -> Unit,
) {
    // 会议状态判断
    val isOngoing = item.status == MeetingEnum.MEETING_STATUS_ING.code
    // Any status other than these two codes leaves both flags false, so the card shows only the
    // title and the time.
    val notStarted = item.status == MeetingEnum.MEETING_STATUS_NO_START.code
    
    // 显示逻辑：即将开始或进行中显示加入按钮和会议号，bizType=2时不显示加入按钮
    val showJoinButton = (isOngoing || notStarted) && item.bizType != 2
    // Unlike the join button, this ignores bizType, so bizType 2 items still show their meeting
    // number while in progress or not started.
    val showMeetingId = isOngoing || notStarted
    
    // Clipping comes before the click modifier, so the ripple and touch area follow the 12dp
    // rounded corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .debounceClickable(enabled = (item.bizType != 2), onClick = { onItemClick() }),
        color = colorResource(id = R.color.white),
        tonalElevation = 1.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左侧信息区域
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // 标题行
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // weight(1f, fill = false) lets a long title shrink and end in an ellipsis
                    // while the tag stays visible. A short title keeps its own width, so the tag
                    // sits right next to it.
                    Text(
                        text = item.title,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(1f, fill = false),
                        softWrap = false
                    )

                    // 进行中状态标签
                    if (isOngoing) {
                        // StatusTag fills with this green at 10% alpha and uses the full colour
                        // for the label text.
                        StatusTag(stringResource(R.string.rce_online_meeting_starting), Color(0xFF2ECC71))
                    }
                }

                // 时间行
                Text(
                    text = formatMeetingTime(item.begin, item.end),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // 会议号行（仅进行中或未开始时显示）
                if (showMeetingId) {
                    // An empty or null meetingNo falls back to mrId, so the line still shows an
                    // identifier.
                    val meetingNo = if(item.meetingNo.isNullOrEmpty()) item.mrId else item.meetingNo
                    Text(
                        text = stringResource(R.string.rce_online_meeting_id, meetingNo),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // 右侧加入按钮
            if (showJoinButton) {
                // The throttler is remembered inside the if block, so its state is dropped
                // whenever the button leaves the composition.
                val clickThrottler = rememberClickThrottler()
                // The border is applied before clickable and the padding after it, so the whole
                // bordered area, padding included, accepts taps.
                Box(
                    modifier = Modifier
                        .border(
                            width = 1.dp,
                            color = colorResource(R.color.rce_change_text_blue),
                            shape = RoundedCornerShape(4.dp)
                        )
                        .clickable {
                            // A false return from the throttler drops the tap, so repeated quick
                            // taps do not call onJoinClick again.
                            if (clickThrottler()) {
                                onJoinClick()
                            }
                        }
                        .padding(horizontal = 15.dp, vertical = 5.dp)
                ) {
                    Text(
                        text = stringResource(R.string.rce_online_meeting_starting_join),
                        color = colorResource(R.color.rce_change_text_blue),
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

@Composable
private fun formatMeetingTime(begin: Long, end: Long): String {
    // Despite its name, this holds the begin day as yyyy.MM.dd, and it is compared as a string
    // with the current day in the same format.
    val today = DateUtils.formatTimeSimple(begin, "yyyy.MM.dd")
    val current = DateUtils.formatTimeSimple(System.currentTimeMillis(), "yyyy.MM.dd")
    val formattedBegin = DateUtils.formatTimeSimple(begin, "HH:mm")
    // An end of 0 means no end time, and the result then shows only the start. For example, a
    // begin of 09:00 today gives "今天 09:00", and adding a 10:30 end gives "今天 09:00 - 10:30". The
    // end is formatted as HH:mm only, so an end on another day shows just its time.
    val formattedEnd = if(end == 0L) { "" } else { DateUtils.formatTimeSimple(end, "HH:mm") }

    // On a different day the begin date replaces "今天", giving "<yyyy.MM.dd> 09:00 - 10:30".
    return if (today == current) {
        if (formattedEnd.isNotEmpty()) "今天 $formattedBegin - $formattedEnd" else "今天 $formattedBegin"
    } else {
        if (formattedEnd.isNotEmpty()) "$today $formattedBegin - $formattedEnd" else "$today $formattedBegin"
    }
}

// 状态标签组件
@Composable
private fun StatusTag(text: String, color: Color) {
    // RoundedCornerShape(50) means 50 percent corners, which makes the tag a full pill whatever
    // its height.
    Surface(
        shape = RoundedCornerShape(50),
        color = color.copy(alpha = 0.1f),
        contentColor = color
    ) {
        // The text takes no explicit colour, so it inherits the Surface's contentColor, which is
        // the tag colour.
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp)
        )
    }
}
