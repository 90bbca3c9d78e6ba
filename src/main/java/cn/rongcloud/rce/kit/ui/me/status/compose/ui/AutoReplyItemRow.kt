/*
 * Draws one row of a lazy auto-reply list. It reads the item at the given index as an
 * AutoReplyModel, renders it with AutoReplyItem, and draws a divider below it unless it is the
 * last row. A tap opens the editor for a reply with no objectName, and otherwise selects the reply
 * in the view model. The menu handler fills and shows the edit/delete bottom sheet. It also
 * records the model and index in the shared MutableState fields passed in by the caller.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import android.text.TextUtils
import android.util.Log
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.me.status.compose.PersonalAutoReplyUiState
import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.PersonalStatusCreateViewModel
import cn.rongcloud.utils.GsonUtil
import cn.rongcloud.widget.dialog.BottomMenuDialogNew.ButtonInfo
import io.rong.imkit.model.AutoReplyModel

class AutoReplyItemRow(
    private val items: List<Any?>,
    private val sheetInfoList: MutableState<List<ButtonInfo>>,
    private val showBottomSheet: MutableState<Boolean>,
    private val operatorStatus: MutableState<AutoReplyModel>,
    private val operatorIndex: MutableState<Int>,
    private val uiState: PersonalAutoReplyUiState,
    private val onEditAutoReplyModel: (index: Int, autoReplyModel: AutoReplyModel) -> Unit,
    private val viewModel: PersonalStatusCreateViewModel,
) {
        @Composable
        operator fun invoke(
            scope: LazyItemScope,
            index: Int,
        ) {
            with(scope) {
                // The cast throws if the item at this index is not an AutoReplyModel, so items
                // must hold only those.
                val it = items[index] as AutoReplyModel
                Log.d("1213", "点击自动回复Content: "+it.id+"===="+GsonUtil.getInstance().objToJson(it))
                // The tap and menu handlers repeat AutoReplyItemClickAction and
                // AutoReplyItemMenuAction, so change them together.
                AutoReplyItem(it, it.openFlag, {
                    Log.d("1213", "点击自动回复Content status.objectName: "+it.objectName)
                    // TextUtils.isEmpty is also true for null, so a reply with no objectName at
                    // all opens the editor.
                    if (TextUtils.isEmpty(it.objectName)) {
                        onEditAutoReplyModel(
                            index, it
                        )
                    } else {
                        viewModel.selectAutoReply(
                            index, it
                        )
                    }
                }, { autoReplyModel: AutoReplyModel ->
                    sheetInfoList.value = listOf(
                        ButtonInfo(0, "编辑"),
                        ButtonInfo(0, "删除")
                    )
                    showBottomSheet.value = true
                    operatorStatus.value = autoReplyModel
                    operatorIndex.value = index
                })
                // The last-row check uses the UI state's list size rather than items. With three
                // replies, dividers follow rows 0 and 1 only.
                if (index != uiState.autoReplyModelList.size - 1) Divider(
                    modifier = Modifier.padding(start = 20.dp),
                    thickness = 0.5.dp,
                    color = colorResource(id = R.color.color_f0f0f0)
                )
            }
        }
    }
