/*
 * Callback that stores each new title string in the shared editTitle state holder.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import androidx.compose.runtime.MutableState

internal class PersonalStatusCreateTitleChanged(
    private val editTitle: MutableState<String>
): (String) -> Unit {

    override operator fun invoke(it: String) {
        editTitle.value = it
    }
}
