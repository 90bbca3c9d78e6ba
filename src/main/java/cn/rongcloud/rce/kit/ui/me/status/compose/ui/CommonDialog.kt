package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * A prompt with a title (none when null or empty), a message and two round buttons, cancel and
 * confirm. With innerDialog it is drawn over the screen's own content, on a dimmed backdrop that
 * closes it when tapped; otherwise it opens in a dialog window. Closing (backdrop, back key or the
 * cancel button) calls onCloseDialog; the confirm button calls onConfirm.
 */
@Composable
fun CommonDialog(
    innerDialog: Boolean,
    title: String?,
    message: String?,
    confirmText: String?,
    dismissText: String?,
    onCloseDialog: () -> Unit,
    onConfirm: () -> Unit
) {
    val card: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
        ) {
            CommonDialogContent(
                title = title,
                message = message,
                onDismiss = onCloseDialog,
                onConfirm = onConfirm,
                dismissText = dismissText,
                confirmText = confirmText
            )
        }
    }
    if (innerDialog) {
        BackHandler(onBack = onCloseDialog)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x80000000))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onCloseDialog
                ),
            contentAlignment = Alignment.Center
        ) {
            // Taps on the card itself must not reach the backdrop.
            Box(
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {}
                )
            ) {
                card()
            }
        }
    } else {
        Dialog(onDismissRequest = onCloseDialog) {
            card()
        }
    }
}
