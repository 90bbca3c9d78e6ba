/*
 * Shows one meeting room's bookings for a chosen day on a timeline and lets the user open an
 * existing booking or start a new one. The launch extras carry the room, an optional no-sign-in
 * penalty and the first day to show. createApp reads the penalty and room before building the
 * timeline and calendar. Selecting a calendar day stores curCalendar, retitles the screen and asks
 * MeetingTask for that day's bookings; results come back as EventBus events on the main thread and
 * refill the adapter. Tapping a booking either fetches full order details or builds a read-only
 * order locally, and tapping an empty slot builds a new order unless the penalty blocks it.
 */
package com.brivario.schedule.meeting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.ReflectUtils;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;
import com.haibin.calendarview.WeekBar;
import com.brivario.schedule.MeetingEvent;
import com.brivario.schedule.R;
import com.brivario.schedule.adapter.ScheduleMeetingRoomBookingAdapter;
import com.brivario.schedule.adapter.model.MeetingEnum;
import com.brivario.schedule.adapter.model.MeetingInviteInfo;
import com.brivario.schedule.adapter.model.MeetingOrderInfo;
import com.brivario.schedule.schedule.ScheduleDetailActivity;
import com.brivario.schedule.utils.ScheduleConst;
import com.brivario.schedule.utils.TimeUtil;
import com.brivario.schedule.widget.scheduleview.widget.ScheduleEdit;
import com.brivario.schedule.widget.scheduleview.widget.ScheduleItem;
import com.brivario.schedule.widget.scheduleview.widget.ScheduleView;

import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;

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
 * Acts as its own click, day-select and month-change listener; only the day-select callback drives
 * loading.
 */
public class MeetingRoomDetailsActivity extends BaseActivity implements NoDoubleClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnMonthChangeListener {
    /**
     * Request code used when launching the booking-creation screen from handleCreate.
     */
    private static final int UPDATE_UI = 1;
    private LinearLayout llTitleContainer;
    private ImageView ivArrow;
    private ScheduleView scheduleView;
    private TextView tvTitle;
    private CalendarView calendarView;
    private CalendarLayout calendarLayout;
    /**
     * Starts false because initCalendarView collapses the calendar; onNoDoubleClick flips it on
     * each title tap.
     */
    private boolean isCalendarViewVisible = false;
    /**
     * Backs the timeline adapter, and item-click positions index into it, so it must match what
     * the adapter draws. It is cleared before each reload and replaced by the list from each
     * booking-list event.
     */
    private List<MeetingRoomBookingInfo> meetingRoomBookingInfoList = new ArrayList<>();
    private ScheduleMeetingRoomBookingAdapter adapter;

    /**
     * Day last picked in the calendar; null until the first onCalendarSelect, and create taps are
     * ignored while it is null.
     */
    private Calendar curCalendar;

    private int roomId;
    private String roomName;
    private String roomAreaId;
    private String roomFloorId;
    private String roomRemark;
    private String roomFloorName;
    private String roomAreaName;
    private MeetingRoomBookingList meetingRoomBookingList;
    private NoSignInPunishInfo noSignInPunishInfo;
    private String forbidCreateScheduleHint;
    /**
     * Defaults to true, so a missing penalty extra allows booking; it becomes false only when the
     * penalty is triggered and booking is not allowed.
     */
    private boolean isCanCreateSchedule = true;

