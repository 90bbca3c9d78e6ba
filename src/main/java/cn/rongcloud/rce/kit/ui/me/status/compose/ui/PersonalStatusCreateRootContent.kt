/*
 * Composable that embeds an Android view, made by SaveStatusTextViewFactory, as a fixed 71 by 36
 * dp clickable save button. Taps run a SaveStatusAction built from the enable flag, the view model
 * and the title state.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.PersonalStatusCreateViewModel

@Composable
internal fun PersonalStatusCreateRootContent(
    saveOperateEnable: Boolean,
    viewModel: PersonalStatusCreateViewModel,
    editTitle: MutableState<String>
) {
    AndroidView(
        factory = SaveStatusTextViewFactory,
        modifier = androidx.compose.ui.Modifier
            .width(71.dp)
            .height(36.dp)
            .clickable(
                onClick = SaveStatusAction(saveOperateEnable, viewModel, editTitle)
            )
    )
}
