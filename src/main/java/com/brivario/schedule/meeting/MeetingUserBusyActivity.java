/*
 * Shows how busy the invitees of one meeting are around that meeting's time slot. createApp builds
 * the views in a fixed order: the schedule view showing the meeting as a single event, the hidden
 * calendar, and one header view plus one board column for each staff invitee. It then sends two
 * requests through MeetingTask. Results come back as EventBus events on the main thread. Busy
 * states toggle each header's badge and fill the summary text, and busy lists draw "busy" blocks
 * into the board columns. Views are matched to data by invitee index, which each column uses as
 * its view id, and the two horizontal scroll views mirror each other's position.
 */
package com.brivario.schedule.meeting;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.LanguageUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;
import com.brivario.schedule.MeetingEvent;
import com.brivario.schedule.R;
import com.brivario.schedule.adapter.ScheduleAdapter;
import com.brivario.schedule.adapter.model.MeetingEnum;
import com.brivario.schedule.adapter.model.MeetingInviteInfo;
import com.brivario.schedule.adapter.model.MeetingOrderInfo;
import com.brivario.schedule.adapter.model.MeetingUserBusyStates;
import com.brivario.schedule.adapter.model.MeetingUserState;
import com.brivario.schedule.adapter.model.ScheduleEventInfo;
import com.brivario.schedule.schedule.ScheduleDetailActivity;
import com.brivario.schedule.utils.ScheduleConst;
import com.brivario.schedule.utils.TimeUtil;
import com.brivario.schedule.widget.scheduleview.widget.ScheduleView;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalDate;
import org.joda.time.Period;

/**
 * 参会人忙闲状态页面
 */
