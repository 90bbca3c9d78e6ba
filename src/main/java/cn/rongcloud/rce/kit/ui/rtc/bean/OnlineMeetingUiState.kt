/*
 * Holds one immutable snapshot of the meeting screen, as a data class updated by copying with
 * changed fields.
 */
package cn.rongcloud.rce.kit.ui.rtc.bean

import io.rong.imkit.model.meeting.OnlineMeetingHistories

/**
 * The defaults describe the state before any load: empty lists, no loading flags set, the history
 * section hidden, and paging at page 1 with 20 items and more assumed available.
 */
data class OnlineMeetingUiState(
    val ongoingMeetings: List<OnlineMeetingHistories> = emptyList(),
    val histories: List<OnlineMeetingHistories> = emptyList(),
    val showHistorySection: Boolean = false,
    val isLoading: Boolean = false,
    val isLoaded: Boolean = false,
    val isRefreshing: Boolean = false,
    val isPullRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val canLoadMore: Boolean = true,
    val hasMore: Boolean = true,
    val currentPage: Int = 1,
    val pageSize: Int = 20
)
