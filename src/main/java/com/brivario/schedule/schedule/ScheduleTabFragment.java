/*
 * Shows a month calendar above a one-day timeline and keeps the timeline's entries in step with
 * the selected day. Selecting a day, or the initial selection at view creation, stores it in
 * currentCalendar, posts a SelectCalendarEvent and calls requestScheduleData, which asks
 * MeetingTask for that day's entries. The list comes back as a MeetingEvent.ScheduleEvent on the
 * main thread and is handed to the adapter and kept in scheduleEventInfoList. Work-notice IM
 * messages and UpdateUI events trigger the same refresh. Tapping an entry requests its details,
 * which the detail-event handlers open only while the fragment is resumed; tapping an empty slot
 * builds a MeetingOrderInfo and opens the create screen. EventBus registration and the IM listener
 * are added in onCreateView and removed in onDestroyView, so the two must stay paired.
 */
package com.brivario.schedule.schedule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.brivario.schedule.MeetingEvent;
import com.brivario.schedule.R;
import com.brivario.schedule.ScheduleEvent;
import com.brivario.schedule.adapter.ScheduleAdapter;
import com.brivario.schedule.adapter.model.MeetingEnum;
import com.brivario.schedule.adapter.model.MeetingInviteInfo;
import com.brivario.schedule.adapter.model.MeetingOrderInfo;
import com.brivario.schedule.adapter.model.ScheduleEventInfo;
import com.brivario.schedule.adapter.model.ScheduleOrderInfo;
import com.brivario.schedule.meeting.MeetingOrderActivity;
import com.brivario.schedule.meeting.MeetingTask;
import com.brivario.schedule.utils.MeetingOrderInfoUtils;
import com.brivario.schedule.utils.ScheduleConst;
import com.brivario.schedule.utils.TimeUtil;
import com.brivario.schedule.widget.scheduleview.widget.ScheduleEdit;
import com.brivario.schedule.widget.scheduleview.widget.ScheduleItem;
import com.brivario.schedule.widget.scheduleview.widget.ScheduleView;

import io.rong.imkit.IMCenter;
import io.rong.imkit.message.WorkNoticeContentMessage;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalDate;
import org.joda.time.Period;

/**
 * 日程表表盘主页面
 */
