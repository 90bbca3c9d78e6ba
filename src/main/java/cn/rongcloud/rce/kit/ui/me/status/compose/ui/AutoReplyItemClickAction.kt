/*
 * Handles a tap on one auto-reply entry. An entry whose objectName is null or empty goes to the
 * edit callback. Any other entry is selected through the view model. Both paths pass the index
 * fixed at construction.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import android.text.TextUtils
import android.util.Log
import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.PersonalStatusCreateViewModel
import io.rong.imkit.model.AutoReplyModel

internal class AutoReplyItemClickAction(
    private val status: AutoReplyModel,
    private val onEditAutoReplyModel: (index: Int, autoReplyModel: AutoReplyModel) -> Unit,
    private val index: Int,
    private val viewModel: PersonalStatusCreateViewModel,
) : Function0<Unit> {
        override fun invoke() {
            Log.d("1213", "点击自动回复Content status.objectName: " + status.objectName)
            if (TextUtils.isEmpty(status.objectName)) {
                onEditAutoReplyModel(
                    index, status
                )
            } else {
                viewModel.selectAutoReply(
                    index, status
                )
            }
        }
    }