    private Period scheduleItemStartPeriod;
    private Period scheduleItemEndPeriod;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // Registered before any request is sent, so the booking-list, order-detail and UpdateUI
        // results reach the @Subscribe handlers; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        setContentView(R.layout.rce_schedule_meetingroom_details);
        // The two readers of launch extras run first; initCalendarView runs last because the
        // calendar's selection callback uses scheduleView and the room ids read before it.
        initNoSignInPunish();
        initBottomLayout();
        initScheduleView();
        initCalendarView();
    }

    private void initNoSignInPunish() {
        // The penalty extra may be absent, in which case isCanCreateSchedule keeps its default of
        // true.
        noSignInPunishInfo = (NoSignInPunishInfo) getIntent().getSerializableExtra(ScheduleConst.INTENT_MEETING_FORBID_INFO);
        if (null != noSignInPunishInfo) {
            // 触发处罚机制
            if (noSignInPunishInfo.isDisclaimerStatus()) {
                // Penalty triggered but booking still permitted, so creation stays enabled.
                if (noSignInPunishInfo.isBookingStatus()) {
                    isCanCreateSchedule = true;

                } else {
                    isCanCreateSchedule = false;
                    String bookingBeginDate = noSignInPunishInfo.getBookingBeginDate();//禁止预定开始日期
                    String bookingEndDate = noSignInPunishInfo.getBookingEndDate();//禁止预定结束日期
                    // The range message needs both dates; if either is empty, the generic penalty
                    // text is used instead.
                    if (!TextUtils.isEmpty(bookingBeginDate) && !TextUtils.isEmpty(bookingEndDate)) {
                        forbidCreateScheduleHint = String.format(getString(R.string.rce_during_meeting_room_cannot_reserved), bookingBeginDate, bookingEndDate);
                    } else {
                        forbidCreateScheduleHint = getString(R.string.rce_not_sign_in_trigger_pinishment_mechanism);
                    }
                }
            } else {//未触发处罚机制
                isCanCreateSchedule = true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initScheduleView() {
        scheduleView = findViewById(R.id.schedule_view);
        scheduleView.setOnlyTodayShowCurrentTime(true);
        scheduleView.setOnCreateClickListener(new OnCreateClickListener());
        scheduleView.setOnItemClickListener(new OnItemClickListener());

        scheduleView.setOverTimeCanCreate(false);
        // The adapter starts on the empty list; booking-list events later swap its data through
        // setList.
        adapter = new ScheduleMeetingRoomBookingAdapter(scheduleView, meetingRoomBookingInfoList);
        scheduleView.setAdapter(adapter);
    }

    private void initBottomLayout() {
        // Precondition: the screen must be launched through startActivityForResult, because the
        // room extra is read here without a null check.
        meetingRoomBookingList = (MeetingRoomBookingList) getIntent().getSerializableExtra(ScheduleConst.INTENT_MEETING_ROOM_INFO);
        roomId = meetingRoomBookingList.getRoomId();
        roomName = meetingRoomBookingList.getRoom();
        roomAreaName = meetingRoomBookingList.getArea();
        roomFloorName = meetingRoomBookingList.getFloor();
        roomAreaId = meetingRoomBookingList.getAreaId();
        roomFloorId = meetingRoomBookingList.getFloorId();
        roomRemark = meetingRoomBookingList.getRemark();

        TextView meetingroom_name = findViewById(R.id.tv_meetingroom_name);
        TextView tv_meetingroom_area_and_floor = findViewById(R.id.tv_meetingroom_area_and_floor);
        meetingroom_name.setText(roomName);
        // Area and floor are shown as one "area-floor" label.
        tv_meetingroom_area_and_floor.setText(roomAreaName + "-" + roomFloorName);
    }

    private void initCalendarView() {
        calendarLayout = findViewById(R.id.calendarLayout);
        // Starts collapsed, which matches isCalendarViewVisible being false.
        calendarLayout.hideCalendarView();
        calendarView = findViewById(R.id.calendarView);

        calendarView.setOnCalendarSelectListener(this);
        calendarView.setOnMonthChangeListener(this);

        // Launch extras choose the first day shown; each one falls back to the calendar view's
        // current year, month or day when it is absent.
        int currentYear = getIntent().getIntExtra(ScheduleConst.INTENT_MEETING_YEAR, calendarView.getCurYear());
        int currentMonth = getIntent().getIntExtra(ScheduleConst.INTENT_MEETING_MONTH, calendarView.getCurMonth());
        int currentDay = getIntent().getIntExtra(ScheduleConst.INTENT_MEETING_DAY, calendarView.getCurDay());

        // Built only for the debug log below.
        String currentYearMonthDay = currentYear + "年" + currentMonth + "月" + currentDay + "日";
        Log.d(TAG, "initCalendarView: currentYearMonthDay:" + currentYearMonthDay);

        Calendar calendar = new Calendar();
        calendar.setYear(currentYear);
        calendar.setMonth(currentMonth);
        calendar.setDay(currentDay);
        long timeInMillis = calendar.getTimeInMillis();
        // tvTitle is assigned in onCreateActionBar, so the action bar must already exist when this
        // runs.
        tvTitle.setText(TimeUtil.formatTimeSimpleToStringByDefaultLocal(timeInMillis, getString(R.string.rce_year_month_day_with_text_bar)));
        calendarView.scrollToCalendar(currentYear, currentMonth, currentDay);

        // The week bar is read reflectively by its field name; the instanceof check also rejects a
        // null result, which leaves the default color.
        Object mWeekBar = ReflectUtils.getViewInnerField(calendarView, "mWeekBar");
        if (mWeekBar instanceof WeekBar) {
            ((WeekBar) mWeekBar).setBackgroundColor(getColor(R.color.rce_qr_color_f2f2f7));
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View view = actionBar.setActionBar(R.layout.rce_actionbar_meetingroom_details);
        IconBackgroundView imgbtnBack = view.findViewById(R.id.imgbtn_back);
        imgbtnBack.setOnClickListener(this);
        tvTitle = view.findViewById(R.id.tv_title);
        llTitleContainer = view.findViewById(R.id.ll_title_container);
        llTitleContainer.setOnClickListener(this);
        ivArrow = view.findViewById(R.id.iv_arrow);
    }

    @Override
    public void onNoDoubleClick(View v) {
        // Back closes the screen. Tapping the title toggles the month calendar and turns the arrow
        // to 0° when it opens and 180° when it closes.
        if (v.getId() == R.id.imgbtn_back) {
            finish();
        } else if (v.getId() == R.id.ll_title_container) {
            if (isCalendarViewVisible == false) {
                calendarLayout.showCalendarView();
                setRotation(ivArrow, 0);
                isCalendarViewVisible = true;
            } else {
                calendarLayout.hideCalendarView();
                setRotation(ivArrow, 180);
                isCalendarViewVisible = false;
            }
        }
    }


    private void setRotation(ImageView iv, int rotation) {
        // The pivot is set to the centre so the arrow turns in place.
        iv.setPivotX(iv.getWidth() / 2);
        iv.setPivotY(iv.getHeight() / 2);
        iv.setRotation(rotation);
    }


    /**
     * Packs what the screen reads on start: the date for initCalendarView, the penalty for
     * initNoSignInPunish and the room for initBottomLayout. The month must use the same numbering
     * as calendarView.getCurMonth(), its fallback.
     */
    public static void startActivityForResult(Activity mContext, MeetingRoomBookingList bookingList, NoSignInPunishInfo noSignInPunishInfo, int year, int month, int day, int requestCode) {
        Intent intent = new Intent(mContext, MeetingRoomDetailsActivity.class);
        intent.putExtra(ScheduleConst.INTENT_MEETING_YEAR, year);
        intent.putExtra(ScheduleConst.INTENT_MEETING_MONTH, month);
        intent.putExtra(ScheduleConst.INTENT_MEETING_DAY, day);
        intent.putExtra(ScheduleConst.INTENT_MEETING_FORBID_INFO, noSignInPunishInfo);
        intent.putExtra(ScheduleConst.INTENT_MEETING_ROOM_INFO, bookingList);
        mContext.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {

    }

    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        // Stored for handleCreate and requestMeetingRoomBookingList, which both build dates from
        // it.
        this.curCalendar = calendar;
        long timeInMillis = calendar.getTimeInMillis();
        tvTitle.setText(TimeUtil.formatTimeSimpleToStringByDefaultLocal(timeInMillis, getString(R.string.rce_year_month_day_with_text_bar)));
        // Converts via epoch millis into a Joda LocalDate so the timeline shows the same day.
        scheduleView.setSelectedDate(LocalDate.fromDateFields(new Date(curCalendar.getTimeInMillis())));
        // The bookings arrive later as a MeetingRoomBookingListInfo event, not as a return value.
        requestMeetingRoomBookingList();
    }

    @Override
    public void onMonthChange(int year, int month) {

    }


    /**
     * 获取会议信息详情
     *
     * @param id 预定id
     */
    private void requestMeetingRoomOrderInfo(String id) {
        // The details come back as a GetMeetingScheduleInfo event, which passes them on to
        // handleClick; the meeting type code is sent as a string.
        MeetingTask.getInstance().requestScheduleOrderInfo(id, MeetingEnum.SOURCE_TYPE_MEETING.code, "" + MeetingEnum.MEETING_TYPE_OFFLINE.code);
    }

    /**
     * Builds a one-entry invitee list holding the current user, so a new booking starts with its
     * creator invited; the name is empty when no staff info is cached.
     */
    private List<MeetingInviteInfo> getMeetingPeopleMe() {
        List<MeetingInviteInfo> result = new ArrayList<>();
        MeetingInviteInfo meetingInviteInfo = new MeetingInviteInfo();
        StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(CacheTask.getInstance().getAccount());
        meetingInviteInfo.setTargetId(CacheTask.getInstance().getUserId());
        meetingInviteInfo.setMdmCode(CacheTask.getInstance().getAccount());
        meetingInviteInfo.setId(CacheManager.getInstance().getCacheGetWayDomainAccount());
        meetingInviteInfo.setName(staffInfo != null ? staffInfo.getName() : "");
        meetingInviteInfo.setType("1");
        result.add(meetingInviteInfo);
        return result;
    }

    class OnItemClickListener implements Function2<ScheduleItem, Integer, Unit> {
        @Override
        public Unit invoke(ScheduleItem scheduleItem, Integer position) {
            // The position string is the debounce key passed to isFastDoubleClick.
            if (!KeyBoardUtil.isFastDoubleClick(position + "")) {
                // position indexes meetingRoomBookingInfoList, which must still hold the list the
                // adapter is drawing.
                MeetingRoomBookingInfo meetingRoomBookingInfo = meetingRoomBookingInfoList.get(position);
                String bookingId = meetingRoomBookingInfo.getBookingId();
                if (meetingRoomBookingInfo.isRelevantFlag()) {//跟我相关
                    requestMeetingRoomOrderInfo(bookingId);
                } else {
                    handleClickNoMe(meetingRoomBookingInfo);//跟我不相关
                }
            }
            return null;
        }
    }

    class OnCreateClickListener implements NoDoubleClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            // Only edit-box taps count, and only after a day has been selected, since handleCreate
            // builds its dates from curCalendar.
            if (v instanceof ScheduleEdit && null != curCalendar) {
                ScheduleEdit scheduleEdit = (ScheduleEdit) v;
                handleCreate(scheduleEdit);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingRoomBookingListInfo event) {
        List<MeetingRoomBookingList> meetingRoomBookingList = event.getMeetingRoomBookingList();
        // A null or empty result skips the update. Otherwise only the first entry is used, because
        // the request names a single room.
        if (meetingRoomBookingList != null && meetingRoomBookingList.size() > 0) {
            meetingRoomBookingInfoList = meetingRoomBookingList.get(0).getBooked();
            adapter.setList(meetingRoomBookingInfoList);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.GetMeetingScheduleInfo event) {
        // On failure only the server message is shown and nothing opens.
        if (event.isSuccess()) {
            MeetingOrderInfo meetingOrderInfo = event.getMeetingOrderInfo();
            handleClick(meetingOrderInfo);
        } else {
            ToastUtil.showToast(event.getErrorMessage());
        }
    }

    private void handleClick(MeetingOrderInfo meetingOrderInfo) {
        // The event may carry no order, in which case nothing opens.
        if (meetingOrderInfo == null) {
            return;
        }
        meetingOrderInfo.setSourceType(MeetingEnum.SOURCE_TYPE_MEETING.code);
        long startTime = meetingOrderInfo.getBeginTime();
        long endTime = meetingOrderInfo.getEndTime();
        Date startData = new Date(startTime);
        Date endData = new Date(endTime);
        // One java.util.Calendar is reused: set to the start to read its weekday, then set to the
        // end; the stored timestamps equal getBeginTime and getEndTime.
        java.util.Calendar instance = java.util.Calendar.getInstance();
        instance.setTime(startData);
        meetingOrderInfo.setStartTimestamp(instance.getTimeInMillis());
        int startDayOfWeek = instance.get(java.util.Calendar.DAY_OF_WEEK);
        instance.setTime(endData);
        meetingOrderInfo.setEndTimestamp(instance.getTimeInMillis());
        int endDayOfWeek = instance.get(java.util.Calendar.DAY_OF_WEEK);
        // Example: a begin time of 09:30 on a Monday gives the "yyyy-MM-dd" date, "09:30" and
        // formatWeek(2), since DAY_OF_WEEK counts Sunday as 1.
        meetingOrderInfo.setStartOrderDateStr(TimeUtil.DateToString(startData, "yyyy-MM-dd"));
        meetingOrderInfo.setStartOrderTimeStr(TimeUtil.DateToString(startData, "HH:mm"));
        meetingOrderInfo.setStartOrderWeek(TimeUtil.formatWeek(startDayOfWeek));
        meetingOrderInfo.setEndOrderDateStr(TimeUtil.DateToString(endData, "yyyy-MM-dd"));
        meetingOrderInfo.setEndOrderTimeStr(TimeUtil.DateToString(endData, "HH:mm"));
        meetingOrderInfo.setEndOrderWeek(TimeUtil.formatWeek(endDayOfWeek));
        // Opened with true here, and with false from handleClickNoMe for bookings the user is not
        // part of.
        ScheduleDetailActivity.startActivity(this, meetingOrderInfo, true);

    }


    private void handleCreate(ScheduleEdit scheduleEdit) {
        // A blocked user sees the penalty screen when a hint was built, and otherwise a generic
        // toast.
        if (isCanCreateSchedule) {
            MeetingOrderInfo MeetingOrder = new MeetingOrderInfo();
            Period editStartPeriod = scheduleEdit.getEditStartPeriod();
            Log.d(TAG, "handleCreate: 当前时间：" + curCalendar.getTimeInMillis());
            // The start date comes from curCalendar's millis, while the end date below is
            // formatted from its year, month and day fields; both name the selected day.
            String startDate = TimeUtil.DateToString(new Date(curCalendar.getTimeInMillis()), "yyyy-MM-dd");
            MeetingOrder.setStartOrderDateStr(startDate);
            // Timeline periods can report minutes of ±60; transTrueTime normalises them, so 9 h 60
            // min becomes "10:00".
            int[] startTimeArray = transTrueTime(editStartPeriod.getHours(), editStartPeriod.getMinutes());
            String startTime = String.format("%02d:%02d", startTimeArray[0], startTimeArray[1]);
            MeetingOrder.setStartOrderTimeStr(startTime);
            // Timestamps are built by the common-util TimeUtil from the date and time strings just
            // formed.
            MeetingOrder.setStartTimestamp(cn.rongcloud.common.util.TimeUtil.convertToTimestamp(startDate, startTime));
            java.util.Calendar instance = java.util.Calendar.getInstance();
            Date startData = new Date(curCalendar.getTimeInMillis());
            instance.setTime(startData);
            int startDayOfWeek = instance.get(java.util.Calendar.DAY_OF_WEEK);
            MeetingOrder.setStartOrderWeek(TimeUtil.formatWeek(startDayOfWeek));

            Period editEndPeriod = scheduleEdit.getEditEndPeriod();
            String endDate = String.format("%04d-%02d-%02d", curCalendar.getYear(), curCalendar.getMonth(), curCalendar.getDay());
            MeetingOrder.setEndOrderDateStr(endDate);
            int[] endTimeArray = transTrueTime(editEndPeriod.getHours(), editEndPeriod.getMinutes());
            String endTime = String.format("%02d:%02d", endTimeArray[0], endTimeArray[1]);
            MeetingOrder.setEndOrderTimeStr(endTime);
            MeetingOrder.setEndOrderWeek(TimeUtil.formatWeek(startDayOfWeek));//结束时间用开始时间的星期
            MeetingOrder.setEndTimestamp(cn.rongcloud.common.util.TimeUtil.convertToTimestamp(endDate, endTime));

            // The creator is added in advance as the only invitee.
            MeetingOrder.setInvitee(getMeetingPeopleMe());
            MeetingOrder.setRoomId(meetingRoomBookingList.getRoomId());
            MeetingOrder.setRoomName(roomName);
            MeetingOrder.setRoomAreaName(roomAreaName);
            MeetingOrder.setRoomFloorName(roomFloorName);
            MeetingOrder.setRoomAreaId(roomAreaId);
            MeetingOrder.setRoomFloorId(roomFloorId);
            MeetingOrder.setRemark(roomRemark);

            MeetingOrder.setMeetingType(MeetingEnum.MEETING_TYPE_OFFLINE.code);
            MeetingOrder.setSourceType(MeetingEnum.SOURCE_TYPE_MEETING.code);
            Log.d(TAG, "handleCreate:当前时间 " + MeetingOrder.toString());
            // UPDATE_UI is passed as the request code; the day is reloaded when an UpdateUI event
            // arrives.
            MeetingOrderActivity.startActivityForResult(this, MeetingOrder, MeetingEnum.MEETING_CREATE.code, UPDATE_UI); //跳转创建

        } else {
            if (!TextUtils.isEmpty(forbidCreateScheduleHint)) {
                MeetingForbidCreate.startActivity(this, forbidCreateScheduleHint);
            } else {
                ToastUtil.showToast(R.string.qf_txt_can_not_book_meeting_room_reason);
            }
        }

    }

    private void requestMeetingRoomBookingList() {
        // Empties the current list before the request; the event handler then supplies the new
        // one.
        meetingRoomBookingInfoList.clear();
        int year = curCalendar.getYear();
        int month = curCalendar.getMonth();
        int day = curCalendar.getDay();
        String startDate = null;
        String endDate = null;
        // Queries one day: the start is the selected date and the end is the next day, both in ISO
        // yyyy-MM-dd form. If getLocalDate returns null, both stay null and are sent that way.
        if (TimeUtil.getLocalDate(year, month, day) != null) {
            startDate = Objects.requireNonNull(TimeUtil.getLocalDate(year, month, day)).format(DateTimeFormatter.ISO_LOCAL_DATE);
            endDate = Objects.requireNonNull(TimeUtil.getLocalDate(year, month, day)).plusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE);
        }

        MeetingTask.getInstance().requestMeetingRoomBookingList(roomId + "", roomAreaId, roomFloorId, startDate, endDate, false);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.UpdateUI event) {
        if (event.isSuccess()) {
            requestMeetingRoomBookingList();
        } else {
            ToastUtil.showToast(event.getErrorMessage());
        }
    }

    /**
     * Returns {hour, minute}, with minutes 0–59 for a non-negative total. Examples: (10, -60) →
     * (9, 0); (9, 60) → (10, 0); (9, 75) → total 615 → (10, 15).
     */
    private int[] transTrueTime(int hour, int minute) {
        // 分钟数和小时数的修正
        if (minute == -60) {
            // 如果分钟是负60，则小时减1，分钟变为0
            hour -= 1;
            minute = 0;
        } else if (minute == 60) {
            // 如果分钟是正60，则小时加1，分钟变为0
            hour += 1;
            minute = 0;
        }

        // 计算修正后的总分钟数
        int totalMinutes = hour * 60 + minute;
        // 计算修正后的小时数
        int correctedHour = totalMinutes / 60;
        // 计算修正后的分钟数
        int correctedMinute = totalMinutes % 60;

        // 返回修正后的小时和分钟
        return new int[]{correctedHour, correctedMinute};
    }


    /**
     * Builds a display-only order from the timeline row for bookings that do not involve the user,
     * without a server call.
     */
    private void handleClickNoMe(MeetingRoomBookingInfo meetingRoomBookingInfo) {
        if (meetingRoomBookingInfo == null) {
            return;
        }
        try {

            String sponsorName = meetingRoomBookingInfo.getSponsorName();//发起人
            String sponsor = meetingRoomBookingInfo.getSponsor();
            String start_date = meetingRoomBookingInfo.getBookingDate();
            String start_time = meetingRoomBookingInfo.getBeginTime();
            String end_date = meetingRoomBookingInfo.getBookingDate();//结束日期与预定日期相同
            String end_time = meetingRoomBookingInfo.getEndTime();

            MeetingOrderInfo MeetingOrderInfo = new MeetingOrderInfo();
            MeetingOrderInfo.setTitle(sponsorName + getString(R.string.qf_txt_reserved_meeting_room));
            MeetingOrderInfo.setSourceType(MeetingEnum.SOURCE_TYPE_MEETING.code);
            MeetingOrderInfo.setMeetingType(MeetingEnum.MEETING_TYPE_OFFLINE.code);
            MeetingOrderInfo.setRoomName(meetingRoomBookingInfo.getName());
            MeetingOrderInfo.setStartOrderDateStr(start_date);
            MeetingOrderInfo.setStartOrderTimeStr(start_time);
            MeetingOrderInfo.setEndOrderDateStr(end_date);
            MeetingOrderInfo.setEndOrderTimeStr(end_time);
            MeetingOrderInfo.setSponsorName(sponsorName);
            MeetingOrderInfo.setSponsorAccount(sponsor);
            // These row timestamps are replaced below by values parsed from the date and time
            // strings.
            MeetingOrderInfo.setStartTimestamp(meetingRoomBookingInfo.getStartTimestamp());
            MeetingOrderInfo.setEndTimestamp(meetingRoomBookingInfo.getEndTimestamp());
            String end_date_time = end_date + " " + end_time;
            String start_date_time = start_date + " " + start_time;
            // Parses "yyyy-MM-dd HH:mm" strings built from the booking date plus the begin and end
            // times, so both ends fall on the booking date.
            long startTime = TimeUtil.StringToDate(start_date_time, "yyyy-MM-dd HH:mm").getTime();
            long endTime = TimeUtil.StringToDate(end_date_time, "yyyy-MM-dd HH:mm").getTime();
            long currentTime = System.currentTimeMillis();
            MeetingOrderInfo.setStartTimestamp(startTime);
            MeetingOrderInfo.setEndTimestamp(endTime);

            // Example: start 09:00, end 10:00 and now 10:00 gives in progress, because both bounds
            // are inclusive; 10:01 gives over.
            if (currentTime < startTime) { //该会议还未开始
                MeetingOrderInfo.setStatus(MeetingEnum.MEETING_STATUS_NO_START.code);
            } else if (currentTime >= startTime && currentTime <= endTime) { //该会议进行中
                MeetingOrderInfo.setStatus(MeetingEnum.MEETING_STATUS_ING.code);
            } else if (currentTime > endTime) {//该会议已结束
                MeetingOrderInfo.setStatus(MeetingEnum.MEETING_STATUS_OVER.code);
            }
            ScheduleDetailActivity.startActivity(this, MeetingOrderInfo, false);

        } catch (NumberFormatException e) {
            SLog.e("Teams-Log", TAG, e.getMessage());
        }

    }
}
