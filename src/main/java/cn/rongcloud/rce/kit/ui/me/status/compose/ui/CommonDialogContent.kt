/*
 * Builds the body of a two-button dialog in Compose: an optional bold title and optional message
 * stacked above a row holding a dismiss button and a confirm button, each wired to its own
 * callback. The width is worked out in pixels from the screen size and then turned back into dp
 * for the modifier. Null or empty title and message are skipped, and null button labels show as
 * empty text.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.rongcloud.common.util.DisplayUtil
import cn.rongcloud.rce.kit.R

/**
 * 自定义底部按钮Dialog
 */
@Composable
internal fun CommonDialogContent(
    title: String?,
    message: String?,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    dismissText: String?,
    confirmText: String?
) {
    // The context is needed only for the DisplayUtil pixel conversions below.
    val context = LocalContext.current
    // Dialog width is the screen width minus 80dp of horizontal margin
    val width = DisplayUtil.getScreenWidth(context) - DisplayUtil.dip2px(context, 80f)
    // The 20dp padding is applied after the width, so the content area is the computed width minus
    // 40dp.
    Column(
        modifier = Modifier
            .width(DisplayUtil.px2dip(context, width.toFloat()).dp)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title and its 20dp spacer appear together, so no extra gap is left when the title is
        // null or empty.
        if (!title.isNullOrEmpty()) {
            Text(
                text = title,
                color = colorResource(id = R.color.qf_color_2c2c2e),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(20.dp))
        }
        // The message has no spacer of its own.
        if (!message.isNullOrEmpty()) {
            Text(
                text = message,
                color = colorResource(id = R.color.qf_color_2c2c2e),
                fontSize = 16.sp
            )
        }
        // This 30dp gap is always present, even when both title and message are absent.
        Spacer(modifier = Modifier.height(30.dp))
        // Fixed 44dp row height; both buttons fill it through fillMaxHeight.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Clip comes before background, so the fill is drawn inside the rounded shape.
            // weight(1f) on both buttons splits the width equally.
            Chip(
                onClick = onDismiss,
                modifier = Modifier
                    .clip(RoundedCornerShape(81.dp))
                    .fillMaxHeight()
                    .weight(1f)
                    .background(color = colorResource(R.color.color_F0F4F7))
            ) {
                DismissLabel(dismissText)
            }
            // The weighted buttons share whatever width remains after this fixed 13dp gap.
            Spacer(modifier = Modifier.width(13.dp))
            Chip(
                onClick = onConfirm,
                modifier = Modifier
                    .clip(RoundedCornerShape(81.dp))
                    .fillMaxHeight()
                    .weight(1f)
                    .background(color = colorResource(R.color.color_0091FF))
            ) {
                ConfirmLabel(confirmText)
            }
        }
    }
}

/**
 * A null label falls back to an empty string, so the button still renders without text.
 */
@Composable
private fun DismissLabel(text: String?) {
    Text(text = text ?: "", color = colorResource(id = R.color.qf_color_2c2c2e), fontSize = 16.sp)
}

/**
 * White text is used on the confirm button.
 */
@Composable
private fun ConfirmLabel(text: String?) {
    Text(text = text ?: "", color = Color.White, fontSize = 16.sp)
}
