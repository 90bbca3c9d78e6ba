/*
 * Keeps the online-meeting screen's state in one StateFlow and fills it from
 * OnlineMeetingRepository. refreshAll resets paging to the first page, fetches ongoing and
 * scheduled meetings and the first history page concurrently, then hands each result to its
 * handler. requestMeetingHistories fetches the next history page and appends it. Both paths change
 * state only through _uiState.update, and currentPage advances only when a page loads
 * successfully.
 */
package cn.rongcloud.rce.kit.ui.rtc.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.rongcloud.common.net.kotlin.bean.ApiEmptyResponse
import cn.rongcloud.common.net.kotlin.bean.ApiFailedResponse
import cn.rongcloud.common.net.kotlin.bean.ApiResponse
import cn.rongcloud.common.net.kotlin.bean.ApiSuccessResponse
import cn.rongcloud.rce.kit.ui.rtc.bean.OnlineMeetingUiState
import cn.rongcloud.rce.kit.ui.rtc.repository.OnlineMeetingRepository
import io.rong.imkit.model.meeting.OnlineMeetingHistories
import io.rong.imkit.model.meeting.OnlineMeetingRecord
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OnLineMeetingViewModel : ViewModel() {

    /**
     * Only this class writes the state; the UI reads it through uiState, and pageSize is read from
     * it for every history request.
     */
    private val _uiState = MutableStateFlow(OnlineMeetingUiState())
    val uiState: StateFlow<OnlineMeetingUiState> = _uiState.asStateFlow()

    /**
     * Created on first use, so the repository is built only when a request is made.
     */
    private val onlineMeetingRepository: OnlineMeetingRepository by lazy { OnlineMeetingRepository() }

    /**
     * isPullRefresh only sets isRefreshing; paging is reset to FIRST_PAGE before any request
     * starts.
     */
    fun refreshAll(isPullRefresh: Boolean = false) {
        _uiState.update {
            it.copy(
                isLoading = true,
                isRefreshing = isPullRefresh,
                isLoaded = true,
                currentPage = FIRST_PAGE
            )
        }
        viewModelScope.launch {
            try {
                // Both requests are started before either is awaited, so they run concurrently.
                val ongoingDeferred = async { onlineMeetingRepository.requestMeetingStartAndFutureRecords() }
                val historiesDeferred = async {
                    onlineMeetingRepository.requestMeetingHistories(
                        mutableMapOf<String, Any>().apply {
                            put("pageNum", FIRST_PAGE)
                            put("pageSize", _uiState.value.pageSize)
                        }
                    )
                }
                // An exception thrown while awaiting becomes null, and that handler is then
                // skipped, leaving its part of the state as it was.
                val ongoingResult = runCatching { ongoingDeferred.await() }.getOrNull()
                val historiesResult = runCatching { historiesDeferred.await() }.getOrNull()
                if (ongoingResult != null) {
                    handleOngoingResult(ongoingResult)
                }
                if (historiesResult != null) {
                    handleHistoryResult(historiesResult, loadMore = false)
                }
            } finally {
                // Runs even when the coroutine throws or is cancelled, so the loading and
                // refreshing flags are always cleared.
                _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
            }
        }
    }

    private fun handleOngoingResult(result: ApiResponse<OnlineMeetingRecord>) {
        when (result) {
            is ApiSuccessResponse -> {
                // checkNotNull throws IllegalStateException if a success response carries no
                // payload.
                val data = checkNotNull(result.payload)
                val newRecords = mutableListOf<OnlineMeetingHistories>()
                val meetingSelf = data.meeting?.toMutableList().orEmpty()
                val scheduleSelf = data.schedule?.toMutableList().orEmpty()
                // Each non-empty group is preceded by an entry with only its title set, used as a
                // section header. For example, 2 meetings and 0 schedules give 3 entries: the
                // header and the 2 meetings.
                if (meetingSelf.isNotEmpty()) {
                    val inMeetingFlag = OnlineMeetingHistories().apply { title = "正在进行中" }
                    newRecords.add(inMeetingFlag)
                    newRecords.addAll(meetingSelf)
                }
                if (scheduleSelf.isNotEmpty()) {
                    val inScheduleFlag = OnlineMeetingHistories().apply { title = "即将开始" }
                    newRecords.add(inScheduleFlag)
                    newRecords.addAll(scheduleSelf)
                }
                // If both groups are empty, the previous ongoingMeetings list is left in place.
                if (newRecords.isNotEmpty()) {
                    _uiState.update { it.copy(ongoingMeetings = newRecords) }
                }
            }

            is ApiEmptyResponse -> {
            }

            is ApiFailedResponse -> {
            }
        }
    }

    private fun handleHistoryResult(
        result: ApiResponse<List<OnlineMeetingHistories>>,
        loadMore: Boolean
    ) {
        Log.d("1213", "视频会议handleHistoryResult: ")
        when (result) {
            is ApiSuccessResponse -> {
                val data = checkNotNull(result.payload)
                // A full page suggests more may follow. With pageSize 20, 20 items gives true and
                // 7 gives false.
                val hasMore = data.size >= _uiState.value.pageSize
                _uiState.update { state ->
                    state.copy(
                        histories = if (loadMore) state.histories + data else data,
                        hasMore = hasMore,
                        isLoaded = true,
                        currentPage = if (loadMore) state.currentPage + 1 else FIRST_PAGE
                    )
                }
            }

            is ApiEmptyResponse -> {
                // An empty response stops paging. A refresh clears the list, while a load-more
                // keeps what was already loaded.
                _uiState.update { state ->
                    state.copy(
                        histories = if (loadMore) state.histories else emptyList(),
                        hasMore = false,
                        isLoaded = false
                    )
                }
            }

            is ApiFailedResponse -> {
                // Same list handling as the empty case, but isLoaded stays true.
                _uiState.update { state ->
                    state.copy(
                        histories = if (loadMore) state.histories else emptyList(),
                        hasMore = false,
                        isLoaded = true
                    )
                }
            }
        }
    }

    companion object {
        /**
         * History paging is 1-based.
         */
        private const val FIRST_PAGE = 1
    }

    /**
     * Because currentPage rises only on success, a failed or empty load-more leaves it unchanged,
     * and the next call asks for the same page again.
     */
    fun requestMeetingHistories() {
        viewModelScope.launch {
            val result = onlineMeetingRepository.requestMeetingHistories(
                mutableMapOf<String, Any>().apply {
                    // Requests the page after the one stored in state and appends whatever comes back.
                    put("pageNum", _uiState.value.currentPage + 1)
                    put("pageSize", _uiState.value.pageSize)
                }
            )
            // loadMore = true makes the handler append to the history list instead of replacing
            // it.
            handleHistoryResult(result, loadMore = true)
        }
    }
}
