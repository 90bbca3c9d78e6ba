/*
 * Embeds a plain Android TextView as a fixed 71×36 dp save button. A click runs SaveClickAction,
 * which reads the current UI state and calls onSave.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.AutoReplyUiState

@Composable
fun SaveButton(
    context: Context,
    onSave: (String, List<String>, Boolean) -> Unit,
    uiState: State<AutoReplyUiState>
) {
    // The factory object builds the view only when it is created, so the view is styled once
    // rather than on every recomposition.
    AndroidView(
        factory = SaveTextViewFactory,
        modifier = Modifier
            .width(71.dp)
            .height(36.dp)
            .clickable(onClick = SaveClickAction(context, onSave, uiState))
    )
}
