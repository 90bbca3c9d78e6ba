/*
 * Wraps an edit callback as a function object that takes a list index and an auto-reply model and
 * forwards both unchanged.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import io.rong.imkit.model.AutoReplyModel

internal class PersonalStatusCreateAutoReplyEdit(
    private val onEditAutoReplyModel: (Int, AutoReplyModel) -> Unit
): (Int, AutoReplyModel) -> Unit {

    override operator fun invoke(index: Int, autoReplyModel: AutoReplyModel) {
        onEditAutoReplyModel(index, autoReplyModel)
    }
}
