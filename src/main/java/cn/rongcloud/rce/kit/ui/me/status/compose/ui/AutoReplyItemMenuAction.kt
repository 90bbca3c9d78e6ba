/*
 * Opens the edit/delete bottom sheet for one auto-reply row. It fills the sheet with its two
 * options, shows it, and stores the given model and this row's index in MutableState fields that
 * the caller owns.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import androidx.compose.runtime.MutableState
import cn.rongcloud.widget.dialog.BottomMenuDialogNew.ButtonInfo
import io.rong.imkit.model.AutoReplyModel

internal class AutoReplyItemMenuAction(
    private val index: Int,
    private val sheetInfoList: MutableState<List<ButtonInfo>>,
    private val showBottomSheet: MutableState<Boolean>,
    private val operatorStatus: MutableState<AutoReplyModel>,
    private val operatorIndex: MutableState<Int>,
) : Function1<AutoReplyModel, Unit> {
        override fun invoke(autoReplyModel: AutoReplyModel) {
            sheetInfoList.value = listOf(
                ButtonInfo(0, "编辑"),
                ButtonInfo(0, "删除")
            )
            showBottomSheet.value = true
            operatorStatus.value = autoReplyModel
            // The index comes from construction, not from the model passed in, so each row needs
            // its own instance.
            operatorIndex.value = index
        }
    }
