/*
 * Hosts the online meeting home screen in Compose: it renders the ViewModel's uiState and sends
 * every user action from the screen through handleMeetingAction. That method either asks the
 * ViewModel to refresh or page the list, or starts another activity. Opening a meeting's details
 * takes two steps. openMeetingDetails shows loading and requests the schedule info, and the
 * GetMeetingScheduleInfo event handler later hides loading, formats the times and opens the detail
 * page. The activity listens on the EventBus from onCreate until onDestroy, and a disconnect event
 * closes it.
 */
package cn.rongcloud.rce.kit.ui.rtc

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import cn.rongcloud.BaseActivity
import cn.rongcloud.common.util.ToastUtil
import cn.rongcloud.radar.RadarUtils
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.rtc.api.OnlineMeetingAction
import cn.rongcloud.rce.kit.ui.rtc.ui.OnlineMeetingMainScreen
import cn.rongcloud.rce.kit.ui.rtc.viewmodel.OnLineMeetingViewModel
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity
import com.brivario.schedule.adapter.model.MeetingEnum
import com.brivario.schedule.adapter.model.MeetingOrderInfo
import com.brivario.schedule.meeting.MeetingTask
import com.brivario.schedule.schedule.ScheduleDetailActivity
import com.brivario.schedule.utils.ScheduleRouter
import com.brivario.schedule.utils.TimeUtil
import io.rong.callkit.zj.meeting.MeetingEvent
import io.rong.imkit.rcelib.FeatureConfigManager
import java.util.Calendar
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OnlineMeetingMainComposeActivity : BaseActivity() {

    // 使用 Compose 推荐的委托方式
    private val viewModel: OnLineMeetingViewModel by viewModels()

    /**
     * Request code passed to every activity this screen starts for a result, so all of those
     * results share one code.
     */
    private val REFRESH_LIST = 0x02

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration here pairs with unregister in onDestroy, so both @Subscribe handlers
        // receive events for the activity's whole lifetime.
        EventBus.getDefault().register(this)

        /**
         * 调用 setContent 设置 Compose 界面
         */
        setContent {
            // 1. 订阅 ViewModel 中的状态
            val uiState by viewModel.uiState.collectAsState()
            // 2. 渲染 UI，并将 handleMeetingAction 作为 onAction 回调传入
            OnlineMeetingMainScreen(
                uiState = uiState,
                onAction = this::handleMeetingAction
            )
        }

        initGlobalWaterMark()
    }

    /**
     * Used as the screen's onAction callback and also by resumeApp, so every refresh and
     * navigation path goes through this when.
     */
    fun handleMeetingAction(action: OnlineMeetingAction) {
        when (action) {
            // --- 业务逻辑回调 ---
            is OnlineMeetingAction.Back -> {
                // 触发业务逻辑（如返回上页）
                finish()
            }

            is OnlineMeetingAction.OpenDetail -> {
                // This only starts the request; the detail page opens later, when the
                // GetMeetingScheduleInfo event arrives.
                openMeetingDetails(action.meetingId.toString())

            }

            is OnlineMeetingAction.JoinMeeting -> {
                // The room id and join password from the action are forwarded unchanged.
                JoinMeetingActivity.startActivityForResult(
                    this,
                    action.roomId,
                    action.joinPwd,
                    REFRESH_LIST
                )
            }

            is OnlineMeetingAction.LoadMoreHistory -> {
                // 加载更多历史会议
                viewModel.requestMeetingHistories()
            }

            is OnlineMeetingAction.Create -> {
                RadarUtils.getInstance().onEvent("click_rtc_meeting_create")
                JoinMeetingActivity.startActivityForResult(
                    this,
                    1, getString(R.string.rce_online_meeting_create), REFRESH_LIST
                )
            }

            is OnlineMeetingAction.Join -> {
                RadarUtils.getInstance().onEvent("click_rtc_meeting_join")
                JoinMeetingActivity.startActivityForResult(
                    this,
                    2, getString(R.string.rce_online_meeting_join), REFRESH_LIST
                )
            }

            is OnlineMeetingAction.Order -> {

                // With the schedule feature on, the native flow creates a meeting for today;
                // otherwise the "meeting_subscribe" web page opens, and only that path is started
                // for a result with REFRESH_LIST.
                if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_SCHEDULE)) {
                    ScheduleRouter.startCreateTodayVideoMeeting(this)
                } else {
                    RceWebBridgeActivity.startActivityForResult(
                        this, RceWebBridgeActivity::class.java,
                        "meeting_subscribe", "", "", false, false, REFRESH_LIST
                    )
                }
            }

            is OnlineMeetingAction.PullRefresh -> {
                // 下拉刷新
                viewModel.refreshAll(true)

            }

            is OnlineMeetingAction.EnterScreenRefresh -> {
                // Uses refreshAll's default argument, while PullRefresh passes true.
                viewModel.refreshAll()
            }
        }
    }

    override fun resumeApp() {
        super.resumeApp()
        // Each return to the app refreshes the lists as if the screen were entered again.
        handleMeetingAction(OnlineMeetingAction.EnterScreenRefresh)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MeetingEvent.DisconnectEvent?) {
        // Closes the screen with the right-side slide-out animation.
        finish()
        overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: com.brivario.schedule.MeetingEvent.GetMeetingScheduleInfo) {
        // Hides the loading shown by openMeetingDetails whether the request succeeded or failed.
        cancelLoading()
        if (event.isSuccess) {
            // apply returns the same object after tagging it with the meeting source type, so the
            // detail page receives the tagged info.
            handleMeetingClick(event.meetingOrderInfo.apply { this.sourceType = MeetingEnum.SOURCE_TYPE_MEETING.code })
        } else {
            ToastUtil.showToast(event.errorMessage)
        }
    }


    /**
     * 处理会议列表的点击
     *
     * @param meetInfo 数据源
     */
    private fun handleMeetingClick(meetInfo: MeetingOrderInfo?) {
        // A null info returns silently, and no detail page opens.
        if (meetInfo == null) {
            return
        }
        val beginTime = meetInfo.beginTime
        val endTime = meetInfo.endTime
        // 开始时间对应的日期
        val beginDate = Date(beginTime)
        // One Calendar in the default time zone is reused for the end time. DAY_OF_WEEK runs from
        // 1 (Sunday) to 7 (Saturday) and is passed as-is to TimeUtil.formatWeek.
        val calendar = Calendar.getInstance()
        calendar.time = beginDate
        // 星期
        val beginDay = calendar.get(Calendar.DAY_OF_WEEK)
        // 开始年月日
        val startDate = TimeUtil.DateToString(beginDate, "yyyy-MM-dd")
        // 开始时间
        val startTime = TimeUtil.DateToString(beginDate, "HH:mm")
        meetInfo.setStartOrderDateStr(startDate)
        meetInfo.setStartOrderTimeStr(startTime)
        meetInfo.setStartOrderWeek(TimeUtil.formatWeek(beginDay))
        // An endTime of 0 means there is no end. The three end fields become empty strings, so the
        // detail page does not show a 1970 date formatted from epoch zero.
        if (endTime != 0L) {
            val endDate = Date(endTime)
            calendar.time = endDate
            // 星期
            val endDay = calendar.get(Calendar.DAY_OF_WEEK)
            // 结束年月日
            val endDateStr = TimeUtil.DateToString(endDate, "yyyy-MM-dd")
            // 结束时间
            val endTimeStr = TimeUtil.DateToString(endDate, "HH:mm")
            meetInfo.setEndOrderDateStr(endDateStr)
            meetInfo.setEndOrderTimeStr(endTimeStr)
            meetInfo.setEndOrderWeek(TimeUtil.formatWeek(endDay))
        } else {
            meetInfo.setEndOrderDateStr("")
            meetInfo.setEndOrderTimeStr("")
            meetInfo.setEndOrderWeek("")
        }
        // Receives the same object that was filled in above with the start and end date, time and
        // weekday strings.
        ScheduleDetailActivity.startActivity(this, meetInfo, true)
    }


    /**
     * 打开会议预约详情
     *
     * @param meetingId 会议 ID
     */
    private fun openMeetingDetails(meetingId: String) {
        // Loading stays visible until the GetMeetingScheduleInfo handler calls cancelLoading.
        showLoading()
        MeetingTask.getInstance().requestScheduleOrderInfo(
            meetingId,
            MeetingEnum.SOURCE_TYPE_MEETING.code,
            MeetingEnum.MEETING_TYPE_ONLINE.code.toString()
        )
    }
}
