/*
 * Renders the online meeting home screen from an OnlineMeetingUiState and reports every user
 * intent to the caller as an OnlineMeetingAction through onAction. The screen keeps only scroll
 * and pull-refresh state of its own. Ongoing meetings and history records are merged into one
 * list, with a synthetic category row (id 0) inserted before the histories. The LazyColumn draws
 * that row as a title and every other row as a record card. Pulling down sends PullRefresh, and
 * scrolling to the end sends LoadMoreHistory, so the caller must update isRefreshing,
 * isLoadingMore and hasMore to stop or allow further requests.
 */
package cn.rongcloud.rce.kit.ui.rtc.ui

import android.text.TextUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.rtc.api.OnlineMeetingAction
import cn.rongcloud.rce.kit.ui.rtc.bean.OnlineMeetingUiState

import io.rong.imkit.model.meeting.OnlineMeetingHistories

@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
internal fun OnlineMeetingMainScreen(
    uiState: OnlineMeetingUiState,
    onAction: (OnlineMeetingAction) -> Unit
) {
    // The spinner follows uiState.isRefreshing only, so it keeps showing until the caller clears
    // that flag after handling PullRefresh.
    val refreshState = rememberPullRefreshState(
        refreshing = uiState.isRefreshing,
        onRefresh = { onAction(OnlineMeetingAction.PullRefresh) }
    )

    // 构建数据列表：先正在进行，后已结束
    val allItems = remember(uiState.ongoingMeetings, uiState.histories) {
        // The list is rebuilt only when either source list changes. With 2 ongoing meetings and 3
        // histories it holds 6 rows, with the category at index 2. With no histories, no category
        // row is added even if ongoing meetings exist.
        mutableListOf<OnlineMeetingHistories>().apply {
            if (uiState.ongoingMeetings.isNotEmpty()) {
                addAll(uiState.ongoingMeetings)
            }
            if (uiState.histories.isNotEmpty()) {
                add(
                    createCategory("历史记录")
                )
                addAll(uiState.histories)
            }
        }
    }

    // This state is shared by the LazyColumn and the pagination effect below, which reads its
    // layout info.
    val listState = rememberLazyListState()

    // 分页加载逻辑
    LaunchedEffect(listState, uiState.hasMore, uiState.isLoadingMore) {
        // The effect restarts whenever hasMore or isLoadingMore changes, so the collector always
        // sees current flags. A restart also re-emits the current bottom state, so when a page
        // finishes loading while the list is still at the end, the next page is requested at once.
        snapshotFlow {
            listState.layoutInfo.let { layoutInfo ->
                val totalItemsCount = layoutInfo.totalItemsCount
                val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
                // When nothing is visible the index becomes -1, which can never reach the last
                // index.
                val lastVisibleIndex = lastVisibleItem?.index ?: -1
                // With 10 rows and row 9 visible, 9 >= 9 gives true. An empty list gives false
                // because of the count check, so an empty screen never asks for more.
                lastVisibleIndex >= totalItemsCount - 1 && totalItemsCount > 0
            }
        }.collect { isAtBottom ->
            if (isAtBottom && uiState.hasMore && !uiState.isLoadingMore) {
                // Only the action is sent here; isLoadingMore must turn true before the next
                // emission to avoid duplicate requests.
                onAction(OnlineMeetingAction.LoadMoreHistory)
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = { onAction(OnlineMeetingAction.Back) }) {
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.White,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .background(colorResource(id = R.color.qf_color_chat_activity_bg))
        ) {
            // 顶部操作按钮
            MeetingActionButtons(
                onCreate = { onAction(OnlineMeetingAction.Create) },
                onOrder = { onAction(OnlineMeetingAction.Order) },
                onJoin = { onAction(OnlineMeetingAction.Join) }
            )

            // 会议列表
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // Pull-to-refresh is attached to the list itself, so the gesture only works where
                // the list is drawn.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .pullRefresh(refreshState),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each key is the row's position, not a record identity.
                    items(
                        count = allItems.size,
                        key = { index -> index }
                    ) { index ->
                        val histories = allItems[index]
                        // Id 0 is the marker set by createCategory for the header row.
                        if (histories.id == 0) {
                            CategoryTitle(title = histories.title)
                        } else {
                            val headerId = histories.mrId
                            val meetingNo = histories.meetingNo
                            // TextUtils.isEmpty treats both null and "" as empty. In that case the
                            // card falls back to mrId as the number used to join.
                            val showId = if (!TextUtils.isEmpty(meetingNo)) {
                                meetingNo
                            } else {
                                headerId
                            }
                            // The card sends the chosen number and password when Join is tapped,
                            // and the record id when the card itself is tapped.
                            MeetingRecordCard(
                                item = histories,
                                onJoinClick = {
                                    onAction(
                                        OnlineMeetingAction.JoinMeeting(
                                            showId,
                                            histories.joinPwd
                                        )
                                    )
                                },
                                onItemClick = {
                                    onAction(OnlineMeetingAction.OpenDetail(histories.id))
                                }
                            )
                        }
                    }
                }

                // The indicator is declared after the list inside the Box, so it is drawn on top
                // of the list at the top centre.
                PullRefreshIndicator(
                    refreshing = uiState.isRefreshing,
                    state = refreshState,
                    modifier = Modifier.align(Alignment.TopCenter)
                )
            }
        }
    }
}

/**
 * Only id and title are set, and every other field keeps the constructor's defaults. The id of 0
 * is what makes the list render this entry as a category title.
 */
private fun createCategory(title: String): OnlineMeetingHistories {
    val category = OnlineMeetingHistories()
    category.id = 0
    category.title = title
    return category
}