public class ScheduleTabFragment extends BaseFragment implements NoDoubleClickListener, CalendarView.OnCalendarSelectListener,
        CalendarView.OnMonthChangeListener {

    private static final String TAG = "ScheduleTabFragment";
    /**
     * Request code passed to MeetingOrderActivity.startActivityForResult; onActivityResult only
     * delegates to the superclass.
     */
    private static final int UPDATE_UI = 1;
    private NestedScrollView scrollLayout;
    //日历表盘
    private CalendarView calendarView;
    /**
     * Day whose entries are shown; null until initCalendarView runs, and while null
     * requestScheduleData and the create-click listener do nothing.
     */
    private Calendar currentCalendar;
    /**
     * Root view cached across onCreateView calls: it is inflated only once, but the schedule view
     * setup and the IM listener are applied again on every call.
     */
    private View view;

    /**
     * Mirrors the list last given to the adapter; both item listeners index into it by position,
     * so it must be replaced together with adapter.setList.
     */
    private List<ScheduleEventInfo> scheduleEventInfoList = new ArrayList<>();
    private ScheduleAdapter adapter;

    private ScheduleView scheduleView;

    /**
     * Kept so onDestroyView can remove exactly the instance that was added.
     */
    private RongIMClient.OnReceiveMessageWrapperListener receiveMessageListener;

    public ScheduleTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unregistered in onDestroyView; EventBus throws if the same subscriber registers twice,
        // so the two calls must stay paired.
        EventBus.getDefault().register(this);
        if (view == null) {
            view = inflater.inflate(R.layout.rce_fr_schedule_calendar, container, false);
        }
        // Reads child views from view, so it must run after inflation.
        initScheduleView();
        initListener();

        return view;

    }

    private void initListener() {
        receiveMessageListener = new RongIMClient.OnReceiveMessageWrapperListener() {

            @Override
            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                // Only work-notice messages are considered; any other content is ignored.
                if (message.getContent() instanceof WorkNoticeContentMessage) {
                    WorkNoticeContentMessage msgContent = (WorkNoticeContentMessage) message.getContent();
                    String msgStr = msgContent.getTitle();
                    if (TextUtils.isEmpty(msgStr)) {
                        return false;
                    }
                    //收到日程表的系统通知，刷新页面
                    if (FeatureConfigManager.getInstance().isMeetingNoticeRobotId(message.getSenderUserId())
                            || msgStr.contains("日程")) {
                        requestScheduleData();
                    }

                }
                // Returns false for every message, matched or not.
                return false;
            }
        };
        IMCenter.getInstance().addOnReceiveMessageListener(receiveMessageListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if (receiveMessageListener != null) {
            IMCenter.getInstance().removeOnReceiveMessageListener(receiveMessageListener);
            // Cleared so a repeated onDestroyView does not try to remove it again.
            receiveMessageListener = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the first data request happens here, once the calendar's
        // selected day is known.
        initCalendarView(view);
    }

    private void requestScheduleData() {
        // The IM listener can fire at any time, so a detached fragment skips the request.
        if (!isAdded()) {
            return;
        }
        if (currentCalendar == null) {
            return;
        }
        //开始时间
        String beginDate = null;
        String endDate = null;
        int year = currentCalendar.getYear();
        int month = currentCalendar.getMonth();
        int day = currentCalendar.getDay();
        //开始时间和结束时间是前闭后开
        if (TimeUtil.getLocalDate(year, month, day) != null) {
            beginDate = Objects.requireNonNull(TimeUtil.getLocalDate(year, month, day)).format(DateTimeFormatter.ISO_LOCAL_DATE);
            endDate = Objects.requireNonNull(TimeUtil.getLocalDate(year, month, day)).plusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE);
        }
        // The gateway-domain account is sent with the request along with the range.
        String wayDomain = CacheManager.getInstance().getCacheGetWayDomainAccount();
        Log.d(TAG, "更新日程表requestScheduleData: beginDate:"  + beginDate);
        //获取日程信息
        MeetingTask.getInstance().requestScheduleList(beginDate, endDate, wayDomain);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    private void initCalendarView(View view) {
        calendarView = (CalendarView) view.findViewById(R.id.calendarView);
        calendarView.setOnCalendarSelectListener(this);
        calendarView.setOnMonthChangeListener(this);
        // The calendar's initial selection becomes currentCalendar before the first request below.
        currentCalendar = calendarView.getSelectedCalendar();
        Log.d(TAG, "onEventMainThread: year initCalendarView: ");
        // Posts the calendar's current date values rather than currentCalendar's fields.
        EventBus.getDefault().post(new ScheduleEvent.SelectCalendarEvent(calendarView.getCurYear(), calendarView.getCurMonth(), calendarView.getCurDay()));
        requestScheduleData();
    }

    private void initScheduleView() {
        scrollLayout = view.findViewById(R.id.scroll_layout);
        scheduleView = (ScheduleView) view.findViewById(R.id.schedule_view);
        // The current-time line is drawn only when the selected day is today.
        scheduleView.setOnlyTodayShowCurrentTime(true);
        scheduleView.setOnCreateClickListener(new OnCreateClickListener());
        scheduleView.setOnItemClickListener(new OnItemClickListener());
        scheduleView.setOnItemChangeListener(new onItemChangeListener());

        scrollLayout.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            }
        });
        scheduleView.setOverTimeCanCreate(true);
        // The adapter draws scheduleView's items; it gets its data in the ScheduleEvent handler.
        adapter = new ScheduleAdapter(scheduleView);
        scheduleView.setAdapter(adapter);
    }

    /**
     * 重置本地时间
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only the day of the month is read from the device clock.
        int currentDate = java.util.Calendar.getInstance().get(java.util.Calendar.DATE);
        // If the day of the month has changed since the calendar last set its date, for example
        // from 14 to 15 after midnight, the calendar's today is refreshed and scrolled to.
        if (calendarView != null && calendarView.getCurDay() != currentDate) {
            SLog.i("Teams-Log", TAG, "更新当天日期：calendarView.updateCurrentDate()");
            calendarView.updateCurrentDate();
            calendarView.scrollToCurrent(true);
        }
    }

    /**
     * 点击日程表空白处，按选中的时间段创建日程
     */
    private void handleCreate(ScheduleEdit scheduleEdit) {
        MeetingOrderInfo info = new MeetingOrderInfo();
        info.setSourceType(MeetingEnum.SOURCE_TYPE_SCHEDULE.code);
        // -1 keeps a meeting type from an earlier create out of this one.
        info.setMeetingType(-1);//确保创建时，不会带前一个给的id

        Period startPeriod = scheduleEdit.getEditStartPeriod();
        //开始时间
        info.setStartOrderDateStr(TimeUtil.DateToString(new Date(currentCalendar.getTimeInMillis()), "yyyy-MM-dd"));
        int startHour = startPeriod.getHours();
        int startMinute = startPeriod.getMinutes();
        // transTrueTime turns minute values of 60 or -60 into whole hours before formatting, for
        // example 9 h and 60 min becomes "10:00".
        int[] startTimes = transTrueTime(startHour, startMinute);
        info.setStartOrderTimeStr(String.format("%02d:%02d", startTimes[0], startTimes[1]));
        Date startDate = new Date(currentCalendar.getTimeInMillis());
        java.util.Calendar startCalendar = java.util.Calendar.getInstance();
        startCalendar.setTime(startDate);
        // java.util.Calendar numbers days from 1 for Sunday to 7 for Saturday; TimeUtil.formatWeek
        // receives that value.
        int startWeek = startCalendar.get(java.util.Calendar.DAY_OF_WEEK);
        info.setStartOrderWeek(TimeUtil.formatWeek(startWeek));//星期几

        //结束时间
        Period endPeriod = scheduleEdit.getEditEndPeriod();
        int endHour = endPeriod.getHours();
        int endMinute = endPeriod.getMinutes();
        int[] endTimes = transTrueTime(endHour, endMinute);
        info.setEndOrderDateStr(TimeUtil.DateToString(new Date(currentCalendar.getTimeInMillis()), "yyyy-MM-dd"));
        info.setEndOrderTimeStr(String.format("%02d:%02d", endTimes[0], endTimes[1]));
        // The end day is the start day, so the start weekday is reused.
        info.setEndOrderWeek(TimeUtil.formatWeek(startWeek));
        //出席人员
        info.setInvitee(getMeetingPeopleMe());
        info.setSourceType(MeetingEnum.SOURCE_TYPE_SCHEDULE.code);
        java.util.Calendar selectCalendar = java.util.Calendar.getInstance();
        // getMonth() - 1 converts the calendar view's 1-based month to java.util.Calendar's
        // zero-based month; the uncorrected start hour and minute are used here.
        selectCalendar.set(currentCalendar.getYear(), currentCalendar.getMonth() - 1, currentCalendar.getDay(), startHour, startMinute, 0);
        // True when the chosen start lies before the current device time; the create screen
        // receives it as isCreatePast.
        boolean isCreatePast = selectCalendar.getTimeInMillis() < System.currentTimeMillis();
        MeetingOrderActivity.startActivityForResult(this, info, MeetingEnum.MEETING_CREATE.code, isCreatePast, UPDATE_UI);
        RadarUtils.getInstance().onEvent("click_schedule_add_from_list");
    }

    /**
     * 日程条目点击
     */
    private void handleScheduleClick(ScheduleOrderInfo info) {
        if (info == null) {
            return;
        }
        // Schedule and meeting data come in different shapes; both are turned into
        // MeetingOrderInfo before the detail screen opens.
        MeetingOrderInfo scheduleInfo = MeetingOrderInfoUtils.combineScheduleToMeetingOrderInfo(info);
        ScheduleDetailActivity.startActivity(getActivity(), scheduleInfo, true);
    }

    /**
     * 会议条目点击，与日程收到的接口数据不同，需要分开处理，统一封装MeetingOrderInfo给明细页面
     */
    private void handleMeetingClick(MeetingOrderInfo info) {
        if (info == null) {
            return;
        }
        MeetingOrderInfo scheduleInfo = MeetingOrderInfoUtils.combineMeetingOrderInfoToSelf(info);
        ScheduleDetailActivity.startActivity(getActivity(), scheduleInfo, true);
    }

    /**
     * 参会人默认取自己
     */
    private List<MeetingInviteInfo> getMeetingPeopleMe() {
        List<MeetingInviteInfo> seledIds = new ArrayList<>();
        MeetingInviteInfo inviteeInfo = new MeetingInviteInfo();
        // The current user's staff record supplies the display name and portrait.
        StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
        inviteeInfo.setMdmCode(CacheTask.getInstance().getAccount());
        inviteeInfo.setTargetId(CacheTask.getInstance().getAccount());
        // The id is the gateway-domain account, while mdmCode and targetId use the plain account.
        inviteeInfo.setId(CacheManager.getInstance().getCacheGetWayDomainAccount());
        inviteeInfo.setName(myStaffInfo.getName());
        inviteeInfo.setPortraitUrl(myStaffInfo.getPortraitUrl());
        inviteeInfo.setInviteeType(ScheduleConst.SelectIdType.STAFF);
        seledIds.add(inviteeInfo);
        return seledIds;
    }


    /**
     * Builds a marker day for the calendar view; the color applies only to this day, and the text
     * becomes its scheme label.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int color, String text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);//如果单独标记颜色、则会使用这个颜色
        calendar.setScheme(text);
        return calendar;
    }


    @Override
    public void onCalendarOutOfRange(Calendar calendar) {
    }

    @Override
    public void onMonthChange(int year, int month) {
    }

    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        //更新当前的日历
        currentCalendar = calendar;
        Log.d(TAG, ":onEventMainThread: year onCalendarSelect: ");
        EventBus.getDefault().post(new ScheduleEvent.SelectCalendarEvent(calendar.getYear(), calendar.getMonth(), calendar.getDay()));

        //更新当前的时间表盘
        scheduleView.setSelectedDate(LocalDate.fromDateFields(new Date(currentCalendar.getTimeInMillis())));
        //刷新日程表
        requestScheduleData();
    }

    @Override
    public void onNoDoubleClick(View v) {

    }

    public void backToday() {
        // Does nothing before initCalendarView has set calendarView.
        if (calendarView != null) {
            calendarView.scrollToCurrent(true);
        }
    }

    class WorkNoticeInfo {
        public String typeId;
        public String source;
    }

    /**
     * MONTH is zero-based, hence the +1: 9:05 on the 7th of the third month gives "Event of 09:05
     * 3/7".
     */
    protected String getEventTitle(java.util.Calendar calendar) {
        return String.format("Event of %02d:%02d %s/%d", calendar.get(java.util.Calendar.HOUR_OF_DAY), calendar.get(java.util.Calendar.MINUTE),
                calendar.get(java.util.Calendar.MONTH) + 1, calendar.get(java.util.Calendar.DAY_OF_MONTH));
    }


    static class SchemeStyle {
        public String name;
        public int color;

        public SchemeStyle(String name, int color) {
            this.name = name;
            this.color = color;
        }
    }

    //=======================日程状态===========================================

    class SchemeData {
        public int year;
        public int month;
        public int day;
        public int status;

        /**
         * An empty status becomes -1; a non-numeric one makes Integer.valueOf throw
         * NumberFormatException.
         */
        public SchemeData(int year, int month, int day, String status) {
            this.year = year;
            this.month = month;
            this.day = day;
            if (!TextUtils.isEmpty(status)) {
                this.status = Integer.valueOf(status);
            } else {
                this.status = -1;
            }
        }
    }

    public CalendarView getCalendarView() {
        return calendarView;
    }


    /**
     * Null until onViewCreated has run initCalendarView.
     */
    public Calendar getCurrentCalendar() {
        return currentCalendar;
    }

    /**
     * 获取日程表的日程信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.ScheduleEvent event) {
        if (event.isSuccess()) {
            Log.d(TAG, "更新日程表onEventMainThread:  日程信息列表");
            //日程信息列表
            scheduleEventInfoList = event.getScheduleEventInfoList();
            adapter.setList(scheduleEventInfoList);
        } else {
            ToastUtil.showToast(event.getErrorMessage());
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.UpdateUI event) {
        if (event.isSuccess()) {
            Log.d(TAG, "更新日程表onEventMainThread: " + GsonUtil.getInstance().objToJson(event));
            // A successful update re-fetches the selected day rather than patching the list in
            // place.
            requestScheduleData();
        } else {
            ToastUtil.showToast(event.getErrorMessage());
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.GetMeetingScheduleInfo event) {
        //如果当前不是选中页，则直接丢弃
        if (!isResumed()) {
            return;
        }
        if (event.isSuccess()) {
            SLog.d("Teams-Log", TAG, "点击通知消息 ScheduleTabFragment会议明细请求成功，跳转会议日程页面");
            MeetingOrderInfo meetingOrderInfo = event.getMeetingOrderInfo();
            // Marked as meeting-sourced before conversion so the detail screen treats it as a
            // meeting.
            meetingOrderInfo.setSourceType(MeetingEnum.SOURCE_TYPE_MEETING.code);
            handleMeetingClick(meetingOrderInfo);
        } else {
            // With code 12053 the day's list is re-requested before the error toast is shown.
            if (event.getCode() == 12053) {
                //错误码为12053时，刷新页面
                requestScheduleData();
            }
            ToastUtil.showToast(event.getErrorMessage());

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.GetScheduleInfo event) {
        //如果当前不是选中页，则直接丢弃
        if (!isResumed()) {
            return;
        }
        if (event.isSuccess()) {
            SLog.d("Teams-Log", TAG, "点击通知消息 scheduleTabFragment日程明细请求成功，跳转日程页面");
            // handleScheduleClick returns early when the info is null.
            handleScheduleClick(event.getScheduleOrderInfo());
        } else {
            ToastUtil.showToast(event.getErrorMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 计算新规定时间
     * -60分的，分钟变为0，小时-1
     * 60分的，分钟变为0，小时+1
     *
     * @return 新规定时间的时、分数组 = int[hour，Minute]
     */
    private int[] transTrueTime(int startHour, int startMinute) {
        // Traces: (9, 60) becomes (10, 0); (10, -60) becomes (9, 0); (9, 30) gives 570 total
        // minutes, so hour 570 / 60 = 9 and minute 570 % 60 = 30.
        if (startMinute == -60) {
            startHour = startHour - 1;
            startMinute = 0;
        } else if (startMinute == 60) {
            startHour = startHour + 1;
            startMinute = 0;
        }
        int hour = 0, minute = 0;
        int totalMinute = startHour * 60 + startMinute;
        hour = totalMinute / 60;
        if (totalMinute == 60) {
            hour = 1;
        }
        minute = totalMinute % 60;
        return new int[]{hour, minute};

    }

    class onItemChangeListener implements Function2<ScheduleItem, Integer, Unit> {

        @Override
        public Unit invoke(ScheduleItem item, Integer position) {
            ScheduleEventInfo info = scheduleEventInfoList.get(position);

            // The toast text is built from the item's visible content; position must be within
            // scheduleEventInfoList or the lookup above throws IndexOutOfBoundsException.
            String tips = String.format(getString(R.string.rce_change_txt), item.getTvContent().getText().toString());
            ToastUtil.showToast(tips);
            return null;
        }
    }

    class OnCreateClickListener implements NoDoubleClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            // Clicks on any view other than a ScheduleEdit, or before a day is selected, are
            // ignored.
            if (v instanceof ScheduleEdit && currentCalendar != null) {
                ScheduleEdit scheduleEdit = (ScheduleEdit) v;
                handleCreate(scheduleEdit);
            }
        }
    }


    class OnItemClickListener implements Function2<ScheduleItem, Integer, Unit> {

        @Override
        public Unit invoke(ScheduleItem scheduleItem, Integer position) {
            //防止拖拽时被点击
            if (!KeyBoardUtil.isFastDoubleClick(position + "")) {
                ScheduleEventInfo info =  scheduleEventInfoList.get(position);
                int scheduleId = info.getScheduleId();
                String meetingType = info.getMeetingType();
                int sourceType = info.getSourceType();
                Log.d(TAG, "日程invoke: scheduleId："  + scheduleId
                + " meetingType:"+ meetingType
                        + "  sourceType:" + sourceType
                        );
                //获取日程明细
                MeetingTask.getInstance().requestScheduleOrderInfo(String.valueOf(scheduleId), sourceType, meetingType);
            }
            return null;
        }
    }
}
