/*
 * Runs the online meeting home screen: three buttons to create, book or join a meeting, a list of
 * current and upcoming meetings, and a paged list of past meetings. Both lists reload in
 * onRefresh, which runs on every resume and on pull-to-refresh. Reaching the bottom of the outer
 * scroll view requests the next history page. Tapping a list row shows loading and asks
 * MeetingTask for schedule info; the answer comes back as an EventBus event, which formats the
 * times and opens the schedule detail screen. EventBus registration in createApp and
 * unregistration in onDestroy frame the event handlers. Per-list loading flags and a generation
 * counter stop overlapping requests and drop stale history pages.
 */
package cn.rongcloud.rce.kit.ui.rtc;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.rtc.widget.HistoryRecordAdapter;
import cn.rongcloud.rce.kit.ui.rtc.widget.ScrollBottomScrollView;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.schedule.MeetingEvent;
import com.brivario.schedule.adapter.model.MeetingEnum;
import com.brivario.schedule.adapter.model.MeetingOrderInfo;
import com.brivario.schedule.meeting.MeetingTask;
import com.brivario.schedule.schedule.ScheduleDetailActivity;
import com.brivario.schedule.utils.ScheduleRouter;
import com.brivario.schedule.utils.TimeUtil;
import com.brivario.teams.favorites.widget.SwipeRefreshRecyclerView;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.meeting.OnlineMeetingHistories;
import io.rong.imkit.model.meeting.OnlineMeetingRecord;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GetWayTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 在线会议主页面
 */
public class OnlineMeetingMainActivity extends BaseActivity implements NoDoubleClickListener, SwipeRefreshLayout.OnRefreshListener, ScrollBottomScrollView.OnScrollBottomListener {

    private TextView tvOnlineMeetingCreate;
    private TextView tvOnlineMeetingOder;
    private TextView tvOnlineMeetingJoin;

    private SwipeRefreshRecyclerView recyclerViewHistories;
    private HistoryRecordAdapter historyRecordAdapter;
    private RecyclerView recyclerMeetingRecords;
    private HistoryRecordAdapter meetingRecordAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ScrollBottomScrollView scrollview;
    private View llyHistory;


    /**
     * Request code passed to every screen started from here; onActivityResult takes no action for
     * it, because resumeApp reloads the lists anyway when this screen returns.
     */
    private final int REFRESH_LIST = 2;
    /**
     * Backing list for historyRecordAdapter. It is handed to the adapter in initView and again on
     * each page, then appended to page by page and cleared only in onRefresh.
     */
    private List<OnlineMeetingHistories> historiesList = new ArrayList<>();

    private int pageSize = 30;
    /**
     * One-based number of the next history page to request; it advances only after a page arrives
     * under the current generation.
     */
    private int currentPage = 1;

    public boolean isRequestHistoriesLoading = false;
    /**
     * Bumped on each refresh. A history callback compares it with the value captured at request
     * time, so a page requested before a refresh cannot be appended to the refreshed list.
     */
    private int historiesGeneration = 0;
    public boolean isRequestMeetingsLoading = false;


    @Override
    protected void createApp(Bundle savedInstanceState) {
        // EventBus is registered before the layout is built, so the meeting-info and disconnect
        // events are delivered from creation until onDestroy.
        super.createApp(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.rce_activity_online_meeting_main);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
        // Reloads both lists every time the screen returns to the foreground, including on first
        // show and after any screen started with REFRESH_LIST closes.
        onRefresh();
    }

