/*
 * Draws a row of three icon-and-label buttons for creating, ordering and joining an online
 * meeting, each wired to a caller-supplied callback. MeetingActionButtons only lays the buttons
 * out and picks their string and drawable resources. ActionIconButton does the click handling: it
 * wraps the callback in a check against its own throttler and hands the result to
 * debounceClickable. No state is shared between the three buttons.
 */
package cn.rongcloud.rce.kit.ui.rtc.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.rongcloud.rce.kit.R

@Composable
fun MeetingActionButtons(
    onCreate: () -> Unit,
    onOrder: () -> Unit,
    onJoin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so anything it sets is applied before the full width and
    // padding added here; SpaceAround gives each of the three buttons equal space on both sides.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ActionIconButton(
            label = stringResource(R.string.rce_online_meeting_create),
            iconRes = R.drawable.rce_ic_online_meeting_create,
            onClick = onCreate,
        )
        ActionIconButton(
            label = stringResource(R.string.rce_online_meeting_order),
            iconRes = R.drawable.rce_ic_online_meeting_order,
            onClick = onOrder,
        )
        ActionIconButton(
            label = stringResource(R.string.rce_online_meeting_join),
            iconRes = R.drawable.rce_ic_online_meeting_join,
            onClick = onJoin,
        )
    }
}

@Composable
private fun ActionIconButton(
    label: String,
    iconRes: Int,
    onClick: () -> Unit,
) {
    // Each button remembers its own throttler, so tapping one button does not gate the other two.
    val throttler = rememberClickThrottler()
    // Forward the click only when the throttler lets it through.
    val throttledClick = remember(throttler, onClick) { { if (throttler()) onClick() } }
    Column(
        modifier =
            Modifier
                .wrapContentSize()
                .debounceClickable(onClick = throttledClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no content description, the Text label below is the button's only text.
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(60.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