public class MeetingUserBusyActivity extends BaseActivity
        implements NoDoubleClickListener,
        CalendarView.OnCalendarSelectListener,
        CalendarView.OnMonthChangeListener {

    private static final int UPDATE_UI = 0x01;
    /**
     * 检测是否忙碌
     */
    public static final int CODE_CHECK_BUSY = 0x2;
    /**
     * Row of per-staff-invitee FrameLayout columns, each with a view id equal to that invitee's
     * index in the order info's invitee list.
     */
    private LinearLayout userScheduleLayout;
    /**
     * The header scroll and the schedule scroll are kept at the same offset by the listeners set
     * in initUserListView.
     */
    private HorizontalScrollView userHeaderScroll;
    private HorizontalScrollView userScheduleScroll;
    /**
     * Row of inflated header views (portrait, name, busy badge), each with a view id equal to the
     * invitee index.
     */
    private LinearLayout userHeaderLayout;
    private ScheduleView scheduleView;
    private CalendarLayout calendarLayout;
    private TextView tvTitle;
    private ImageView ivArrow;
    private CalendarView calendarView;
    private boolean isCalendarViewVisible = false;
    private ScheduleAdapter adapter;
    /**
     * Holds the one event built from the order info; the same list instance is handed to the
     * adapter.
     */
    private List<ScheduleEventInfo> meetingEventList = new ArrayList<>();

    /**
     * The steps run in order: the layout must be set before the init methods call findViewById.
     * initScheduleView must run before initUserListView, because updatetUserListView later needs
     * scheduleView for distances. The requests go last so the columns exist when results arrive.
     * Registering on EventBus first lets the subscriber receive those results.
     */
    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.rce_schedule_meeting_user_busy);
        initScheduleView();
        initCalendarView();
        initUserListView();
        requestMeetingInviteeUserState();
        requestMeetingInviteeUserScheduleList();
    }

    /**
     * Pairs with the register call in createApp; without it EventBus keeps a reference to this
     * activity and keeps delivering events to it after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 更新UI
     */

    private void updatetUserListView(ArrayList<MeetingRoomBookingList> bookedInfos) {
        // Runs once the busy lists arrive. For each staff invitee it takes that invitee's column
        // by index and adds one positioned "busy" block for each booked interval.
        userScheduleLayout = (LinearLayout) findViewById(R.id.user_schedule_list_layout);
        MeetingOrderInfo orderInfo =
                (MeetingOrderInfo)
                        getIntent().getSerializableExtra(ScheduleConst.INTENT_MEETING_ORDER_INFO);
        if (orderInfo != null) {
            List<MeetingInviteInfo> invitee = orderInfo.getInvitee();
            if (invitee != null) {
                // The lists must line up: bookedInfos needs exactly one more entry than invitees,
                // and entry 0 is skipped. With 3 invitees, 4 entries are required, and invitee i
                // uses entry i + 1; any other count draws nothing.
                if (invitee.size() + 1 == bookedInfos.size() && scheduleView != null) {
                    for (int i = 0; i < invitee.size(); i++) {
                        if (invitee.get(i).getInviteeType()
                                == ScheduleConst.SelectIdType.STAFF) {
                            // Looks up the board column created in initUserListView with id i;
                            // non-staff indexes have no column, so the lookup returns null and is
                            // skipped.
                            FrameLayout userBoardLayout =
                                    (FrameLayout) userScheduleLayout.findViewById(i);
                            if (userBoardLayout != null) {
                                MeetingRoomBookingList bookingList =
                                        bookedInfos.get(i + 1);
                                List<MeetingRoomBookingInfo> booked =
                                        bookingList.getBooked();

                                for (MeetingRoomBookingInfo info : booked) {
                                    TextView busyView = new TextView(this);
                                    busyView.setText(R.string.qf_txt_busy);
                                    busyView.setGravity(Gravity.CENTER);
                                    busyView.setTextColor(Color.parseColor("#FFFFA557"));
                                    Drawable drawable = getResources().getDrawable(R.drawable.meeting_user_busy_tag);
                                    busyView.setBackground(drawable);
                                    String beginTime = info.getBeginTime();
                                    String endTime = info.getEndTime();
                                    long startTimestamp = info.getStartTimestamp();
                                    long endTimestamp = info.getEndTimestamp();

                                    // Only the timestamps are used for placement; beginTime and
                                    // endTime are read but not used in positioning.
                                    String formatBeginTime = TimeUtil.formatTimeSimpleToStringByDefaultLocal(startTimestamp,
                                            getString(R.string.rce_year_month_day_hour_seconds));
                                    String formatEndTime = TimeUtil.formatTimeSimpleToStringByDefaultLocal(endTimestamp,
                                            getString(R.string.rce_year_month_day_hour_seconds));

                                    String[] beginTimes = TimeUtil.getTimeSplit(formatBeginTime);
                                    String[] endTimes = TimeUtil.getTimeSplit(formatEndTime);

                                    // The second element of the split is treated as the clock
                                    // time; if either side lacks it the block is not drawn.
                                    if (!TextUtils.isEmpty(beginTimes[1]) && !TextUtils.isEmpty(endTimes[1])) {
                                        Period startPeriod = format(beginTimes[1]);
                                        Period endPeriod = format(endTimes[1]);
                                        // timeToDistance turns a time of day into a vertical pixel
                                        // offset in the schedule view. The block starts at the
                                        // begin offset, and its height is end minus begin. For
                                        // 09:00 to 10:30, the top sits at the 9h offset and the
                                        // height covers 1h30m.
                                        int topMargin = (int) scheduleView.timeToDistance(startPeriod, 0);
                                        int endMargin = (int) scheduleView.timeToDistance(endPeriod, 0);
                                        // Column width minus 4 dp on each side: 70 − 8 = 62 dp,
                                        // which matches the 4 dp left and right margins set below.
                                        int width = DensityUtils.dp2px(minItemWidth - 2 * 4);
                                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, endMargin - topMargin);
                                        lp.topMargin = topMargin;
                                        lp.rightMargin = DensityUtils.dp2px(4);
                                        lp.leftMargin = DensityUtils.dp2px(4);
                                        userBoardLayout.addView(busyView, lp);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Column width in dp shared by header views, board columns and busy blocks, so header and
     * column edges line up.
     */
    private static int minItemWidth = 70;

    private void initUserListView() {
        userHeaderScroll = (HorizontalScrollView) findViewById(R.id.scroll_header_container);
        userScheduleScroll = (HorizontalScrollView) findViewById(R.id.user_schedule_list);
        // Each listener scrolls the other view to the same offset. When the offset is already
        // equal, View.scrollTo does not fire a scroll change, so the mirroring stops after one
        // bounce.
        userHeaderScroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (userScheduleScroll != null) {
                    userScheduleScroll.scrollTo(scrollX, scrollY);
                }
            }
        });
        userScheduleScroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (userHeaderScroll != null) {
                    userHeaderScroll.scrollTo(scrollX, scrollY);
                }
            }
        });

        userHeaderLayout = (LinearLayout) findViewById(R.id.scroll_header_container_layout);
        userScheduleLayout = (LinearLayout) findViewById(R.id.user_schedule_list_layout);
        MeetingOrderInfo orderInfo =
                (MeetingOrderInfo)
                        getIntent().getSerializableExtra(ScheduleConst.INTENT_MEETING_ORDER_INFO);
        if (orderInfo != null) {
            List<MeetingInviteInfo> invitee = orderInfo.getInvitee();
            if (invitee != null) {
                // Every invitee index is visited, but only staff get a header and a column. Ids
                // therefore follow the invitee index and can have gaps, and refreshHeaderViewInfo
                // and updatetUserListView rely on the same index.
                for (int i = 0; i < invitee.size(); i++) {
                    MeetingInviteInfo inviteInfo = invitee.get(i);
                    if (inviteInfo.getInviteeType() == ScheduleConst.SelectIdType.STAFF) {
                        View headerView =
                                getLayoutInflater()
                                        .inflate(
                                                R.layout.schedule_invite_busy_container,
                                                null);
                        // Header and board column both get id i; they live in different parents,
                        // so findViewById on each layout finds the right one.
                        headerView.setId(i);
                        ImageView ivPortrait =
                                (ImageView)
                                        headerView.findViewById(
                                                R.id.iv_user_portrait);
                        String portraitUrl = inviteInfo.getPortraitUrl();
                        // With no portrait URL on the invitee, the URL is taken from the cached
                        // StaffInfo for its mdmCode; if neither exists, the image engine is given
                        // an empty or null URL.
                        if (TextUtils.isEmpty(portraitUrl)) {
                            String mdmCode = inviteInfo.getMdmCode();
                            StaffInfo staffInfo =
                                    UserDataCacheManager.getInstance()
                                            .getStaffInfo(mdmCode);
                            if (staffInfo != null) {
                                portraitUrl = staffInfo.getPortraitUrl();
                            }
                        }
                        GlideKitImageEngine.getInstance()
                                .loadCirclePortraitImage(
                                        ivPortrait.getContext(),
                                        portraitUrl,
                                        ivPortrait);

                        String id = inviteInfo.getId();
                        // Fills a missing id from the cached staff user id, writing it into this
                        // invitee object.
                        if (TextUtils.isEmpty(id)) {
                            StaffInfo staffInfo =
                                    UserDataCacheManager.getInstance().getStaffInfo(inviteInfo.getMdmCode());
                            if (staffInfo != null) {
                                inviteInfo.setId(staffInfo.getUserId());
                            }
                        }

                        TextView tvMeetingUser =
                                (TextView) headerView.findViewById(R.id.tv_meeting_user);
                        tvMeetingUser.setText(inviteInfo.getName());
                        tvMeetingUser.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams layoutParams =
                                new RelativeLayout.LayoutParams(DensityUtils.dp2px(minItemWidth),
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Only the first header gets a 60 dp left margin, shifting the whole
                        // header row right; board columns get no such margin.
                        if (i == 0) {
                            layoutParams.leftMargin = DensityUtils.dp2px(60);
                        }
                        headerView.setId(i);
                        userHeaderLayout.addView(headerView, layoutParams);

                        // Empty column for this invitee, full height, which updatetUserListView
                        // later fills with busy blocks.
                        FrameLayout userBoardLayout = new FrameLayout(this);
                        userBoardLayout.setId(i);
                        FrameLayout.LayoutParams layoutParams1 =
                                new FrameLayout.LayoutParams(DensityUtils.dp2px(minItemWidth),
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                        userScheduleLayout.addView(userBoardLayout, layoutParams1);
                    }
                }
            }
        }
    }


    /**
     * Builds a single ScheduleEventInfo from the intent's order info, with a fixed schedule id of
     * 1 and the offline meeting type. The order info is dereferenced without a null check, so the
     * extra must be present.
     */
    private void initScheduleView() {
        scheduleView = (ScheduleView) findViewById(R.id.schedule_view);
        scheduleView.setOnlyTodayShowCurrentTime(true);
        adapter = new ScheduleAdapter(scheduleView, meetingEventList);
        scheduleView.setAdapter(adapter);
        MeetingOrderInfo orderInfo =
                (MeetingOrderInfo)
                        getIntent().getSerializableExtra(ScheduleConst.INTENT_MEETING_ORDER_INFO);
        ScheduleEventInfo scheduleEvent = new ScheduleEventInfo();
        scheduleEvent.setBeginDate(orderInfo.getStartOrderDateStr());
        scheduleEvent.setEndDate(orderInfo.getEndOrderDateStr());
        scheduleEvent.setBeginTime(orderInfo.getStartOrderTimeStr());
        scheduleEvent.setEndTime(orderInfo.getEndOrderTimeStr());
        scheduleEvent.setStartTimestamp(orderInfo.getStartTimestamp());
        scheduleEvent.setEndTimestamp(orderInfo.getEndTimestamp());
        scheduleEvent.setScheduleId(1);
        scheduleEvent.setMeetingType("" + MeetingEnum.MEETING_TYPE_OFFLINE.code);
        scheduleEvent.setTitle(orderInfo.getTitle());
        scheduleEvent.setCreateBy(orderInfo.getSponsorAccount());
        scheduleEvent.setCreateName(orderInfo.getSponsorName());
        meetingEventList.add(scheduleEvent);
        adapter.setList(meetingEventList);
    }

    /**
     * Sets each staff header's busy badge from the matching state. This happens only when the
     * states list and the invitee list have the same length; state i applies to invitee i.
     */
    private void refreshHeaderViewInfo(MeetingUserBusyStates busyStates) {
        userHeaderLayout = (LinearLayout) findViewById(R.id.scroll_header_container_layout);
        MeetingOrderInfo orderInfo =
                (MeetingOrderInfo)
                        getIntent().getSerializableExtra(ScheduleConst.INTENT_MEETING_ORDER_INFO);
        if (orderInfo != null) {
            List<MeetingInviteInfo> invitee = orderInfo.getInvitee();
            if (invitee != null) {
                if (invitee.size() == busyStates.getBusyIdleStates().size() && userHeaderLayout != null) {
                    for (int i = 0; i < invitee.size(); i++) {
                        if (invitee.get(i).getInviteeType()
                                == ScheduleConst.SelectIdType.STAFF) {
                            View headerView = userHeaderLayout.findViewById(i);
                            if (headerView != null) {
                                MeetingUserState userState = busyStates.getBusyIdleStates().get(i);
                                ImageView ivBusy = headerView.findViewById(R.id.iv_meeting_invite_state);
                                if (ivBusy != null) {
                                    // A busy state shows the badge; an idle state removes it with
                                    // GONE.
                                    if (userState.getBusyIdleState()) {
                                        ivBusy.setVisibility(View.VISIBLE);
                                    } else {
                                        ivBusy.setVisibility(View.GONE);
                                    }

                                }

                            }
                        }
                    }

                }

            }
        }

    }

    /**
     * Writes two summary lines into text views from the meeting-room layout. The first is the date
     * and time range, e.g. the start date followed by "10:00 - 11:00". The second is the
     * participant, idle and busy counts, passed to the format string in that order.
     */
    private void refreshBottomViewInfo(MeetingUserBusyStates busyStates) {
        MeetingOrderInfo orderInfo =
                (MeetingOrderInfo)
                        getIntent().getSerializableExtra(ScheduleConst.INTENT_MEETING_ORDER_INFO);
        if (orderInfo != null && busyStates != null) {
            String date = orderInfo.getStartOrderDateStr();
            String dateStr = "";
            // Outside a Chinese locale the date string is converted with convertToBritishFormat;
            // otherwise it is shown unchanged.
            if (!LanguageUtil.getInstance().isChinaLocale()) {
                dateStr = cn.rongcloud.common.util.TimeUtil.convertToBritishFormat(date);
            } else {
                dateStr = date;
            }
            String dateTimeStr =
                    dateStr + " " + orderInfo.getStartOrderTimeStr() + " - " + orderInfo.getEndOrderTimeStr();
            String participateStr =
                    String.format(
                            getString(R.string.rce_many_people_participate_idle_busy),
                            busyStates.getParticipantsNumber(),
                            busyStates.getLeisureNumber(),
                            busyStates.getBusyNumber()
                    );
            TextView tvMeetingroomName = findViewById(R.id.tv_meetingroom_name);
            TextView tvMeetingroomAreaFloor = findViewById(R.id.tv_meetingroom_area_and_floor);
            tvMeetingroomName.setText(dateTimeStr);
            tvMeetingroomAreaFloor.setText(participateStr);
        }
    }


    /**
     * Keeps the calendar collapsed and moves it to the date from the intent extras, defaulting to
     * today's parts. The title is set from the same date, which requires tvTitle to have been
     * assigned in onCreateActionBar beforehand.
     */
    private void initCalendarView() {
        calendarLayout = (CalendarLayout) findViewById(R.id.calendarLayout);
        calendarLayout.hideCalendarView();
        calendarView = (CalendarView) findViewById(R.id.calendarView);
        calendarView.setOnCalendarSelectListener(this);
        calendarView.setOnMonthChangeListener(this);
        int year =
                getIntent()
                        .getIntExtra(ScheduleConst.INTENT_MEETING_YEAR, calendarView.getCurYear());
        int month =
                getIntent()
                        .getIntExtra(ScheduleConst.INTENT_MEETING_MONTH, calendarView.getCurMonth());
        int day =
                getIntent().getIntExtra(ScheduleConst.INTENT_MEETING_DAY, calendarView.getCurDay());
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        String dateStr =
                TimeUtil.formatTimeSimpleToStringByDefaultLocal(
                        calendar.getTimeInMillis(), getString(R.string.rce_year_month_day_with_text_bar));
        tvTitle.setText(dateStr);
        calendarView.scrollToCalendar(year, month, day);
    }

    /**
     * Reuses the meeting-room action bar layout. The arrow is hidden, and the title gets a click
     * listener that onNoDoubleClick does not act on.
     */
    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View customView = actionBar.setActionBar(R.layout.rce_actionbar_meetingroom_details);
        IconBackgroundView ivBack = customView.findViewById(R.id.imgbtn_back);
        ivBack.setOnClickListener(this);
        tvTitle = customView.findViewById(R.id.tv_title);
        tvTitle.setOnClickListener(this);
        ivArrow = customView.findViewById(R.id.iv_arrow);
        ivArrow.setVisibility(View.GONE);
    }

    /**
     * Only the back button is handled; it closes the activity without setting a result.
     */
    @Override
    public void onNoDoubleClick(View v) {
        int id = v.getId();
        if (id == R.id.imgbtn_back) {
            finish();
        }
    }

    /**
     * Rotates the arrow around its own centre; the pivot is computed from the current size, so the
     * view must already be laid out.
     */
    private void setRotation(ImageView ivArrow, int rotation) {
        ivArrow.setPivotX(ivArrow.getWidth() / 2);
        ivArrow.setPivotY(ivArrow.getHeight() / 2);
        ivArrow.setRotation(rotation);
    }

    /**
     * Packs the date parts and order info into extras. The month must follow the same convention
     * as CalendarView.getCurMonth, because initCalendarView uses that method as the default and
     * passes the value straight to scrollToCalendar.
     */
    public static void startActivityForResult(
            Activity activity,
            MeetingOrderInfo meetingOrderInfo,
            int year,
            int month,
            int day,
            int requestCode) {
        Intent intent = new Intent(activity, MeetingUserBusyActivity.class);
        intent.putExtra(ScheduleConst.INTENT_MEETING_YEAR, year);
        intent.putExtra(ScheduleConst.INTENT_MEETING_MONTH, month);
        intent.putExtra(ScheduleConst.INTENT_MEETING_DAY, day);
        intent.putExtra(ScheduleConst.INTENT_MEETING_ORDER_INFO, meetingOrderInfo);
        activity.startActivityForResult(
                intent,
                requestCode,
                ActivityOptions.makeCustomAnimation(
                                activity, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out)
                        .toBundle());
    }

    /**
     * Last date picked in the calendar, set by onCalendarSelect.
     */
    private Calendar curCalendar;

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {
    }

    /**
     * Updates the title and moves the schedule view to the chosen day. The LocalDate is built from
     * the calendar's millis using the default time zone.
     */
    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        curCalendar = calendar;
        String dateStr =
                TimeUtil.formatTimeSimpleToStringByDefaultLocal(
                        curCalendar.getTimeInMillis(), getString(R.string.rce_year_month_day_with_text_bar));
        tvTitle.setText(dateStr);
        scheduleView.setSelectedDate(LocalDate.fromDateFields(new Date(curCalendar.getTimeInMillis())));
    }

    @Override
    public void onMonthChange(int year, int month) {}

    /**
     * 请求会议室的预订信息
     *
     * @param meetingroomIds 会议室ID
     */
    private void requestMeetingRoomOrderInfo(String meetingroomIds) {
        MeetingTask.getInstance()
                .requestScheduleOrderInfo(
                        meetingroomIds,
                        MeetingEnum.SOURCE_TYPE_MEETING.code,
                        ""
                                + MeetingEnum.MEETING_TYPE_OFFLINE.code);
    }

    /**
     * Builds a one-element list describing the current account. The account's StaffInfo must be in
     * UserDataCacheManager, since its name is read without a null check.
     */
    private List<MeetingInviteInfo> getMeetingPeopleMe() {
        List<MeetingInviteInfo> list = new ArrayList<>();
        MeetingInviteInfo meetingInfo = new MeetingInviteInfo();
        StaffInfo staffInfo =
                UserDataCacheManager.getInstance()
                        .getStaffInfo(CacheTask.getInstance().getAccount());
        meetingInfo.setTargetId(CacheTask.getInstance().getAccount());
        meetingInfo.setMdmCode(CacheTask.getInstance().getAccount());
        meetingInfo.setId(CacheManager.getInstance().getCacheGetWayDomainAccount());
        meetingInfo.setName(staffInfo.getName());
        meetingInfo.setType("1");
        list.add(meetingInfo);
        return list;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingRoomBookingListInfo event) {
        List<MeetingRoomBookingList> list = event.getMeetingRoomBookingList();
        if (list != null) {
            int size = list.size();
        }
    }

    /**
     * On success the returned order info is shown in the detail screen; on failure only a toast
     * with the error message appears.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.GetMeetingScheduleInfo bean) {
        if (bean.isSuccess()) {
            MeetingOrderInfo orderInfo = bean.getMeetingOrderInfo();
            handleClick(orderInfo);
        } else {
            ToastUtil.showToast(bean.getErrorMessage());
        }
    }

    /**
     * Fills the date, time and weekday strings from the begin and end millis, then opens
     * ScheduleDetailActivity. DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and is passed to
     * formatWeek. Dates use "yyyy-MM-dd" and times "HH:mm".
     */
    private void handleClick(MeetingOrderInfo orderInfo) {
        if (orderInfo == null) {
            return;
        }
        long meginTime = orderInfo.getBeginTime();
        long endTime = orderInfo.getEndTime();
        Date beginDate = new Date(meginTime);
        Date endDate = new Date(endTime);

        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(beginDate);
        int beginIndex = calendar.get(java.util.Calendar.DAY_OF_WEEK);
        calendar.setTime(endDate);
        int endIndex = calendar.get(java.util.Calendar.DAY_OF_WEEK);

        orderInfo.setStartOrderDateStr(TimeUtil.DateToString(beginDate, "yyyy-MM-dd"));
        orderInfo.setStartOrderTimeStr(TimeUtil.DateToString(beginDate, "HH:mm"));
        orderInfo.setStartOrderWeek(TimeUtil.formatWeek(beginIndex));

        orderInfo.setEndOrderDateStr(TimeUtil.DateToString(endDate, "yyyy-MM-dd"));
        orderInfo.setEndOrderTimeStr(TimeUtil.DateToString(endDate, "HH:mm"));
        orderInfo.setEndOrderWeek(TimeUtil.formatWeek(endIndex));

        ScheduleDetailActivity.startActivity(this, orderInfo, true);
    }

    /**
     * Asks for the invitees' overall busy or idle states; nothing is sent when the order info
     * extra is missing.
     */
    private void requestMeetingInviteeUserState() {
        MeetingOrderInfo orderInfo =
                (MeetingOrderInfo)
                        getIntent().getSerializableExtra(ScheduleConst.INTENT_MEETING_ORDER_INFO);
        if (orderInfo != null) {
            MeetingTask.getInstance().requestMeetingUserScheduleBusyState(orderInfo);
        }
    }

    /**
     * Asks for each invitee's booked intervals; nothing is sent when the order info extra is
     * missing.
     */
    private void requestMeetingInviteeUserScheduleList() {
        MeetingOrderInfo orderInfo =
                (MeetingOrderInfo)
                        getIntent().getSerializableExtra(ScheduleConst.INTENT_MEETING_ORDER_INFO);
        if (orderInfo != null) {
            MeetingTask.getInstance().requestMeetingUserScheduleBusyList(orderInfo);
        }
    }

    /**
     * On success the same states object feeds the summary text first, then the header badges.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingPeopleBusyState event) {
        if (event.isSuccess()) {
            MeetingUserBusyStates busyStates = event.getStates();
            refreshBottomViewInfo(busyStates);
            refreshHeaderViewInfo(busyStates);
        } else {
            ToastUtil.showToast(event.getErrorMessage());
        }
    }

    /**
     * On success the booked intervals are drawn as busy blocks; on failure only a toast is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingPeopleBusyList event) {
        if (event.isSuccess()) {
            ArrayList<MeetingRoomBookingList> bookedInfos = event.getBookedInfos();
            updatetUserListView(bookedInfos);
        } else {
            ToastUtil.showToast(event.getErrorMessage());
        }
    }

    /**
     * Parses "HH:mm" into a Period, e.g. "17:05" becomes 17 hours 5 minutes. Only the first two
     * colon-separated fields are read, so "09:30:15" becomes 9h30m. Null or colon-free input gives
     * a zero Period, and non-numeric parts throw NumberFormatException.
     */
    private Period format(String time) {//"17:05"
        if (time == null || !time.contains(":")) {
            return new Period();
        }
        String[] split = time.split(":");
        int hours = Integer.valueOf(split[0]);
        int minutes = Integer.valueOf(split[1]);
        return Period.hours(hours).withMinutes(minutes);
    }
}