    /**
     * Wires the outer scroll view's bottom callback, pull-to-refresh and the three action buttons,
     * then builds both lists with HistoryRecordAdapter.
     */
    private void initView() {
        scrollview = findViewById(R.id.scrollview);
        scrollview.registerOnScrollViewScrollToBottom(this);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        llyHistory = findViewById(R.id.lly_history);

        tvOnlineMeetingCreate = findViewById(R.id.tv_online_meeting_create);
        tvOnlineMeetingOder = findViewById(R.id.tv_online_meeting_order);
        tvOnlineMeetingJoin = findViewById(R.id.tv_online_meeting_join);
        tvOnlineMeetingCreate.setOnClickListener(this);
        tvOnlineMeetingOder.setOnClickListener(this);
        tvOnlineMeetingJoin.setOnClickListener(this);

        recyclerMeetingRecords = findViewById(R.id.recycler_meeting_records);
        meetingRecordAdapter = new HistoryRecordAdapter(new ArrayList<>());
        recyclerMeetingRecords.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerMeetingRecords.setAdapter(meetingRecordAdapter);

        meetingRecordAdapter.setOnItemClickListener(new HistoryRecordAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openMeetingDetails(position + "");
            }

            @Override
            public void onIconButtonClick(View view, String meetingId, String meetingPassword) {
                // Only rows in the current/upcoming list open the join screen from their icon
                // button, passing the row's meeting id and password; the history list leaves that
                // callback empty.
                JoinMeetingActivity.startActivityForResult(OnlineMeetingMainActivity.this, meetingId, meetingPassword, REFRESH_LIST);
            }
        });


        recyclerViewHistories = findViewById(R.id.recycler_histories);
        historyRecordAdapter = new HistoryRecordAdapter(historiesList);
        recyclerViewHistories.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerViewHistories.setAdapter(historyRecordAdapter);
        historyRecordAdapter.setOnItemClickListener(new HistoryRecordAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openMeetingDetails(position + "");
            }

            @Override
            public void onIconButtonClick(View view, String meetingId, String meetingPassword) {

            }
        });


        // Replaces the layout managers set above with non-scrolling ones, so each list grows to
        // full height inside the outer scroll view. That scroll view then does all scrolling and
        // bottom detection.
        setRecyclerView(recyclerMeetingRecords);
        setRecyclerView(recyclerViewHistories);

    }

    /**
     * The overridden canScrollVertically returning false, with nested scrolling off, keeps touch
     * scrolling in the parent; setHasFixedSize and setFocusable(false) stop relayout and focus
     * jumps from moving the parent's scroll position.
     */
    private void setRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setFocusable(false);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // 设置 actionbar 自定义布局
        View barView = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView ivBack = barView.findViewById(R.id.ibtn_back);
        TextView tvTitle = barView.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.rce_online_meeting_title);
        // Back button finishes the screen; NoDoubleClickListener filters repeated taps.
        ivBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                OnlineMeetingMainActivity.this.finish();
            }
        });
    }

    @Override
    public void onNoDoubleClick(View v) {
        // Create and join both open JoinMeetingActivity with a localized title, passing 1 for
        // create and 2 for join, and log a radar event first; booking goes through
        // openMeetingSubscribe.
        int id = v.getId();
        if (id == R.id.tv_online_meeting_create) {
            RadarUtils.getInstance().onEvent("click_rtc_meeting_create");
            JoinMeetingActivity.startActivityForResult(this, 1, getString(R.string.rce_online_meeting_create), REFRESH_LIST);
        } else if (id == R.id.tv_online_meeting_order) {
            openMeetingSubscribe();
        } else if (id == R.id.tv_online_meeting_join) {
            RadarUtils.getInstance().onEvent("click_rtc_meeting_join");
            JoinMeetingActivity.startActivityForResult(this, 2, getString(R.string.rce_online_meeting_join), REFRESH_LIST);
        }
    }


    public static void startActivity(Context context) {
        Intent intent = new Intent(context, OnlineMeetingMainActivity.class);
        // Slides in from the right; the disconnect handler uses the same pair of animations when
        // finishing.
        ActivityOptions options = ActivityOptions.
                makeCustomAnimation(context, R.anim.dialog_right_in, R.anim.dialog_right_out);
        context.startActivity(intent, options.toBundle());
    }

    private void requestMeetingStartAndFutureRecords() {
        // Skips the call while a previous request is pending; the flag is cleared on both success
        // and failure.
        if (isRequestMeetingsLoading) {
            return;
        }
        isRequestMeetingsLoading = true;
        GetWayTask.getInstance().requestMeetingStartAndFutureRecords(new SimpleResultCallback<OnlineMeetingRecord>() {
            @Override
            public void onSuccessOnUiThread(OnlineMeetingRecord bean) {
                isRequestMeetingsLoading = false;
                List<OnlineMeetingHistories> lastList = new ArrayList<>();
                List<OnlineMeetingHistories> resultMeeting = bean.getMeeting();
                List<OnlineMeetingHistories> resultSchedule = bean.getSchedule();
                // Marks each meeting's position in its group: 4 for a lone item, otherwise 1
                // first, 2 middle, 3 last. For three meetings the values are 1, 2, 3; null entries
                // are skipped but still count toward the index.
                if(resultMeeting!=null && !resultMeeting.isEmpty()){
                    int count = resultMeeting.size();
                    if(count==1){
                        resultMeeting.get(0).setPosStatus(4);
                    }else{
                        for(int i=0;i<resultMeeting.size();i++){
                            OnlineMeetingHistories history = resultMeeting.get(i);
                            if(history!=null){
                                if(i==0){
                                    history.setPosStatus(1);
                                }else{
                                    if(i==count-1){
                                        history.setPosStatus(3);
                                    }else{
                                        history.setPosStatus(2);
                                    }
                                }
                            }
                        }
                    }
                }
                Log.d(TAG,"onSuccessOnUiThread会议记录 会议记录: " + GsonUtil.getInstance().objToJson(bean));
                // Inserts an "about to start" header row at index 0 and numbers only the rows
                // after it, so count excludes the header and i-1 is the row's place in the group.
                // For two scheduled items the list becomes [header, a, b]; a gets 1 and b gets 3.
                // The header gets no posStatus.
                if(resultSchedule!=null && !resultSchedule.isEmpty()){
                    OnlineMeetingHistories tipOnlineMeetingHistories = new OnlineMeetingHistories();
                    tipOnlineMeetingHistories.setTitle(getString(R.string.qf_txt_about_to_start));
                    resultSchedule.add(0,tipOnlineMeetingHistories);
                    int count = resultSchedule.size()-1;
                    if(count==1){
                        resultSchedule.get(1).setPosStatus(4);
                    }else if(count>1){
                        for(int i=1;i<resultSchedule.size();i++){
                            OnlineMeetingHistories history = resultSchedule.get(i);
                            if(history!=null){
                                if(i-1==0){
                                    history.setPosStatus(1);
                                }else{
                                    if(i-1==count-1){
                                        history.setPosStatus(3);
                                    }else{
                                        history.setPosStatus(2);
                                    }
                                }
                            }
                        }
                    }

                }
                // Running meetings come first, then the header and scheduled items; the adapter's
                // data is replaced outright, not merged.
                if (resultMeeting != null) {
                    lastList.addAll(resultMeeting);
                }
                if (resultSchedule != null) {
                    lastList.addAll(resultSchedule);
                }
                meetingRecordAdapter.resetDataSource(lastList);
                meetingRecordAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                isRequestMeetingsLoading = false;
                cancelLoading();
            }
        });
    }

    private void requestMeetingHistories() {
        // The guard keeps scroll-to-bottom from firing a second request for the same page while
        // one is pending.
        if (isRequestHistoriesLoading) {
            return;
        }
        isRequestHistoriesLoading = true;
        // Captured so the callbacks can tell whether onRefresh has started a new list since this
        // request was sent.
        final int generation = historiesGeneration;
        GetWayTask.getInstance().requestMeetingHistories(currentPage, pageSize, new SimpleResultCallback<List<OnlineMeetingHistories>>() {
            @Override
            public void onSuccessOnUiThread(List<OnlineMeetingHistories> onlineMeetingHistories) {
                // A stale response returns without touching the loading flag, because onRefresh
                // already cleared it for the newer request.
                if (generation != historiesGeneration) {
                    return;
                }
                isRequestHistoriesLoading = false;
                historiesList.addAll(onlineMeetingHistories);
                // The page counter moves on even if the page was empty, so the next bottom scroll
                // asks for the following page.
                currentPage++;
                historyRecordAdapter.resetDataSource(historiesList);
                historyRecordAdapter.notifyDataSetChanged();

                // The history section is hidden while the list is empty, for example after a
                // refresh whose first page returns nothing.
                llyHistory.setVisibility(historiesList.size() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                if (generation != historiesGeneration) {
                    return;
                }
                // On failure the page counter is left unchanged, so the next bottom scroll retries
                // the same page.
                isRequestHistoriesLoading = false;
            }
        });

    }

    /**
     * 会议详情
     *
     * @param meetingId
     */
    private void openMeetingDetails(String meetingId) {
        // The loading indicator is dismissed in the GetMeetingScheduleInfo handler. The clicked
        // row position, as a string, is the only value sent with the request.
        showLoading();
        MeetingTask.getInstance().requestScheduleOrderInfo(meetingId, MeetingEnum.SOURCE_TYPE_MEETING.code, "" + MeetingEnum.MEETING_TYPE_ONLINE.code);
    }


    /**
     * Fills the display strings from epoch-millisecond times in the default time zone.
     * Calendar.DAY_OF_WEEK gives 1 for Sunday through 7 for Saturday, and that number goes to
     * TimeUtil.formatWeek.
     */
    private void handleMeetingClick(MeetingOrderInfo meetingOrderInfo) {
        if (meetingOrderInfo == null) {
            return;
        }
        long start = meetingOrderInfo.getBeginTime();
        long end = meetingOrderInfo.getEndTime();
        Date start_date = new Date(start);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start_date);
        int start_week = calendar.get(Calendar.DAY_OF_WEEK);

        meetingOrderInfo.setStartOrderDateStr(TimeUtil.DateToString(start_date, "yyyy-MM-dd"));
        meetingOrderInfo.setStartOrderTimeStr(TimeUtil.DateToString(start_date, "HH:mm"));
        meetingOrderInfo.setStartOrderWeek(TimeUtil.formatWeek(start_week));
        // An end time of 0 means no end is set, so the three end strings are set to empty rather
        // than formatting the epoch.
        if (end != 0) {
            Date end_date = new Date(end);
            // The calendar is reused: resetting its time to the end date gives the end weekday
            // independently of the start.
            calendar.setTime(end_date);
            int end_week = calendar.get(Calendar.DAY_OF_WEEK);
            meetingOrderInfo.setEndOrderDateStr(TimeUtil.DateToString(end_date, "yyyy-MM-dd"));
            meetingOrderInfo.setEndOrderTimeStr(TimeUtil.DateToString(end_date, "HH:mm"));
            meetingOrderInfo.setEndOrderWeek(TimeUtil.formatWeek(end_week));
        } else {
            meetingOrderInfo.setEndOrderDateStr("");
            meetingOrderInfo.setEndOrderTimeStr("");
            meetingOrderInfo.setEndOrderWeek("");
        }
        ScheduleDetailActivity.startActivity(this, meetingOrderInfo, true);
    }

    /**
     * 会议预订
     */
    private void openMeetingSubscribe() {
        // A second guard on top of NoDoubleClickListener, keyed to this button's id.
        if (isFastDoubleClick(R.id.tv_online_meeting_order)) return;
        // With the schedule feature on, booking opens the native create-meeting flow; otherwise it
        // opens the web bridge page "meeting_subscribe" with REFRESH_LIST.
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_SCHEDULE)) {
            ScheduleRouter.startCreateTodayVideoMeeting(this);
            return;
        }
        RceWebBridgeActivity.startActivityForResult(this, RceWebBridgeActivity.class, "meeting_subscribe", "", "", false, false, REFRESH_LIST);

    }

    @Override
    public void onRefresh() {
        // The meeting request is guarded only by its own flag, so a refresh while one is pending
        // does not send a second one.
        requestMeetingStartAndFutureRecords();
        historiesList.clear();
        currentPage = 1;
        // Order matters: the list and page are reset first, then the generation bump invalidates
        // any pending history callback. Clearing the flag lets the new first-page request start
        // instead of being blocked by the old one.
        historiesGeneration++;
        isRequestHistoriesLoading = false;
        requestMeetingHistories();
        // The spinner is hidden at once; it does not wait for either response.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void srollToBottom() {
        requestMeetingHistories();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REFRESH_LIST:
                break;
            // Request code 1 posts an UpdateUI event; REFRESH_LIST and any other code need nothing
            // here.
            case 1: {
                EventBus.getDefault().post(new MeetingEvent.UpdateUI(true));
                break;
            }
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(io.rong.callkit.zj.meeting.MeetingEvent.DisconnectEvent disconnectEvent) {
        this.finish();
        overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.GetMeetingScheduleInfo getMeetingScheduleInfo) {
        // Ends the loading started in openMeetingDetails, whether or not the request succeeded.
        cancelLoading();
        if (getMeetingScheduleInfo.isSuccess()) {
            MeetingOrderInfo meetingOrderInfo = getMeetingScheduleInfo.getMeetingOrderInfo();
            // The source type is set to meeting before formatting, then handleMeetingClick opens
            // the detail screen.
            meetingOrderInfo.setSourceType(MeetingEnum.SOURCE_TYPE_MEETING.code);
            handleMeetingClick(meetingOrderInfo);
        } else {
            ToastUtil.showToast(getMeetingScheduleInfo.getErrorMessage());
        }
    }


}
