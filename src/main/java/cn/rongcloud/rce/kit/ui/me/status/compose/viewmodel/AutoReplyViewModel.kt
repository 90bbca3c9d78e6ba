/*
 * Keeps one auto-reply's editing state in a StateFlow; each method swaps in a copy with some
 * fields changed. initData seeds all three fields from a list entry, so calling it after edits
 * would overwrite those edits.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel

import android.util.Log

import androidx.lifecycle.ViewModel

import io.rong.imkit.model.AutoReplyModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AutoReplyViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(AutoReplyUiState())
    val uiState: StateFlow<AutoReplyUiState> = _uiState.asStateFlow()

    fun initData(editPosition: Int, autoReplyList: MutableList<AutoReplyModel>) {
        // -1 means a new reply, so the defaults stay. Any other index must be in range, or the
        // list lookup throws.
        if (editPosition != -1) {
            val content = autoReplyList[editPosition].content
            Log.d("1213", "initData:content: $content")
            _uiState.update { currentState ->
                currentState.copy(
                    content = autoReplyList[editPosition].content ?: "",
                    mentionedUserIds = autoReplyList[editPosition].mentionedInfo?.userIdList
                        ?: emptyList(),
                    tipFlag = autoReplyList[editPosition].tipFlag
                )
            }
        }
    }

    /**
     * Content and mentions are replaced together; leaving out newContent clears the text.
     */
    fun updateMentionedUsersAndContent(newUsers: List<String>, newContent: String = "") {
        _uiState.update { currentState ->
            currentState.copy(
                content = newContent,
                mentionedUserIds = newUsers
            )
        }
    }

    /**
     * With no argument, content is emptied; mentions and the tip flag stay.
     */
    fun updateContent(autoContent: String = "") {
        _uiState.update { currentState ->
            currentState.copy(
                content = autoContent
            )
        }
    }


    fun toggleTipFlag(tipFlag: Boolean) {
        _uiState.update { currentState ->
            currentState.copy(
                tipFlag = tipFlag
            )
        }
    }

    /**
     * Null or empty ids change nothing. Otherwise every copy of the id is dropped, e.g. [a, b, a]
     * minus a gives [b].
     */
    fun removeMentionedUser(userId: String?) {
        if (userId.isNullOrEmpty()) {
            return
        }
        _uiState.update { currentState ->
            currentState.copy(
                mentionedUserIds = currentState.mentionedUserIds.filter { it != userId },
            )
        }
    }
}
