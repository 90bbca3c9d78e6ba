/*
 * Saves the status being edited when saving is enabled. It copies the edited title, marks the
 * status editable and checked, and attaches only the replies that have an objectName. It then
 * sends the status list to the server.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import android.text.TextUtils
import androidx.compose.runtime.MutableState
import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.PersonalStatusCreateViewModel

internal class SaveStatusAction(
    private val saveOperateEnable: Boolean,
    private val viewModel: PersonalStatusCreateViewModel,
    private val editTitle: MutableState<String>,
) : Function0<Unit> {
        override fun invoke() {
            // With saving disabled the tap does nothing.
            if (saveOperateEnable) {
                viewModel.statusModel.title = editTitle.value
                viewModel.statusModel.isEditable = true
                viewModel.statusModel.isChecked = true
                // With no replies, replyList keeps whatever it held before.
                if (!viewModel.autoReplyUiState.value.autoReplyModelList.isEmpty()){
                    //过滤没有设置自动回复的状态
                    val list =
                        viewModel.autoReplyUiState.value.autoReplyModelList.toMutableList()
                            .filter {
                                !TextUtils.isEmpty(it.objectName)
                            }
                    viewModel.statusModel.replyList = list
                }
                // 只需要调用保存接口就可以了
                viewModel.saveMyPersonalStatusListToServer()
            }
        }
    }
