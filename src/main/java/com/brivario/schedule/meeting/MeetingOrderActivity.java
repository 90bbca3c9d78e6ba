/*
 * Runs the screen for creating or editing a schedule or meeting booking. It fills a
 * MeetingOrderInfo from the launch intent or from a draft fetched later, and lets the user change
 * title, times, invitees, room, reminders and flags. Every edit writes into that one shared
 * meetingOrderInfo object. On save, the object is passed to MeetingTask. MeetingTask's request
 * outcomes come back through the EventBus handlers, which close the loading state and finish the
 * screen. Two ints drive which rows are shown and how a save is routed: meetingPageType (create or
 * update) and sourceType (schedule or meeting). The online switch and a room selection can rewrite
 * sourceType.
 */
package com.brivario.schedule.meeting;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.cache.TeamsCacheUtil;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.LanguageUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.select.CheckSelectedDetailActivity;
import cn.rongcloud.select.SelectConversationActivity;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;
import cn.rongcloud.widget.RadiusImageView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brivario.schedule.MeetingEvent;
import com.brivario.schedule.R;
import com.brivario.schedule.adapter.model.MeetingEnum;
import com.brivario.schedule.adapter.model.MeetingInviteInfo;
import com.brivario.schedule.adapter.model.MeetingOrderInfo;
import com.brivario.schedule.adapter.model.MeetingRoomInfo;
import com.brivario.schedule.adapter.model.ReminderInfo;
import com.brivario.schedule.net.IMeetingService;
import com.brivario.schedule.schedule.ScheduleAddMeetingRoomDialogFragment;
import com.brivario.schedule.schedule.ScheduleDetailActivity;
import com.brivario.schedule.utils.ScheduleConst;
import com.brivario.schedule.utils.TimeUtil;
import com.brivario.schedule.widget.BottomMultiSelectMenuDialog;
import com.brivario.schedule.widget.BottomTimeSelectDialog;
import com.brivario.schedule.widget.ButtonInfo;
import com.brivario.teamslib.config.UniformAuth;
import com.xuexiang.xui.utils.DensityUtils;
import com.xuexiang.xui.widget.button.switchbutton.SwitchButton;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.OrganizationTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.config.TeamsConfigInfo;
import io.rong.imkit.rcelib.config.model.AppClientScheduleConfig;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Several click handlers here are public methods that take a View, such as onStartTimeClick and
 * onSelectMeetingNoticeTimeClick. They are not wired in initView, so they are reached through the
 * layout's onClick attributes. Renaming any of them would break that link.
 */
public class MeetingOrderActivity extends BaseActivity
        implements NoDoubleClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * fromPage is compared with this value to choose between two date and time fillers. With a
     * match, dealDateAndTime fills empty fields with defaults. Otherwise addDateAndTime copies the
     * stored strings as they are.
     */
    private static final String PAGE_CREATE_SCHEDULE = "createSchedule";

    private IMeetingService iMeetingService;

    private LinearLayout llyMeetingPeopleContainer;
    private LinearLayout llyScheduleMeetingRoom;
    private LinearLayout llyScheduleMeetingIsOnline;
    private LinearLayout llySchedulePushAgain;
    private LinearLayout llyScheduleVideoMeetingJoinpwd;
    private LinearLayout llyScheduleReminder;
    private LinearLayout llyScheduleMeetingRoomItSupport;

    private TextView tvStartTime;
    private TextView tvStartDate;
    private TextView tvEndTime;
    private TextView tvEndDate;
    private TextView tvMeetingPeopleCount;
    private TextView tvMeetingRoom;
    private TextView tvRemark;
    private TextView tvScheduleReminder;
    private View viewLineScheduleMeetingRoom;
    private View viewLineMeetingIsOnline;
    private View viewLineSchedulePushAgain;
    private View viewLineVideoMeetingJoinpwd;
    private View viewLineScheduleMeetingRoomItSupport;
    private View remarkSpace;


    private EditText editScheduleTopic;
    private EditText editScheduleNote;
    private EditText editScheduleVideoMeetingJoinpwd;
    private SwitchButton switchButton;
    private SwitchButton itSupportSwitchButton;

    private BottomTimeSelectDialog startTimeDialog;
    private BottomTimeSelectDialog endTimeDialog;
    private BottomMultiSelectMenuDialog reminderDialog;

    private SwitchButton cbPushAgain;
    private SwitchButton cbEmailCalendar;
    private TextView btnCheckUserBasy;
    private LinearLayout checkUserBasyContainer;
    /**
     * At most this many reminder labels are written out by listToString. With it at 1, a second
     * selected reminder turns into a count suffix rather than a second label.
     */
    private final int MAX_REMINDER_COUNT = 1;

    /**
     * This is the single order object shared by the whole screen. Every UI handler writes its
     * result into it, and submit sends it unchanged to MeetingTask. setDefaultData and the
     * listeners dereference it without a null check, so it must be present or rebuilt from a draft
     * before they run.
     */
    private MeetingOrderInfo meetingOrderInfo;
    private List<MeetingInviteInfo> meetingInviteInfoList;
    /**
     * reminderDialogList holds every option offered in the reminder dialog. selectReminderList
     * holds the options currently ticked. reminderList is the server list the labels are resolved
     * against. All three are rebuilt by the reminder event handler.
     */
    private List<ButtonInfo> reminderDialogList = new ArrayList<>();
    private List<ButtonInfo> selectReminderList = new ArrayList<>();
    private List<ReminderInfo> reminderList = new ArrayList<>();
    /**
     * Only the hour and minute of this calendar are set, by the start-time picker. Its date stays
     * at the moment the activity was created. It serves as the lower bound of the end-time picker
     * and as the base for the busy-check date.
     */
    private Calendar selectStartCalendar = Calendar.getInstance();

    /**
     * Invitee target ids are split by type so that they can be counted per type and passed to the
     * pickers. addMember fills these sets, and onActivityResult clears them before a new selection
     * is rebuilt.
     */
    private Set<String> selectedStaffIds = new HashSet<>();
    private Set<String> selectedGroupIds = new HashSet<>();
    private Set<String> selectedOgIds = new HashSet<>();

    private int meetingPageType;
    private MeetingInviteInfo invitePeopleInfoMe;
    /**
     * The index limit for avatars in addMember. Avatars are drawn for indexes 0 to 3, so up to
     * four of them appear before the add icon.
     */
    private int maxVisibleNum = 3;
    /**
     * Holds the start time as the HHmm digits read as an int, so "09:30" becomes 930. The end-time
     * picker compares against it to reject an end that comes before the start on the same day.
     */
    private Integer startInteger;
    /**
     * Set from the intent, this marks a slot that has already passed. While it is true, the room,
     * online and IT-support rows are hidden, and submit asks for confirmation first. Choosing a
     * future end time clears it.
     */
    private boolean isPassedPeriod;
    private String draftNoteId;
    private String draftType;
    private String fromPage;

    private int meetingType;
    private int sourceType;
    private String messageUid;
    /**
     * Created fresh in onActivityResult with one count per selected id. Each trans*InfoList helper
     * counts it down exactly once, including on a failed group lookup. This lets the invitee list
     * be rendered only after every entry has been resolved.
     */
    private CountDownLatch countDownLatch;
    private int startSelectedHour;
    private String startSelectedMinute;
    private int endSelectedHour;
    private String endSelectedMinute;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.rce_schedule_meeting_order);

        iMeetingService = RetrofitClient.newInstance().createService(IMeetingService.class);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The order of the last three calls matters. initDialog has to create reminderDialog before
     * any reminder event tries to fill it. getIntentAllData has to load meetingOrderInfo before
     * setDefaultData reads from it.
     */
    private void initView() {
        editScheduleTopic = findViewById(R.id.edit_schedule_topic);
        tvStartTime = findViewById(R.id.tv_start_time);
        tvStartDate = findViewById(R.id.tv_start_date);
        tvEndTime = findViewById(R.id.tv_end_time);
        tvEndDate = findViewById(R.id.tv_end_date);
        tvRemark = findViewById(R.id.tv_remark);
        remarkSpace = findViewById(R.id.remark_space);
        llyMeetingPeopleContainer = findViewById(R.id.lly_meeting_people_container);
        View linearLayout = findViewById(R.id.lly_meetings_container_bg);
        linearLayout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onGetMeetingPeopleListClick(v);
            }
        });
        tvMeetingPeopleCount = findViewById(R.id.tv_meeting_people_count);

        viewLineScheduleMeetingRoom = findViewById(R.id.view_line_schedule_meeting_room);
        llyScheduleMeetingRoom = findViewById(R.id.lly_schedule_meeting_room);
        llyScheduleMeetingRoom.setOnClickListener(this);
        // The meeting-room row is shown only to users who hold the calendar:dm permission.
        // updateUIByPageType and the online switch can later hide it or show it again.
        if (UniformAuth.getInstance().hasPermission("calendar:dm")) {
            llyScheduleMeetingRoom.setVisibility(View.VISIBLE);
        } else {
            llyScheduleMeetingRoom.setVisibility(View.GONE);
        }
        tvMeetingRoom = findViewById(R.id.tv_meeting_room);
        viewLineMeetingIsOnline = findViewById(R.id.view_line_schedule_meeting_is_online);
        llyScheduleMeetingIsOnline = findViewById(R.id.lly_schedule_meeting_is_online);
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(this);
        viewLineScheduleMeetingRoomItSupport = findViewById(R.id.view_line_schedule_meeting_is_it_support);
        llyScheduleMeetingRoomItSupport = findViewById(R.id.lly_schedule_meeting_is_it_support);
        itSupportSwitchButton = findViewById(R.id.it_support_switch_button);
        itSupportSwitchButton.setOnCheckedChangeListener(this);
        viewLineVideoMeetingJoinpwd = findViewById(R.id.view_line_video_meeting_joinpwd);
        llyScheduleVideoMeetingJoinpwd = findViewById(R.id.lly_schedule_video_meeting_joinpwd);
        editScheduleVideoMeetingJoinpwd = findViewById(R.id.edit_schedule_video_meeting_joinpwd);
        llyScheduleReminder = findViewById(R.id.lly_schedule_reminder);
        tvScheduleReminder = findViewById(R.id.tv_schedule_reminder);
        // The reminder text view is made non-focusable, so a tap acts as a click that opens the
        // selector rather than placing an input cursor.
        tvScheduleReminder.setFocusable(false);
        tvScheduleReminder.setFocusableInTouchMode(false);
        editScheduleNote = findViewById(R.id.edit_schedule_note);
        viewLineSchedulePushAgain = findViewById(R.id.view_line_schedule_push_again);
        llySchedulePushAgain = findViewById(R.id.lly_schedule_push_again);

        cbPushAgain = findViewById(R.id.cb_push_again);
        cbEmailCalendar = findViewById(R.id.cb_email_calendar);

        btnCheckUserBasy = findViewById(R.id.btn_meeting_check_people);
        btnCheckUserBasy.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onCheckMeetingPeopleBasyClick(v);
            }
        });
        checkUserBasyContainer = findViewById(R.id.btn_meeting_check_people_container);

        initDialog();
        getIntentAllData();
        setDefaultData();
    }

    /**
     * The reminder dialog starts out with an empty option list. The first reminder request is sent
     * with false, the same value the online switch passes when it is off. The reminder event
     * handler then supplies the real options.
     */
    private void initDialog() {

        reminderDialog = new BottomMultiSelectMenuDialog(this, reminderDialogList, new BottomMultiSelectMenuDialog.BottomDialogListener() {
            @Override
            public void onConfirm(List<ButtonInfo> list) {
                // Confirmed choices are de-duplicated by value, and the first occurrence is kept.
                // For example, the choices [A:"15", B:"15", C:"30"] become [A, C] before the
                // summary text is rebuilt.
                selectReminderList.clear();
                List<String> valueSort = new ArrayList<>();
                for (ButtonInfo info : list) {
                    String value = info.value;
                    if (!valueSort.contains(value)) {
                        valueSort.add(value);
                        selectReminderList.add(info);
                    }
                }

                tvScheduleReminder.setText(listToString(reminderList, selectReminderList, ","));
            }

            @Override
            public void dismiss() {
            }
        });
        requestReminderEvents(false);
    }

    /**
     * The draft id, draft type, fromPage and messageUid extras are only set by the startActivity
     * overload. The draft id and messageUid are copied onto the order object so they travel with
     * the save request.
     */
    private void getIntentAllData() {
        meetingOrderInfo = (MeetingOrderInfo) getIntent().getSerializableExtra(ScheduleConst.INTENT_MEETING_ORDER_INFO);
        draftNoteId = getIntent().getStringExtra(ScheduleConst.INTENT_MEETING_DRAFT_NOTE_ID);
        draftType = getIntent().getStringExtra(ScheduleConst.INTENT_MEETING_DRAFT_NOTE_TYPE);
        fromPage = getIntent().getStringExtra(ScheduleConst.INTENT_MEETING_FROM_CREATE_SCHEDULE);
        messageUid = getIntent().getStringExtra(ScheduleConst.INTENT_MEETING_DRAFT_MESSAGE_UID);
        meetingPageType = getIntent().getIntExtra(ScheduleConst.INTENT_MEETING_PAGE_TYPE, MeetingEnum.MEETING_CREATE.code);
        isPassedPeriod = getIntent().getBooleanExtra(ScheduleConst.INTENT_MEETING_IS_PASSED_PERIOD, false);
        if (meetingOrderInfo != null) {
            meetingOrderInfo.setDraftNoteId(draftNoteId);
            meetingOrderInfo.setMessageUid(messageUid);
        }
        // A draft is fetched asynchronously. When it arrives, the draft event handlers overwrite
        // the order fields and call setDefaultData again, so the screen is filled twice: once from
        // the intent and once from the draft.
        if (!TextUtils.isEmpty(draftNoteId)) {
            requestScheduleOrMeetingDraftNote(draftNoteId, draftType);
        }

    }


    /**
     * Copies the order's values into the form. It also runs again after a draft arrives. Each run
     * reattaches the checkbox listeners, re-renders invitees, and reapplies the visibility rules
     * for the page type and a passed period.
     */
    private void setDefaultData() {
        meetingType = meetingOrderInfo.getMeetingType();
        sourceType = meetingOrderInfo.getSourceType();
        Log.d(TAG, "sourceType setDefaultData:sourceType： " + sourceType);
        if (sourceType == MeetingEnum.SOURCE_TYPE_SCHEDULE.code) {
            editScheduleNote.setHint(R.string.rce_schedule_add_new_note_schedule_hint);
        } else if (sourceType == MeetingEnum.SOURCE_TYPE_MEETING.code) {
            editScheduleNote.setHint(R.string.rce_schedule_add_new_note_meeting_hint);
        }
        cbPushAgain.setOnCheckedChangeListener(new PushAgainCheckedChangeListener());
        cbEmailCalendar.setOnCheckedChangeListener(new EmailCalendarCheckedChangeListener());

        editScheduleTopic.setText(meetingOrderInfo.getTitle());
        temporaryMeetingRoomReminder();
        // The first invitee is treated as the current user. Their portrait is replaced with the
        // one from the cached own-staff record, so the leading avatar shows the user's current
        // photo.
        List<MeetingInviteInfo> invitePeopleInfoList = meetingOrderInfo.getInvitee();
        if (invitePeopleInfoList.size() > 0) {
            invitePeopleInfoMe = invitePeopleInfoList.get(0);
            StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
            if (staffInfo != null) {
                invitePeopleInfoMe.setPortraitUrl(staffInfo.getPortraitUrl());
                invitePeopleInfoList.set(0, invitePeopleInfoMe);
            }
        }
        addMember(invitePeopleInfoList);

        String room = meetingOrderInfo.getRoomName();
        String roomAreaName = meetingOrderInfo.getRoomAreaName();
        String roomFloorName = meetingOrderInfo.getRoomFloorName();
        if (!TextUtils.isEmpty(room)) {
            Log.d(TAG, "setDefaultData: it支持 roomName：" + room);
            tvMeetingRoom.setText(getString(R.string.rce_meeting_room_name_format, room, roomAreaName, roomFloorName));
        }

        Log.d(TAG, "setDefaultData: it支持");
        itSupportSwitchButton.setChecked(meetingOrderInfo.isItSupportFlag());
        updateItSupportEnableStatus();

        String intro = meetingOrderInfo.getIntro();
        editScheduleNote.setText(intro);

        updateUIByPageType();


        // The passed-period check runs after updateUIByPageType, so it hides these rows even when
        // the page-type rules have just shown them.
        if (isPassedPeriod) {
            controlViewVisible(viewLineScheduleMeetingRoom, llyScheduleMeetingRoom, false);
            controlViewVisible(viewLineMeetingIsOnline, llyScheduleMeetingIsOnline, false);
            controlViewVisible(viewLineScheduleMeetingRoomItSupport, llyScheduleMeetingRoomItSupport, false);
        }

        if (PAGE_CREATE_SCHEDULE.equals(fromPage)) {
            dealDateAndTime();
        } else {
            addDateAndTime();
        }
    }

    /**
     * Hides or shows a divider and its row together, so no separator is left behind above a hidden
     * row. A null view is skipped.
     */
    private void controlViewVisible(View viewLine, View viewLayout, boolean visible) {
        if (viewLine != null) {
            viewLine.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (viewLayout != null) {
            viewLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Draft type "2" loads a schedule draft and "0" loads a meeting draft. Any other type sends no
     * request and leaves the form as the intent filled it.
     */
    private void requestScheduleOrMeetingDraftNote(String draftNoteId, String draftType) {
        if ("2".equals(draftType)) {
            MeetingTask.getInstance().requestScheduleDraftInfo(draftNoteId);
        } else if ("0".equals(draftType)) {
            MeetingTask.getInstance().requestMeetingDraftInfo(draftNoteId);
        }
    }


    /**
     * Shows the stored start and end values without adding defaults. Each date is reformatted from
     * yyyy-MM-dd with the localized month-day pattern and followed by the weekday suffix. A
     * ParseException on either date skips the rest of the fields that come after it.
     */
    private void addDateAndTime() {
        try {
            String startOrderTimeStr = meetingOrderInfo.getStartOrderTimeStr();
            tvStartTime.setText(startOrderTimeStr);
            if (startOrderTimeStr.contains(":")) {
                startInteger = Integer.valueOf(startOrderTimeStr.replace(":", ""));
            }
            tvStartDate.setText(TimeUtil.StringToDate(meetingOrderInfo.getStartOrderDateStr(), "yyyy-MM-dd", getString(R.string.rce_month_day))
                    + getDayOfWeek(meetingOrderInfo.getStartOrderWeek()));
            tvEndTime.setText(meetingOrderInfo.getEndOrderTimeStr());
            tvEndDate.setText(TimeUtil.StringToDate(meetingOrderInfo.getEndOrderDateStr(), "yyyy-MM-dd", getString(R.string.rce_month_day))
                    + getDayOfWeek(meetingOrderInfo.getEndOrderWeek()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills any empty start or end field with a default and writes that default back into the
     * order, so later saves and pickers see it. An empty start time takes TimeUtil.convertTime().
     * An empty start date takes the current date and Chinese weekday.
     */
    private void dealDateAndTime() {
        try {
            String timeStr = "";
            String startOrderTimeStr = meetingOrderInfo.getStartOrderTimeStr();
            if (!TextUtils.isEmpty(startOrderTimeStr)) {
                tvStartTime.setText(startOrderTimeStr);
                if (startOrderTimeStr.contains(":")) {
                    startInteger = Integer.valueOf(startOrderTimeStr.replace(":", ""));
                }
            } else {
                String startOrderTime = TimeUtil.convertTime();
                tvStartTime.setText(startOrderTime);
                meetingOrderInfo.setStartOrderTimeStr(startOrderTime);
                timeStr = startOrderTime;
                if (startOrderTime.contains(":")) {
                    startInteger = Integer.valueOf(startOrderTime.replace(":", ""));
                }
            }

            String startOrderDateStr = meetingOrderInfo.getStartOrderDateStr();
            if (!TextUtils.isEmpty(startOrderDateStr)) {
                tvStartDate.setText(TimeUtil.StringToDate(startOrderDateStr, "yyyy-MM-dd", getString(R.string.rce_month_day))
                        + getDayOfWeek(meetingOrderInfo.getStartOrderWeek()));
            } else {
                String currentDate = TimeUtil.getCurrentDate();
                String startOrderWeek = TimeUtil.getDayOfWeekInChinese();
                Log.d(TAG, "dealDateAndTime: startOrderWeekDefault:" + startOrderWeek);
                meetingOrderInfo.setStartOrderDateStr(currentDate);
                meetingOrderInfo.setStartOrderWeek(startOrderWeek);
                tvStartDate.setText(currentDate + getDayOfWeek(startOrderWeek));
            }
            String endOrderTimeStr = meetingOrderInfo.getEndOrderTimeStr();
            if (!TextUtils.isEmpty(endOrderTimeStr)) {
                tvEndTime.setText(endOrderTimeStr);
            } else {
                // A default end time is produced only when the start time was also generated here.
                // It is the generated start passed with 30 to addMinutesToTime. An empty end time
                // that came with a stored start stays blank.
                if (TextUtils.isEmpty(startOrderTimeStr) && !TextUtils.isEmpty(timeStr)) {

                    String endtime = TimeUtil.addMinutesToTime(timeStr, 30);
                    tvEndTime.setText(endtime);
                    meetingOrderInfo.setEndOrderTimeStr(endtime);
                }
            }
            String endOrderDateStr = meetingOrderInfo.getEndOrderDateStr();
            if (!TextUtils.isEmpty(endOrderDateStr)) {
                tvEndDate.setText(TimeUtil.StringToDate(endOrderDateStr, "yyyy-MM-dd", getString(R.string.rce_month_day))
                        + getDayOfWeek(meetingOrderInfo.getEndOrderWeek()));
            } else {
                // Likewise, the end date defaults to today only when the start date was empty too.
                // A stored start date with no end date leaves the end date blank.
                if (TextUtils.isEmpty(startOrderDateStr)) {
                    String currentDate = TimeUtil.getCurrentDate();
                    String endOrderWeek = TimeUtil.getDayOfWeekInChinese();
                    meetingOrderInfo.setEndOrderDateStr(currentDate);
                    meetingOrderInfo.setEndOrderWeek(endOrderWeek);
                    tvEndDate.setText(currentDate + getDayOfWeek(endOrderWeek));
                }


            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the weekday suffix shown after a date. Under a zh locale it returns " 周" plus the
     * given text. Otherwise the text's position in week_days_short picks the entry at the same
     * index in week_days_full, giving ", " plus that name. Text not found in the short array is
     * returned bare, with no separator.
     */
    private String getDayOfWeek(String WeekStr) {
        Resources resources = getResources();
        String[] weekDays = resources.getStringArray(R.array.week_days_short);
        Locale currentLocale = Locale.getDefault();
        boolean isChinese = currentLocale.toLanguageTag().contains("zh");
        if (isChinese) {
            return " 周" + WeekStr;
        } else {
            int dayOfWeek = -1;
            for (int i = 0; i < weekDays.length; i++) {
                if (weekDays[i].equals(WeekStr)) {
                    dayOfWeek = i;
                    break;
                }
            }
            String[] weekDaysFull = resources.getStringArray(R.array.week_days_full);
            if (dayOfWeek != -1) {
                String dayOfWeekName = weekDaysFull[dayOfWeek];
                return ", " + dayOfWeekName;
            } else {
                return WeekStr;
            }
        }
    }

    /**
     * Only the create page touches the remark row. A non-empty room remark replaces the spacer.
     * Without one, the spacer is shown instead, so the layout keeps its gap.
     */
    private void temporaryMeetingRoomReminder() {
        if (meetingPageType == MeetingEnum.MEETING_CREATE.code) {
            if (meetingOrderInfo != null && !TextUtils.isEmpty(meetingOrderInfo.getRemark())) {
                tvRemark.setVisibility(View.VISIBLE);
                tvRemark.setText(meetingOrderInfo.getRemark());
                remarkSpace.setVisibility(View.GONE);
            } else {
                tvRemark.setVisibility(View.GONE);
                remarkSpace.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Sets which rows are visible and enabled, based on page type, source type and meeting type.
     * Create checks the email-calendar box by default. Update restores the saved email flag and
     * always shows the push-again row.
     */
    private void updateUIByPageType() {
        View ivScheduleMeetingRoomArrow = findViewById(R.id.iv_schedule_meeting_room_arrow);
        if (meetingPageType == MeetingEnum.MEETING_CREATE.code) {
            cbEmailCalendar.setChecked(true);

            if (sourceType != MeetingEnum.SOURCE_TYPE_MEETING.code) {
                controlViewVisible(viewLineScheduleMeetingRoomItSupport, llyScheduleMeetingRoomItSupport, false);
            } else {
                Log.d(TAG, "sourceType updateUIByPageType: sourceType:" + MeetingEnum.SOURCE_TYPE_MEETING.code);
                // An online meeting on the create page has its online switch forced on and then
                // hidden, so the type cannot be toggled back to offline here.
                if (meetingType == MeetingEnum.MEETING_TYPE_ONLINE.code) {
                    controlViewVisible(viewLineScheduleMeetingRoom, llyScheduleMeetingRoom, false);
                    controlViewVisible(viewLineVideoMeetingJoinpwd, llyScheduleVideoMeetingJoinpwd, true);

                    controlViewVisible(viewLineMeetingIsOnline, llyScheduleMeetingIsOnline, false);
                    switchButton.setChecked(true);
                    switchButton.setVisibility(View.GONE);
                } else if (meetingType == MeetingEnum.MEETING_TYPE_OFFLINE.code) {
                    controlViewVisible(viewLineScheduleMeetingRoom, llyScheduleMeetingRoom, true);
                    controlViewVisible(viewLineVideoMeetingJoinpwd, llyScheduleVideoMeetingJoinpwd, false);
                    controlViewVisible(viewLineMeetingIsOnline, llyScheduleMeetingIsOnline, false);
                    // An offline create that already carries a room name locks the room row. The
                    // arrow is hidden and clicks are disabled, so the preset room cannot be
                    // changed.
                    if (!TextUtils.isEmpty(meetingOrderInfo.getRoomName())) {
                        ivScheduleMeetingRoomArrow.setVisibility(View.GONE);
                        llyScheduleMeetingRoom.setEnabled(false);
                    }
                }
            }
        } else if (meetingPageType == MeetingEnum.MEETING_UPDATE.code) {
            // Once email-calendar is on for an existing booking, the checkbox is disabled and
            // cannot be turned off from this screen.
            cbEmailCalendar.setChecked(meetingOrderInfo.isEmailCalendarFlag());
            if (meetingOrderInfo.isEmailCalendarFlag()) {
                cbEmailCalendar.setEnabled(false);
            } else {
                cbEmailCalendar.setEnabled(true);
            }
            viewLineSchedulePushAgain.setVisibility(View.VISIBLE);
            llySchedulePushAgain.setVisibility(View.VISIBLE);
            if (sourceType == MeetingEnum.SOURCE_TYPE_MEETING.code) {
                Log.d(TAG, "sourceType updateUIByPageType222: ");
                if (meetingType == MeetingEnum.MEETING_TYPE_OFFLINE.code) {
                    controlViewVisible(viewLineScheduleMeetingRoom, llyScheduleMeetingRoom, false);
                    controlViewVisible(viewLineScheduleMeetingRoomItSupport, llyScheduleMeetingRoomItSupport, true);
                    llyScheduleReminder.setVisibility(View.VISIBLE);
                    controlViewVisible(viewLineVideoMeetingJoinpwd, llyScheduleVideoMeetingJoinpwd, false);
                    controlViewVisible(viewLineMeetingIsOnline, llyScheduleMeetingIsOnline, false);
                } else if (meetingType == MeetingEnum.MEETING_TYPE_ONLINE.code) {
                    controlViewVisible(viewLineScheduleMeetingRoom, llyScheduleMeetingRoom, false);
                    controlViewVisible(viewLineScheduleMeetingRoomItSupport, llyScheduleMeetingRoomItSupport, false);
                    llyScheduleReminder.setVisibility(View.VISIBLE);
                    controlViewVisible(viewLineVideoMeetingJoinpwd, llyScheduleVideoMeetingJoinpwd, true);
                    controlViewVisible(viewLineMeetingIsOnline, llyScheduleMeetingIsOnline, true);
                    switchButton.setChecked(true);
                }
                switchButton.setVisibility(View.GONE);
            } else if (sourceType == MeetingEnum.SOURCE_TYPE_SCHEDULE.code) {
                Log.d(TAG, "sourceType updateUIByPageType333: ");
                controlViewVisible(viewLineScheduleMeetingRoom, llyScheduleMeetingRoom, false);
                controlViewVisible(viewLineScheduleMeetingRoomItSupport, llyScheduleMeetingRoomItSupport, false);
                llyScheduleReminder.setVisibility(View.VISIBLE);
                controlViewVisible(viewLineVideoMeetingJoinpwd, llyScheduleVideoMeetingJoinpwd, false);
                controlViewVisible(viewLineMeetingIsOnline, llyScheduleMeetingIsOnline, false);
            }
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        meetingOrderInfo = (MeetingOrderInfo) getIntent().getSerializableExtra(ScheduleConst.INTENT_MEETING_ORDER_INFO);
        meetingPageType = getIntent().getIntExtra(ScheduleConst.INTENT_MEETING_PAGE_TYPE, MeetingEnum.MEETING_CREATE.code);
        View view = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        TextView btn = view.findViewById(R.id.ibtn_oval_action);
        btn.setVisibility(View.VISIBLE);
        btn.setTextColor(getColor(R.color.qf_color_0088ff));
        btn.setBackgroundResource(R.drawable.bg_chat_images_preview_select);


        TextView tvTitle = view.findViewById(R.id.tv_title);
        IconBackgroundView ibtnBack = view.findViewById(R.id.ibtn_back);
        ibtnBack.setOnClickListener(this);
        btn.setOnClickListener(this);
        if (meetingPageType == MeetingEnum.MEETING_CREATE.code) {
            if (meetingOrderInfo.getSourceType() == MeetingEnum.SOURCE_TYPE_MEETING.code) {
                tvTitle.setText(R.string.rce_schedule_add_new_meeting_actionbar_title);
            } else {
                tvTitle.setText(R.string.rce_schedule_add_new_schedule_actionbar_title);
            }

            btn.setText(R.string.rce_schedule_save);

        } else if (meetingPageType == MeetingEnum.MEETING_UPDATE.code) {
            tvTitle.setText(R.string.rce_schedule_update_actionbar_title);
            btn.setText(R.string.rce_schedule_save);
        }

    }

    @Override
    public void onBackPressed() {
        // The keyboard is closed after super.onBackPressed(), so it is dismissed from whichever of
        // the three inputs holds it while the activity is finishing.
        super.onBackPressed();
        KeyBoardUtil.closeKeyBoard(this, editScheduleNote);
        KeyBoardUtil.closeKeyBoard(this, editScheduleTopic);
        KeyBoardUtil.closeKeyBoard(this, editScheduleVideoMeetingJoinpwd);
    }

    @Override
    public void onNoDoubleClick(View view) {
        if (view.getId() == R.id.ibtn_back) {
            KeyBoardUtil.closeKeyBoard(this, editScheduleNote);
            KeyBoardUtil.closeKeyBoard(this, editScheduleTopic);
            KeyBoardUtil.closeKeyBoard(this, editScheduleVideoMeetingJoinpwd);
            finish();
        } else if (view.getId() == R.id.ibtn_oval_action) {
            submitData();
        } else if (view.getId() == R.id.lly_schedule_meeting_room) {
            if (meetingOrderInfo == null) {
                ToastUtil.showToast("暂时不能选择会议室");
                return;
            }
            ScheduleAddMeetingRoomDialogFragment.newInstance(meetingOrderInfo)
                    .show(getSupportFragmentManager(), "ScheduleAddMeetingRoomDialogFragment");
        }

    }


    /**
     * A slot marked as passed needs confirmation before saving. Only the positive button goes on
     * to handleOrderData. The dialog is not shown while the activity is finishing, and in that
     * case nothing is saved.
     */
    private void submitData() {
        if (isPassedPeriod) {
            PromptDialog promptDialog = DialogUtils.confirm(this, "",
                    getString(R.string.rce_meetting_order_create_for_past_time_hint),
                    getString(R.string.rce_group_notice_create_btn), getString(R.string.rce_group_notice_cancel), new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            handleOrderData();
                        }

                        @Override
                        public void onNegativeButtonClicked() {
                        }
                    });
            if (!isFinishing()) {
                promptDialog.show();
                promptDialog.setTxtViewMessageSize(14);
            }
        } else {
            handleOrderData();
        }

    }

    /**
     * Sends the save to the schedule path or the meeting path according to the current sourceType.
     * The online switch and a room selection can change that value, so a form opened as a schedule
     * may be saved as a meeting. Any other source type does nothing.
     */
    private void handleOrderData() {
        Log.d(TAG, "sourceType handleOrderData: sourceType:" + sourceType);
        if (sourceType == MeetingEnum.SOURCE_TYPE_SCHEDULE.code) {
            handleScheduleOrder();
        } else if (sourceType == MeetingEnum.SOURCE_TYPE_MEETING.code) {
            handleMeetingOrder();
        }
    }

    /**
     * A schedule needs a non-empty title. Before the request, the start and end timestamps are
     * recomputed from the stored date and time strings, so they always match what the pickers last
     * wrote.
     */
    private void handleScheduleOrder() {
        String title = editScheduleTopic.getText().toString();
        if (TextUtils.isEmpty(title)) {
            ToastUtil.showToast(R.string.rce_schedule_add_new_schedule_title_empty_tips);
            return;
        }
        meetingOrderInfo.setSourceType(sourceType);
        meetingOrderInfo.setTitle(title);
        String note = editScheduleNote.getText().toString();
        meetingOrderInfo.setIntro(note);
        meetingOrderInfo.setStartTimestamp(cn.rongcloud.common.util.TimeUtil.convertToTimestamp(meetingOrderInfo.getStartOrderDateStr(), meetingOrderInfo.getStartOrderTimeStr()));
        meetingOrderInfo.setEndTimestamp(cn.rongcloud.common.util.TimeUtil.convertToTimestamp(meetingOrderInfo.getEndOrderDateStr(), meetingOrderInfo.getEndOrderTimeStr()));
        requestScheduleOrder(meetingOrderInfo, meetingPageType);
    }

    /**
     * For an online meeting, the join password is stored before validation. An empty title is
     * replaced by a default built from the cached account name. An offline meeting must have a
     * title and a non-zero room id, or the method returns with a toast and sends nothing.
     */
    private void handleMeetingOrder() {
        String title = editScheduleTopic.getText().toString();
        if (meetingType == MeetingEnum.MEETING_TYPE_ONLINE.code) {
            String joinPwd = editScheduleVideoMeetingJoinpwd.getText().toString();
            meetingOrderInfo.setVideoMeetingJoinPwd(joinPwd);
        }
        if (TextUtils.isEmpty(title)) {
            if (meetingType != MeetingEnum.MEETING_TYPE_ONLINE.code) {
                ToastUtil.showToast(R.string.rce_schedule_add_new_offline_title_empty_tips);
                return;
            } else {
                title = getString(R.string.rce_schedule_add_new_online_default_title, CacheManager.getInstance().getCacheGetWayAccountName());
                meetingOrderInfo.setTitle(title);
            }
        }
        int roomId = meetingOrderInfo.getRoomId();
        if (meetingType == MeetingEnum.MEETING_TYPE_OFFLINE.code) {
            if (roomId == 0) {
                ToastUtil.showToast(R.string.rce_schedule_add_new_offline_meetingroom_empty_tips);
                return;
            }
        }


        meetingOrderInfo.setMeetingType(meetingType);
        meetingOrderInfo.setSourceType(sourceType);
        meetingOrderInfo.setTitle(title);
        String note = editScheduleNote.getText().toString();
        meetingOrderInfo.setIntro(note);
        meetingOrderInfo.setStartTimestamp(cn.rongcloud.common.util.TimeUtil.convertToTimestamp(meetingOrderInfo.getStartOrderDateStr(), meetingOrderInfo.getStartOrderTimeStr()));
        meetingOrderInfo.setEndTimestamp(cn.rongcloud.common.util.TimeUtil.convertToTimestamp(meetingOrderInfo.getEndOrderDateStr(), meetingOrderInfo.getEndOrderTimeStr()));
        requestMeetingOrder(meetingOrderInfo, meetingPageType);
    }



    /**
     * Shows the loading indicator before the request. It is cleared only in the matching
     * ScheduleOrder or MeetingOrder event handler.
     */
    private void requestScheduleOrder(MeetingOrderInfo meetingOrderInfo, int meetingPageType) {
        showLoading();
        MeetingTask.getInstance().requestScheduleOrder(meetingOrderInfo, meetingPageType);
    }

    private void requestMeetingOrder(MeetingOrderInfo meetingOrderInfo, int meetingPageType) {
        showLoading();
        MeetingTask.getInstance().requestMeetingOrder(meetingOrderInfo, meetingPageType);
    }


    /**
     * The flag sent here is the online switch state. initDialog passes false, and the switch
     * handler passes isChecked, so the reminder options are reloaded whenever the mode changes.
     */
    private void requestReminderEvents(boolean isEnable) {
        MeetingTask.getInstance().requestReminderEvents(isEnable);
    }

    /**
     * Redraws the invitee strip and records each invitee's id in the set for its type. The invitee
     * count label is rebuilt from those sets, and the order's invitee list is replaced with this
     * list. The add icon is always appended last, including when the list is null or empty.
     */
    private void addMember(List<MeetingInviteInfo> inviteeList) {
        llyMeetingPeopleContainer.removeAllViews();
        if (inviteeList == null || inviteeList.size() <= 0) {
            addIconAdd();
            return;
        }
        int count = inviteeList.size();
        List<MeetingInviteInfo> meetingPeopleList = new ArrayList<>();

        // The busy-check button appears only when there is more than one invitee and a room id
        // above 0 is set. With a single invitee or no room there is nothing to compare.
        if (count > 1 && checkUserBasyContainer != null && meetingOrderInfo.getRoomId() > 0) {
            checkUserBasyContainer.setVisibility(View.VISIBLE);

        } else {
            checkUserBasyContainer.setVisibility(View.GONE);
        }
        Log.e("addMember", "size:=====" + count);
        for (int i = 0; i < count; i++) {
            MeetingInviteInfo invitePeopleInfo = inviteeList.get(i);
            Log.e("addMember", "InviteeType =====" + invitePeopleInfo.getInviteeType());
            // An invitee without a type gets one from the model's source-specific resolver. For
            // any source type other than meeting or schedule the result is null.
            if (invitePeopleInfo.getInviteeType() == null) {
                ScheduleConst.SelectIdType invitePeopleStaff = null;
                Log.d(TAG, "sourceType addMember: sourceType:" + sourceType);
                invitePeopleStaff = sourceType == MeetingEnum.SOURCE_TYPE_MEETING.code ? invitePeopleInfo.selectIdTypeForMeeting() :
                        sourceType == MeetingEnum.SOURCE_TYPE_SCHEDULE.code ? invitePeopleInfo.selectIdTypeForSchedue() : null;
                invitePeopleInfo.setInviteeType(invitePeopleStaff);
            }
            if (invitePeopleInfo.getInviteeType().equals(ScheduleConst.SelectIdType.STAFF)) {
                selectedStaffIds.add(invitePeopleInfo.getTargetId());
            } else if (invitePeopleInfo.getInviteeType().equals(ScheduleConst.SelectIdType.ORGNIZATION)) {
                selectedOgIds.add(invitePeopleInfo.getTargetId());
            } else if (invitePeopleInfo.getInviteeType().equals(ScheduleConst.SelectIdType.GROUP)) {
                selectedGroupIds.add(invitePeopleInfo.getTargetId());
            }
            meetingPeopleList.add(invitePeopleInfo);
            if (i <= maxVisibleNum) {
                RadiusImageView imageView = new RadiusImageView(this);
                imageView.setBorderWidth(1);
                imageView.setBorderColor(getResources().getColor(R.color.qf_color_divider));
                imageView.setCircle(true);
                // The avatar source depends on the invitee. A stored portrait URL is used when
                // present. Otherwise staff look up the cached staff portrait, organizations get
                // the team icon, and groups load their portrait asynchronously once the group info
                // arrives.
                String portraitUrl = invitePeopleInfo.getPortraitUrl();
                if (!TextUtils.isEmpty(portraitUrl)) {
                    GlideKitImageEngine.getInstance().loadCirclePortraitImage(imageView.getContext(), portraitUrl, imageView);
                } else {
                    if (invitePeopleInfo.getInviteeType().equals(ScheduleConst.SelectIdType.STAFF)) {
                        StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(invitePeopleInfo.getTargetId());
                        if (staffInfo != null) {
                            GlideKitImageEngine.getInstance().loadCirclePortraitImage(imageView.getContext(), staffInfo.getPortraitUrl(), imageView);
                        }
                    } else if (invitePeopleInfo.getInviteeType().equals(ScheduleConst.SelectIdType.ORGNIZATION)) {
                        imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), R.drawable.rce_ic_tab_team));
                    } else if (invitePeopleInfo.getInviteeType().equals(ScheduleConst.SelectIdType.GROUP)) {
                        UserDataCacheManager.getInstance().
                                getGroupInfo(invitePeopleInfo.getTargetId(), new Callback<GroupInfo>() {
                                    @Override
                                    public void onSuccess(GroupInfo groupInfo) {
                                        if (imageView != null) {
                                            GlideKitImageEngine.getInstance().loadCirclePortraitImage(imageView.getContext(), groupInfo.getPortraitUrl(), imageView);
                                        }
                                    }

                                    @Override
                                    public void onFail(RceErrorCode code) {

                                    }
                                });

                    }
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtils.dp2px(36), DensityUtils.dp2px(36));
                // Only avatars after the first get a 10dp left margin, so the row starts flush.
                // addIconAdd always adds the same margin to the add icon.
                if (i > 0) {
                    params.leftMargin = DensityUtils.dp2px(10);
                }
                llyMeetingPeopleContainer.addView(imageView, params);
            }
        }
        // The summary comes from PickManager. The "selected" label and the list separator are then
        // removed from it, so only the counts remain. An empty summary falls back to the
        // zero-people format.
        String tipsShort = PickManager.getPickTipsShort(this, selectedStaffIds.size(), selectedGroupIds.size(), selectedOgIds.size());
        if (!TextUtils.isEmpty(tipsShort)) {
            tipsShort = tipsShort.replace(getString(R.string.qf_txt_selected), "").replace("、", "");
            tvMeetingPeopleCount.setText(tipsShort);
        } else {
            tvMeetingPeopleCount.setText(String.format(getString(R.string.qf_txt_selected_peoples), 0));
        }
        meetingOrderInfo.setInvitee(meetingPeopleList);
        addIconAdd();
    }

    /**
     * Appends the 36dp add-people icon that opens the contact picker. One account value is blocked
     * with a toast before the picker opens.
     */
    private void addIconAdd() {
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtils.dp2px(36), DensityUtils.dp2px(36));
        params.leftMargin = DensityUtils.dp2px(10);
        GlideKitImageEngine.getInstance().loadImage(imageView.getContext(), "", R.drawable.rce_ic_schedule_meeting_people_add, imageView);
        llyMeetingPeopleContainer.addView(imageView, params);

        imageView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String account = CacheTask.getInstance().getAccount();
                Log.d(TAG, "openMeetingSubscribe: account:" + account);
                if ("13000000000".equals(account)) {
                    ToastUtil.showToast("您暂时无法添加其他成员");
                    return;
                }
                onAddMeetingPeopleClick(v);
            }
        });
    }

    /**
     * All the startActivityForResult overloads put the order and page type into the intent and use
     * the bottom slide-in animation. The draft id, draft type, fromPage and messageUid extras are
     * left out, so no draft is loaded and addDateAndTime fills the times.
     */
    public static void startActivityForResult(Activity activity, MeetingOrderInfo meetingOrderInfo, int pageType, int startRequestCode) {
        Intent intent = new Intent(activity, MeetingOrderActivity.class);
        intent.putExtra(ScheduleConst.INTENT_MEETING_ORDER_INFO, meetingOrderInfo);
        intent.putExtra(ScheduleConst.INTENT_MEETING_PAGE_TYPE, pageType);
        activity.startActivityForResult(intent, startRequestCode,
                ActivityOptions.makeCustomAnimation(activity, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle());
    }


    public static void startActivityForResult(Fragment fragment, MeetingOrderInfo meetingOrderInfo, int pageType, int startRequestCode) {
        Intent intent = new Intent(fragment.getContext(), MeetingOrderActivity.class);
        intent.putExtra(ScheduleConst.INTENT_MEETING_ORDER_INFO, meetingOrderInfo);
        intent.putExtra(ScheduleConst.INTENT_MEETING_PAGE_TYPE, pageType);
        fragment.startActivityForResult(intent, startRequestCode,
                ActivityOptions.makeCustomAnimation(fragment.getContext(), R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle());
    }

    /**
     * These overloads also pass the passed-period flag, which makes the screen hide the room and
     * online rows and confirm before saving.
     */
    public static void startActivityForResult(Activity activity, MeetingOrderInfo meetingOrderInfo, int pageType, boolean isPassedPeriod, int startRequestCode) {
        Intent intent = new Intent(activity, MeetingOrderActivity.class);
        intent.putExtra(ScheduleConst.INTENT_MEETING_ORDER_INFO, meetingOrderInfo);
        intent.putExtra(ScheduleConst.INTENT_MEETING_PAGE_TYPE, pageType);
        intent.putExtra(ScheduleConst.INTENT_MEETING_IS_PASSED_PERIOD, isPassedPeriod);
        activity.startActivityForResult(intent, startRequestCode,
                ActivityOptions.makeCustomAnimation(activity, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle());
    }


    public static void startActivityForResult(Fragment fragment, MeetingOrderInfo meetingOrderInfo, int pageType, boolean isPassedPeriod, int startRequestCode) {
        Intent intent = new Intent(fragment.getContext(), MeetingOrderActivity.class);
        intent.putExtra(ScheduleConst.INTENT_MEETING_ORDER_INFO, meetingOrderInfo);
        intent.putExtra(ScheduleConst.INTENT_MEETING_PAGE_TYPE, pageType);
        intent.putExtra(ScheduleConst.INTENT_MEETING_IS_PASSED_PERIOD, isPassedPeriod);
        fragment.startActivityForResult(intent, startRequestCode,
                ActivityOptions.makeCustomAnimation(fragment.getContext(), R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle());
    }

    /**
     * This is the only entry that carries draft and source-page extras. It launches with
     * startActivity, so no result comes back to the caller.
     */
    public static void startActivity(Activity activity, MeetingOrderInfo meetingOrderInfo, int pageType, String draftNoteId, String draftType, String fromPage, String messageUid) {
        Intent intent = new Intent(activity, MeetingOrderActivity.class);
        intent.putExtra(ScheduleConst.INTENT_MEETING_ORDER_INFO, meetingOrderInfo);
        intent.putExtra(ScheduleConst.INTENT_MEETING_PAGE_TYPE, pageType);
        intent.putExtra(ScheduleConst.INTENT_MEETING_DRAFT_NOTE_ID, draftNoteId);
        intent.putExtra(ScheduleConst.INTENT_MEETING_DRAFT_NOTE_TYPE, draftType);
        intent.putExtra(ScheduleConst.INTENT_MEETING_FROM_CREATE_SCHEDULE, fromPage);
        intent.putExtra(ScheduleConst.INTENT_MEETING_DRAFT_MESSAGE_UID, messageUid);
        activity.startActivity(intent,
                ActivityOptions.makeCustomAnimation(activity, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle());
    }

    /**
     * Opens a fresh start-time picker, cancelling one that is still showing. The picker is told
     * whether the start date is today. For sources other than schedule, its start calendar is also
     * set to the current moment.
     */
    public void onStartTimeClick(View view) {

        if (startTimeDialog != null && startTimeDialog.isShowing()) {
            startTimeDialog.cancel();
        }

        String startOrderTimeStr = meetingOrderInfo.getStartOrderTimeStr();
        startTimeDialog = new BottomTimeSelectDialog(this, isToday(meetingOrderInfo.getStartOrderDateStr()));
        if (sourceType != MeetingEnum.SOURCE_TYPE_SCHEDULE.code) {
            startTimeDialog.setStartCalendar(Calendar.getInstance());
        }
        startTimeDialog.setTimeNotifyListener(new BottomTimeSelectDialog.TimeNotifyListener() {
            @Override
            public void onSelected(int startHour, String startMinute) {
                // The picked time is stored in several places at once: the HHmm integer, the hour
                // and minute of selectStartCalendar, the label, the order's time string and its
                // start timestamp. The end-time check and the submit path both read these.
                startSelectedHour = startHour;
                startSelectedMinute = startMinute;
                String str = String.format("%02d:%s", startHour, startMinute);
                try {
                    startInteger = Integer.valueOf(str.replace(":", ""));
                } catch (NumberFormatException e) {
                    // If parsing fails, 9000 is used. It is larger than any HHmm value up to 2359,
                    // so any same-day end time picked afterwards fails the end-before-start check.
                    startInteger = 9000;
                    e.printStackTrace();
                }
                selectStartCalendar.set(Calendar.HOUR_OF_DAY, startHour);
                selectStartCalendar.set(Calendar.MINUTE, Integer.valueOf(startMinute));
                tvStartTime.setText(str);
                meetingOrderInfo.setStartOrderTimeStr(str);
                meetingOrderInfo.setStartTimestamp(cn.rongcloud.common.util.TimeUtil.convertToTimestamp(meetingOrderInfo.getStartOrderDateStr(), str));
                Log.d(TAG, "修改开始时间onSelected: " + meetingOrderInfo.toString());
            }
        });
        startTimeDialog.show();
        // The picker is preselected from the stored time, for example "09:30" gives hour 9 and
        // minute "30". With no stored time, the last picked values are used.
        if (!TextUtils.isEmpty(startOrderTimeStr) && startOrderTimeStr.contains(":")) {
            startSelectedHour = Integer.valueOf(startOrderTimeStr.split(":")[0]);
            startSelectedMinute = String.valueOf(startOrderTimeStr.split(":")[1]);
        }
        startTimeDialog.setSelectedTime(startSelectedHour, startSelectedMinute);
    }

    public void onEndTimeClick(View view) {

        if (endTimeDialog != null && endTimeDialog.isShowing()) {
            endTimeDialog.cancel();
        }
        String endOrderTimeStr = meetingOrderInfo.getEndOrderTimeStr();
        // The end picker's today flag comes from the start date, and its start calendar is
        // selectStartCalendar. Its lower bound therefore follows the last picked start time.
        endTimeDialog = new BottomTimeSelectDialog(this, isToday(meetingOrderInfo.getStartOrderDateStr()));
        endTimeDialog.setStartCalendar(selectStartCalendar);
        endTimeDialog.setTimeNotifyListener(new BottomTimeSelectDialog.TimeNotifyListener() {
            @Override
            public void onSelected(int endHour, String endMinute) {
                endSelectedHour = endHour;
                endSelectedMinute = endMinute;
                String str = String.format("%02d:%s", endHour, endMinute);
                // The end integer is built the same way as startInteger, so "10:05" becomes 1005
                // and is compared with the start's HHmm value.
                Integer integer = Integer.valueOf(str.replace(":", ""));
                // Compares HHmm numbers only when start and end fall on the same date. Start 09:30
                // (930) and end 09:15 (915) on one day is rejected.
                String endDateStr = meetingOrderInfo.getEndOrderDateStr();
                boolean sameDay = TextUtils.isEmpty(endDateStr)
                        || TextUtils.equals(endDateStr, meetingOrderInfo.getStartOrderDateStr());
                if (sameDay && integer < startInteger) {
                    ToastUtil.showToast("结束时间不能小于开始时间");
                    return;
                }
                // The flag is cleared only when the chosen end time lies in the future, and submit
                // then skips the past-time confirmation.
                if (isEndTimeInFuture(str)) {
                    isPassedPeriod = false;
                }
                tvEndTime.setText(str);
                meetingOrderInfo.setEndOrderTimeStr(str);
                meetingOrderInfo.setEndTimestamp(cn.rongcloud.common.util.TimeUtil.convertToTimestamp(meetingOrderInfo.getEndOrderDateStr(), str));

                Log.d(TAG, "修改结束时间onSelected: " + meetingOrderInfo.toString());
            }
        });
        endTimeDialog.show();
        if (!TextUtils.isEmpty(endOrderTimeStr) && endOrderTimeStr.contains(":")) {
            endSelectedHour = Integer.valueOf(endOrderTimeStr.split(":")[0]);
            endSelectedMinute = String.valueOf(endOrderTimeStr.split(":")[1]);
        }
        endTimeDialog.setSelectedTime(endSelectedHour, endSelectedMinute);
    }

    /**
     * Answers true whenever it cannot decide: for schedules, when date or time is empty, or when
     * parsing fails. The end date falls back to the start date. The
     * result is only ever used to clear isPassedPeriod.
     */
    private boolean isEndTimeInFuture(String endTime) {
        // Schedules short-circuit here. For them, picking any end time clears the passed-period
        // flag.
        if (sourceType == MeetingEnum.SOURCE_TYPE_SCHEDULE.code) return true;
        String endOrderDateStr = meetingOrderInfo.getEndOrderDateStr();
        if (TextUtils.isEmpty(endOrderDateStr)) {
            endOrderDateStr = meetingOrderInfo.getStartOrderDateStr();
        }
        if (TextUtils.isEmpty(endOrderDateStr) || TextUtils.isEmpty(endTime)) {
            return true;
        }

        // The yyyy-MM-dd date and HH:mm time are joined into one string for parsing. For example,
        // "2024-01-05" and "10:30" are joined into "2024-01-05 10:30" and compared against the
        // current system time in milliseconds.
        String fullEndTime = endOrderDateStr + " " + endTime;

        try {
            Date date = TimeUtil.StringToDate(fullEndTime, "yyyy-MM-dd HH:mm");
            if (date == null) {
                return true;
            }
            long endTimeInMillis = date.getTime();

            long currentTimeInMillis = System.currentTimeMillis();

            return endTimeInMillis > currentTimeInMillis;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Opening the participant detail list needs more than one selected id across staff, groups and
     * organizations. The current user's id is passed to the detail screen as a separate one-item
     * list.
     */
    public void onGetMeetingPeopleListClick(View view) {
        if ((selectedStaffIds.size() + selectedGroupIds.size() + selectedOgIds.size()) <= 1) {
            ToastUtil.showToast("请添加其他相关人员");
            return;
        }
        String account = CacheTask.getInstance().getUserId();
        ArrayList<String> temp = new ArrayList<>();
        temp.add(account);
        CheckSelectedDetailActivity.startSelectActivity(this,
                new ArrayList<>(selectedStaffIds), new ArrayList<>(selectedGroupIds),
                new ArrayList<>(selectedOgIds), temp, true, getString(R.string.rce_online_meeting_participants));
    }

    /**
     * The picker opens in meeting pick mode and multi-select. The current ids are preselected, and
     * the same ids plus the file-transfer robot id are passed as the filter list. onActivityResult
     * handles the returned selection when the request code is 101 or 102.
     */
    public void onAddMeetingPeopleClick(View view) {

        PickManager.getInstance()
                .setPickType(CommonConstant.PickConst.PickType.MEETING);
        ArrayList<String> selectedIds = new ArrayList<>();
        selectedIds.addAll(selectedStaffIds);
        selectedIds.addAll(selectedGroupIds);
        selectedIds.addAll(selectedOgIds);
        ArrayList<String> filterIds = new ArrayList<>();
        filterIds.addAll(selectedIds);
        String myPhoneAccountUid = FeatureConfigManager.getInstance().getFileTransferRobotId();
        filterIds.add(myPhoneAccountUid);
        SelectConversationActivity.startSelectActivity(this, selectedIds, filterIds, false,
                CommonConstant.PickConst.SelectMode.MULTI);
    }

    /**
     * Reads the participant limit from the cached app config JSON. Schedules use schedule_max.
     * Offline meetings use rmeeting_max, and online meetings use cmeeting_max. If the config,
     * section or value is missing or empty, the result is 0.
     */
    private int getMaxParticipateOfPeople() {
        String appConfig = TeamsCacheUtil.getInstance().getTeamsAppConfig();
        int max = 0;
        if (!TextUtils.isEmpty(appConfig)) {
            TeamsConfigInfo teamsConfigInfo = new Gson().fromJson(appConfig, TeamsConfigInfo.class);
            if (teamsConfigInfo != null && teamsConfigInfo.getClient_schedule() != null) {
                Log.d(TAG, "sourceType getMaxParticipateOfPeople: sourceType:" + sourceType);
                if (sourceType == MeetingEnum.SOURCE_TYPE_SCHEDULE.code) {
                    AppClientScheduleConfig.AndroidParam scheduleMax = teamsConfigInfo.getClient_schedule().getSchedule_max();
                    if (scheduleMax != null && !TextUtils.isEmpty(scheduleMax.getParamValue())) {
                        max = Integer.parseInt(scheduleMax.getParamValue());
                        return max;
                    }
                } else if (sourceType == MeetingEnum.SOURCE_TYPE_MEETING.code) {
                    if (meetingType == MeetingEnum.MEETING_TYPE_OFFLINE.code) {
                        AppClientScheduleConfig.AndroidParam rmeetingMax = teamsConfigInfo.getClient_schedule().getRmeeting_max();
                        if (rmeetingMax != null && !TextUtils.isEmpty(rmeetingMax.getParamValue())) {
                            max = Integer.parseInt(rmeetingMax.getParamValue());
                            return max;
                        }
                    } else if (meetingType == MeetingEnum.MEETING_TYPE_ONLINE.code) {
                        AppClientScheduleConfig.AndroidParam cmeetingMax = teamsConfigInfo.getClient_schedule().getCmeeting_max();
                        if (cmeetingMax != null && !TextUtils.isEmpty(cmeetingMax.getParamValue())) {
                            max = Integer.parseInt(cmeetingMax.getParamValue());
                            return max;
                        }
                    }
                }
            }
        }
        return max;
    }

    /**
     * Opens the busy-check screen for the start date. The date comes from a clone of
     * selectStartCalendar, with its time replaced by the parsed start date when parsing succeeds.
     * Calendar months are zero-based, so one is added, and January is passed as 1.
     */
    public void onCheckMeetingPeopleBasyClick(View view) {

        if (meetingOrderInfo != null) {
            RadarUtils.getInstance().onEvent("click_rmeeting_checkBusy");
            Log.d(TAG, "onCheckMeetingPeopleBasyClick: MOnth:" + selectStartCalendar.get(Calendar.MONTH));
            Calendar busyCalendar = (Calendar) selectStartCalendar.clone();
            try {
                Date startDate = TimeUtil.StringToDate(meetingOrderInfo.getStartOrderDateStr(), "yyyy-MM-dd");
                if (startDate != null) {
                    busyCalendar.setTime(startDate);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            MeetingUserBusyActivity.startActivityForResult(this, meetingOrderInfo,
                    busyCalendar.get(Calendar.YEAR), busyCalendar.get(Calendar.MONTH) + 1,
                    busyCalendar.get(Calendar.DAY_OF_MONTH), 2);
        }
    }

    public void onSelectMeetingRoomClick(View view) {
        ToastUtil.showToast("选择会议室");
    }

    /**
     * Acts as a toggle. A second tap dismisses the dialog. On show, the current selection is
     * applied after show() so that the dialog opens with the saved reminders ticked.
     */
    public void onSelectMeetingNoticeTimeClick(View view) {
        if (reminderDialog.isShowing()) {
            reminderDialog.dismiss();
        } else {
            reminderDialog.show();
            reminderDialog.setSelectedItem(selectReminderList);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        int id = buttonView.getId();
        // The online switch also sets the source type. On means an online meeting with a join
        // password and no room. Off means an offline entry saved as a schedule. In the off case
        // the IT-support row is shown only while a room name is displayed.
        if (id == R.id.switch_button) {
            if (isChecked) {
                controlViewVisible(viewLineScheduleMeetingRoom, llyScheduleMeetingRoom, false);
                controlViewVisible(viewLineScheduleMeetingRoomItSupport, llyScheduleMeetingRoomItSupport, false);
                llyScheduleReminder.setVisibility(View.VISIBLE);
                controlViewVisible(viewLineVideoMeetingJoinpwd, llyScheduleVideoMeetingJoinpwd, true);
                meetingType = MeetingEnum.MEETING_TYPE_ONLINE.code;
                sourceType = MeetingEnum.SOURCE_TYPE_MEETING.code;
            } else {
                controlViewVisible(viewLineScheduleMeetingRoom, llyScheduleMeetingRoom, true);
                if (!TextUtils.isEmpty(tvMeetingRoom.getText())) {
                    controlViewVisible(viewLineScheduleMeetingRoomItSupport, llyScheduleMeetingRoomItSupport, true);
                } else {
                    controlViewVisible(viewLineScheduleMeetingRoomItSupport, llyScheduleMeetingRoomItSupport, false);
                }
                llyScheduleReminder.setVisibility(View.VISIBLE);
                controlViewVisible(viewLineVideoMeetingJoinpwd, llyScheduleVideoMeetingJoinpwd, false);
                meetingType = MeetingEnum.MEETING_TYPE_OFFLINE.code;
                sourceType = MeetingEnum.SOURCE_TYPE_SCHEDULE.code;
            }
            requestReminderEvents(isChecked);
            meetingOrderInfo.setMeetingType(meetingType);
            switchButton.setChecked(isChecked);
        } else if (id == R.id.it_support_switch_button) {
            Log.d(TAG, "onCheckedChanged: it支持");
            // The IT-support toggle only writes its flag into the order. Whether the toggle is
            // enabled is decided in updateItSupportEnableStatus.
            meetingOrderInfo.setItSupportFlag(isChecked);
            itSupportSwitchButton.setChecked(isChecked);
        }


    }

    /**
     * This handles the meeting save result, on the main thread. Loading is cleared first in every
     * case. A success finishes this screen and posts UpdateUI so other screens refresh. A failure
     * shows the server message and leaves the form open for another attempt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingOrder event) {
        cancelLoading();
        if (event.isSuccess()) {
            ToastUtil.showToast(R.string.qf_txt_reservation_successful);
            EventBus.getDefault().post(new MeetingEvent.UpdateUI(true));
            KeyBoardUtil.closeKeyBoard(this, editScheduleNote);
            KeyBoardUtil.closeKeyBoard(this, editScheduleTopic);
            KeyBoardUtil.closeKeyBoard(this, editScheduleVideoMeetingJoinpwd);
            finish();
            // After a successful online booking, the sponsor is filled from the cached account,
            // and the detail screen is opened. For event type 1, the server's record id, join
            // password and meeting number are copied in before the detail screen is started.
            if (meetingOrderInfo.getMeetingType() == MeetingEnum.MEETING_TYPE_ONLINE.code) {
                String domainAccount = CacheManager.getInstance().getCacheGetWayDomainAccount();
                String user_name = CacheManager.getInstance().getUserName();
                meetingOrderInfo.setSponsorAccount(domainAccount);
                meetingOrderInfo.setSponsorName(user_name);
                if (event.getType() == 1) {
                    meetingOrderInfo.setMeetingId(event.getRecordId());
                    meetingOrderInfo.setVideoMeetingJoinPwd(event.getVideoJoinPwd());
                    meetingOrderInfo.setVideoMeetingNo(event.getVideoMeetingNo());
                }

                ScheduleDetailActivity.startActivity(this, meetingOrderInfo, true);
            }

        } else {
            ToastUtil.showToast(event.getErrorMessage());
        }
    }


    /**
     * Schedule saves share the success path of meeting saves but open no detail screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.ScheduleOrder event) {
        cancelLoading();
        if (event.isSuccess()) {
            ToastUtil.showToast(R.string.qf_txt_reservation_successful);
            EventBus.getDefault().post(new MeetingEvent.UpdateUI(true));
            KeyBoardUtil.closeKeyBoard(this, editScheduleNote);
            KeyBoardUtil.closeKeyBoard(this, editScheduleTopic);
            KeyBoardUtil.closeKeyBoard(this, editScheduleVideoMeetingJoinpwd);
            finish();
        } else {
            ToastUtil.showToast(event.getErrorMessage());
        }
    }

    /**
     * A chosen room writes its id, name, area, floor and remark into the order. It also forces the
     * offline meeting type and the meeting source type, so the next save goes through the meeting
     * path and requires that room id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingRoom event) {
        if (event.isSuccess()) {
            MeetingRoomInfo meetingRoomInfo = event.getInfo();
            int id = meetingRoomInfo.getRoomId();
            String room = meetingRoomInfo.getRoomName();
            String roomAreaName = meetingRoomInfo.getArea();
            String floorName = meetingRoomInfo.getFloor();
            String areaId = meetingRoomInfo.getAreaId();
            String floorId = meetingRoomInfo.getFloorId();
            String remark = meetingRoomInfo.getRemark();
            tvMeetingRoom.setText(getString(R.string.rce_meeting_room_name_format, room, roomAreaName, floorName));
            meetingOrderInfo.setRoomId(id);
            meetingOrderInfo.setRoomName(room);
            meetingOrderInfo.setRoomAreaId(areaId);
            meetingOrderInfo.setRoomAreaName(roomAreaName);
            meetingOrderInfo.setRoomFloorId(floorId);
            meetingOrderInfo.setRoomFloorName(floorName);
            meetingOrderInfo.setRemark(remark);
            meetingType = MeetingEnum.MEETING_TYPE_OFFLINE.code;
            Log.d(TAG, "sourceType onEventMainThread: sourceType添加会议室:");
            sourceType = MeetingEnum.SOURCE_TYPE_MEETING.code;

            // Here the busy check is shown when there is more than one selected id in total and
            // the room has a non-empty area id. addMember instead tests the invitee count and
            // roomId > 0.
            if ((selectedStaffIds.size() + selectedGroupIds.size() + selectedOgIds.size()) <= 1 || checkUserBasyContainer == null || TextUtils.isEmpty(areaId)) {
                checkUserBasyContainer.setVisibility(View.GONE);
            } else {
                checkUserBasyContainer.setVisibility(View.VISIBLE);
            }
            controlViewVisible(viewLineScheduleMeetingRoomItSupport, llyScheduleMeetingRoomItSupport, true);
            updateItSupportEnableStatus();
            temporaryMeetingRoomReminder();
        } else {
            ToastUtil.showToast(event.getErrorMessage());
        }
    }

    /**
     * On create, the IT-support switch is enabled only while a room label is shown. On update, it
     * is enabled only for offline meetings. In every other case its enabled state is left as it
     * was.
     */
    private void updateItSupportEnableStatus() {
        Log.d(TAG, "updateItSupportEnableStatus: it支持创建isEnable111：" + (meetingPageType == MeetingEnum.MEETING_CREATE.code));
        if (meetingPageType == MeetingEnum.MEETING_CREATE.code) {
            boolean isEnable = tvMeetingRoom != null && !TextUtils.isEmpty(tvMeetingRoom.getText());
            Log.d(TAG, "updateItSupportEnableStatus: it支持创建isEnable：" + isEnable);
            itSupportSwitchButton.setEnabled(isEnable);
        } else if (meetingPageType == MeetingEnum.MEETING_UPDATE.code && sourceType == MeetingEnum.SOURCE_TYPE_MEETING.code && (meetingType == MeetingEnum.MEETING_TYPE_OFFLINE.code)) {
            Log.d(TAG, "updateItSupportEnableStatus: it支持修改isEnable：");
            itSupportSwitchButton.setEnabled(true);
        }
    }

    /**
     * Receives the reminder options. The first server entry is dropped before use. On edit pages,
     * the saved reminders are matched by label, duplicates are removed, and the result becomes the
     * current selection. The dialog options are then rebuilt from the remaining list. An empty
     * response changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingRoomRemindEvent event) {
        if (event.isSuccess()) {
            reminderList = event.getReminderInfoList();
            if (reminderList.size() == 0) return;
            reminderList.remove(0);
            if (meetingPageType != MeetingEnum.MEETING_CREATE.code) {
                List<ReminderInfo> remindList = meetingOrderInfo.getRemindList();
                List<String> valueSort = new ArrayList<>();
                selectReminderList.clear();
                for (ReminderInfo info : remindList) {
                    String label = info.getLabel();
                    String value = info.getValue();
                    if (!valueSort.contains(label)) {
                        valueSort.add(label);
                        selectReminderList.add(new ButtonInfo(label, value, false));
                    }
                }
                String string = listToString(reminderList, selectReminderList, ",");
                tvScheduleReminder.setText(string);
            }
            reminderDialogList.clear();
            for (ReminderInfo info : reminderList) {
                ButtonInfo buttonInfo = new ButtonInfo(info.getLabel(), info.getValue(), false);
                reminderDialogList.add(buttonInfo);
            }
            reminderDialog.setButtonInfoList(reminderDialogList);

        } else {
            ToastUtil.showToast(event.getErrorMessage());
        }
    }

    /**
     * Turns the selection into display text and also stores the matched ReminderInfo objects as
     * the order's remind list. Matches keep the order of fullList, not the order of selection. The
     * first MAX_REMINDER_COUNT labels are joined, and one trailing separator character is removed.
     * For example, three matches produce the first label plus " (3 reminders)" outside a China
     * locale.
     */
    private String listToString(List<ReminderInfo> fullList, List<ButtonInfo> selectedList, String sparator) {
        StringBuilder stringBuilder = new StringBuilder();
        List<ReminderInfo> subList = new ArrayList<>();
        for (ReminderInfo reminderInfo : fullList) {
            for (ButtonInfo buttonInfo : selectedList) {
                if (TextUtils.equals(reminderInfo.getValue(), buttonInfo.value)) {
                    subList.add(reminderInfo);
                }
            }
        }
        int reminder = 1;
        for (ReminderInfo reminderInfo : fullList) {
            if (subList.contains(reminderInfo)) {
                if (reminder > MAX_REMINDER_COUNT) {
                    break;
                }
                stringBuilder.append(reminderInfo.getLabel()).append(sparator);
                reminder++;
            }
        }
        if (stringBuilder.length() > 1) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        meetingOrderInfo.setRemindList(subList);
        if (subList.size() > MAX_REMINDER_COUNT) {
            if (LanguageUtil.getInstance().isChinaLocale()) {
                stringBuilder.append(" 等(" + subList.size() + "个提醒)");
            } else {
                stringBuilder.append(" (" + subList.size() + " reminders)");
            }

        }
        return stringBuilder.toString();
    }

    /**
     * Compares the given yyyy-MM-dd string with today's date formatted the same way. A null or
     * differently formatted date counts as not today.
     */
    private boolean isToday(String date) {
        String currentDate = TimeUtil.DateToString(new Date(), "yyyy-MM-dd");
        return TextUtils.equals(currentDate, date);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && (requestCode == 102 || requestCode == 101)) {
            selectedStaffIds.clear();
            selectedGroupIds.clear();
            selectedOgIds.clear();
            ArrayList<String> selectedStaffIdsList = data.getStringArrayListExtra(CommonConstant.ContactConst.SELECTED_STAFF_BACK);
            ArrayList<String> selectedGroupIdsList = data.getStringArrayListExtra(CommonConstant.ContactConst.SELECTED_GROUP_BACK);
            ArrayList<String> selectedOgIdsList = data.getStringArrayListExtra(CommonConstant.ContactConst.SELECTED_ORGNIZATION_BACK);
            selectedStaffIdsList.add(CacheTask.getInstance().getUserId());

            final List<MeetingInviteInfo> allSelectedList = new ArrayList<>();
            countDownLatch = new CountDownLatch(selectedStaffIdsList.size() + selectedGroupIdsList.size() + selectedOgIdsList.size());
            for (String uid : selectedStaffIdsList) {
                transPeopleInfoList(uid, allSelectedList);
            }
            for (String uid : selectedGroupIdsList) {
                transGroupInfoList(uid, allSelectedList);
            }
            for (String uid : selectedOgIdsList) {
                transOrgnizationInfoList(uid, allSelectedList);
            }
        }
    }

    /**
     * Every entry whose mdm code equals the current user id is removed, and the last one found is
     * put back at index 0. setDefaultData expects the user at that position.
     */
    private void sort(List<MeetingInviteInfo> inviteeList) {
        String userId = CacheTask.getInstance().getUserId();
        Iterator<MeetingInviteInfo> iterator = inviteeList.iterator();
        MeetingInviteInfo temp = null;
        while (iterator.hasNext()) {
            MeetingInviteInfo inviteeInfo = iterator.next();
            if (TextUtils.equals(inviteeInfo.getMdmCode(), userId)) {
                iterator.remove();
                temp = inviteeInfo;
            }
        }
        if (temp != null) {
            inviteeList.add(0, temp);
        }
    }

    /**
     * Staff entries use the uid as both target id and mdm code, which is what sort matches on. A
     * staff record's extra JSON supplies the id field from userName. A parse failure is logged,
     * and the entry is still added with the fields it already has.
     */
    private void transPeopleInfoList(String uid, List<MeetingInviteInfo> inviteeList) {
        MeetingInviteInfo meetingInfo = new MeetingInviteInfo();
        meetingInfo.setTargetId(uid);
        meetingInfo.setMdmCode(uid);
        meetingInfo.setInviteeType(ScheduleConst.SelectIdType.STAFF);
        StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(uid);
        if (staffInfo != null) {
            meetingInfo.setName(staffInfo.getName());
            meetingInfo.setPortraitUrl(staffInfo.getPortraitUrl());
        }
        if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getExtra())) {
            Log.e("transPeopleInfoList", staffInfo.getExtra());
            try {
                StaffExtraInfo staffExtraInfo = new Gson().fromJson(staffInfo.getExtra(), StaffExtraInfo.class);
                meetingInfo.setId(staffExtraInfo.userName);
            } catch (JsonSyntaxException e) {
                SLog.e("Teams-Log", TAG, e.getMessage());
            } catch (NullPointerException e) {
                SLog.e("Teams-Log", TAG, e.getMessage());
            }
        }
        inviteeList.add(meetingInfo);
        countDownAndFinalList(inviteeList);
    }

    /**
     * Only a group whose info loads is added to the list. A failed lookup still counts the latch
     * down, so the rest of the invitees are rendered without that group.
     */
    private void transGroupInfoList(String uid, List<MeetingInviteInfo> inviteeList) {
        MeetingInviteInfo meetingInfo = new MeetingInviteInfo();
        meetingInfo.setTargetId(uid);
        meetingInfo.setInviteeType(ScheduleConst.SelectIdType.GROUP);
        UserDataCacheManager.getInstance().getGroupInfo(uid, new Callback<GroupInfo>() {
            @Override
            public void onSuccess(GroupInfo groupInfo) {
                meetingInfo.setName(groupInfo.getName());
                meetingInfo.setPortraitUrl(groupInfo.getPortraitUrl());
                inviteeList.add(meetingInfo);
                countDownAndFinalList(inviteeList);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                countDownAndFinalList(inviteeList);
            }
        });
    }

    /**
     * If loading the schedule draft fails, the form falls back to dealDateAndTime defaults. If it
     * succeeds, the draft is merged into the order and the form is filled again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingScheduleDraftNoteInfo event) {
        if (event.isSuccess()) {
            ScheduleDraftNoteInfo scheduleDraftNoteInfo = event.getScheduleDraftNoteInfo();
            Log.d(TAG, "onEventMainThread: scheduleDraftNoteInfo:" + scheduleDraftNoteInfo.toString());
            changeMeetingOrderInfoFromScheduleDraft(scheduleDraftNoteInfo);

        } else {
            dealDateAndTime();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingDraftNoteInfo event) {
        if (event.isSuccess()) {
            MeetingDraftInfo meetingDraftInfo = event.getMeetingDraftInfo();
            Log.d(TAG, "onEventMainThread: meetingDraftInfo:" + meetingDraftInfo.toString());

            changeMeetingOrderInfoFromMeetingDraft(meetingDraftInfo);

        } else {
            dealDateAndTime();
        }
    }

    /**
     * Copies a meeting draft into the order, creating the order if none exists. Times come from
     * epoch values formatted as HH:mm, and weekdays come from the draft's time strings. An empty
     * meeting type becomes 0.
     */
    private void changeMeetingOrderInfoFromMeetingDraft(MeetingDraftInfo meetingDraftInfo) {

        if (meetingOrderInfo == null) {
            meetingOrderInfo = new MeetingOrderInfo();
        }
        meetingOrderInfo.setIntro(meetingDraftInfo.getIntro());
        meetingOrderInfo.setEmailCalendarFlag(meetingDraftInfo.isEmailCalendarFlag());
        meetingOrderInfo.setStartOrderDateStr(meetingDraftInfo.getBeginDate());
        meetingOrderInfo.setStartOrderTimeStr(TimeUtil.longDateToString(meetingDraftInfo.getBeginTime(), "HH:mm"));
        String startOrderWeek = TimeUtil.formatWeekday(meetingDraftInfo.getBeginTimeStr());
        meetingOrderInfo.setStartOrderWeek(startOrderWeek);
        meetingOrderInfo.setEndOrderDateStr(meetingDraftInfo.getEndDate());
        meetingOrderInfo.setEndOrderTimeStr(TimeUtil.longDateToString(meetingDraftInfo.getEndTime(), "HH:mm"));
        String endOrderWeek = TimeUtil.formatWeekday(meetingDraftInfo.getEndTimeStr());
        meetingOrderInfo.setEndOrderWeek(endOrderWeek);

        meetingOrderInfo.setTitle(meetingDraftInfo.getTitle());
        int oldMeetingType = !TextUtils.isEmpty(meetingDraftInfo.getMeetingType()) ? Integer.parseInt(meetingDraftInfo.getMeetingType()) : 0;
        meetingOrderInfo.setMeetingType(oldMeetingType);
        String room = meetingDraftInfo.getRoom();
        meetingOrderInfo.setRoomName(room);
        meetingOrderInfo.setRemark(meetingDraftInfo.getRemark());
        meetingOrderInfo.setRoomId(meetingDraftInfo.getRoomId());
        meetingOrderInfo.setVideoMeetingJoinPwd(meetingDraftInfo.getJoinPwd());
        meetingOrderInfo.setSponsorName(meetingDraftInfo.getSponsorName());
        meetingOrderInfo.setSponsorAccount(meetingDraftInfo.getSponsor());
        // A room string with at least three space-separated parts is read as area, floor and name.
        // For example, "A 3F Room1" sets area "A", floor "3F" and name "Room1". Parts beyond the
        // third are not used. A shorter string stays as the whole name.
        if (!TextUtils.isEmpty(room)) {
            String[] split = room.split(" ");
            if (split != null && split.length >= 3) {
                meetingOrderInfo.setRoomAreaName(split[0]);
                meetingOrderInfo.setRoomFloorName(split[1]);
                meetingOrderInfo.setRoomName(split[2]);
            } else {
                meetingOrderInfo.setRoomName(room);
            }
        }
        setDefaultData();
    }


    /**
     * Copies a schedule draft into the order. Dates and times are stored as strings. When the
     * draft has members, the form is filled only after every member lookup has finished, and the
     * fetched people are appended after any existing invitees.
     */
    private void changeMeetingOrderInfoFromScheduleDraft(ScheduleDraftNoteInfo scheduleDraftNoteInfo) {
        if (meetingOrderInfo == null) {
            meetingOrderInfo = new MeetingOrderInfo();
        }
        meetingOrderInfo.setIntro(scheduleDraftNoteInfo.getDescription());
        meetingOrderInfo.setEmailCalendarFlag(scheduleDraftNoteInfo.isEmailCalendarFlag());
        meetingOrderInfo.setStartOrderDateStr(scheduleDraftNoteInfo.getBeginDate());
        meetingOrderInfo.setStartOrderTimeStr(scheduleDraftNoteInfo.getBeginTime());
        meetingOrderInfo.setEndOrderDateStr(scheduleDraftNoteInfo.getEndDate());
        meetingOrderInfo.setEndOrderTimeStr(scheduleDraftNoteInfo.getEndTime());
        meetingOrderInfo.setTitle(scheduleDraftNoteInfo.getTitle());

        meetingOrderInfo.setStartOrderWeek(TimeUtil.formatWeekday(scheduleDraftNoteInfo.getBeginDateStr()));
        meetingOrderInfo.setEndOrderWeek(TimeUtil.formatWeekday(scheduleDraftNoteInfo.getEndDateStr()));
        if (scheduleDraftNoteInfo.getMemberList() != null && !scheduleDraftNoteInfo.getMemberList().isEmpty()) {
            Log.d(TAG, "1122changeMeetingOrderInfo:大小： " + scheduleDraftNoteInfo.getMemberList());
            getMeetingPeople(scheduleDraftNoteInfo.getMemberList(), new FetchMeetingPeopleCallback() {
                @Override
                public void onFetchCompleted(List<MeetingInviteInfo> fetchedPeople) {
                    List<MeetingInviteInfo> inviteeList = meetingOrderInfo.getInvitee();
                    if (inviteeList == null) inviteeList = new ArrayList<>();
                    Log.d(TAG, "1122onFetchCompleted: 整合之前集合大小：" + inviteeList.size());
                    inviteeList.addAll(fetchedPeople);
                    Log.d(TAG, "1122onFetchCompleted: 整合之后集合大小：" + inviteeList.size());
                    meetingOrderInfo.setInvitee(inviteeList);
                    setDefaultData();
                }
            });
        } else {
            setDefaultData();
        }


    }

    /**
     * Builds one invitee per non-null member and looks up each portrait in parallel. totalTasks
     * counts those members, and completedTasks rises on each success or failure. The callback
     * fires when the count equals the total, with the entries collected in the map keyed by mdm
     * code.
     */
    private void getMeetingPeople(List<ScheduleAboutMemberInfo> memberInfoList, FetchMeetingPeopleCallback callback) {
        List<MeetingInviteInfo> finalList = new ArrayList<>();
        long totalTasks = memberInfoList.stream().filter(member -> member != null).count();
        AtomicInteger completedTasks = new AtomicInteger(0);
        ConcurrentMap<String, MeetingInviteInfo> personInfoMap = new ConcurrentHashMap<>();
        for (ScheduleAboutMemberInfo info : memberInfoList) {
            if (info != null) {

                Log.d(TAG, "1122getMeetingPeople: info:" + info.toString());
                String mdm = info.getMdmCode();
                MeetingInviteInfo personInfo = new MeetingInviteInfo();
                personInfo.setMdmCode(mdm);

                personInfo.setName(info.getName());
                // The invitee type is derived from the MDM code prefix
                if (!TextUtils.isEmpty(mdm)) {
                    // Staff mdm codes start with "MDEP". Organization codes start with "MDOG" or
                    // "QFin". Any other non-empty code is treated as a group. An empty code leaves
                    // the type unset for addMember to resolve.
                    boolean startsWith = mdm.startsWith("MDEP");
                    boolean beginOG = mdm.startsWith("MDOG") || mdm.startsWith("QFin");
                    if (startsWith) {
                        personInfo.setInviteeType(ScheduleConst.SelectIdType.STAFF);
                    } else if (beginOG) {
                        personInfo.setInviteeType(ScheduleConst.SelectIdType.ORGNIZATION);
                    } else {
                        personInfo.setInviteeType(ScheduleConst.SelectIdType.GROUP);
                    }
                }
                personInfoMap.put(mdm, personInfo);
                Log.d(TAG, "1122getMeetingPeople:mdmCode： " + mdm);
                UserTask.getInstance().getStaffInfo(mdm, new SimpleResultCallback<StaffInfo>() {

                    @Override
                    public void onSuccessOnUiThread(StaffInfo staffInfo) {
                        // A callback that arrives after the activity is finishing returns before
                        // it is counted, so the completion callback is not run against a closing
                        // screen.
                        if (isFinishing() || isDestroyed()) return;
                        Log.d(TAG, "1122onSuccessOnUiThread: mdmCode：" + mdm);
                        MeetingInviteInfo inviteeInfo = personInfoMap.get(mdm);
                        if (inviteeInfo != null) {
                            if (staffInfo != null) {
                                String portraitUrl = staffInfo.getPortraitUrl();
                                personInfo.setPortraitUrl(portraitUrl);
                            }
                            if (completedTasks.incrementAndGet() == totalTasks) {
                                if (callback != null) {
                                    finalList.addAll(personInfoMap.values());
                                    callback.onFetchCompleted(finalList);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode e) {
                        completedTasks.incrementAndGet();
                        if (completedTasks.get() == totalTasks) {
                            if (callback != null) {
                                finalList.addAll(personInfoMap.values());
                                callback.onFetchCompleted(finalList);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Organization names are read synchronously from OrganizationTask, so this entry counts the
     * latch down straight away.
     */
    private void transOrgnizationInfoList(String uid, List<MeetingInviteInfo> inviteeList) {
        MeetingInviteInfo meetingInfo = new MeetingInviteInfo();
        meetingInfo.setTargetId(uid);
        meetingInfo.setInviteeType(ScheduleConst.SelectIdType.ORGNIZATION);
        meetingInfo.setName(OrganizationTask.getInstance().getOrganizationInfo(uid).getName());
        inviteeList.add(meetingInfo);
        countDownAndFinalList(inviteeList);
    }


    /**
     * Only the call that takes the latch to zero sorts the list and renders it. runOnUiThread
     * makes addMember touch the views on the main thread, whichever thread delivered the final
     * countdown.
     */
    private void countDownAndFinalList(List<MeetingInviteInfo> inviteeList) {
        countDownLatch.countDown();
        if (countDownLatch.getCount() == 0) {
            sort(inviteeList);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addMember(inviteeList);
                }
            });
        }

    }


    /**
     * Returns the invitees assembled by getMeetingPeople once every lookup has finished. The
     * schedule-draft merge uses it to know when to refill the form.
     */
    public interface FetchMeetingPeopleCallback {
        void onFetchCompleted(List<MeetingInviteInfo> fetchedPeople);
    }


    /**
     * Turning on email calendar also turns on push-again and locks that box. Turning it off only
     * unlocks push-again and leaves its current state. Because this listener is attached in
     * setDefaultData before updateUIByPageType sets the checkbox, the default checked state on
     * create also triggers it.
     */
    private class EmailCalendarCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            meetingOrderInfo.setEmailCalendarFlag(isChecked);
            if (isChecked) {
                cbPushAgain.setChecked(true);
                cbPushAgain.setEnabled(false);
            } else {
                cbPushAgain.setEnabled(true);
            }
        }
    }

    /**
     * Writes the push-again choice into the order. The email-calendar listener can also set it by
     * checking this box.
     */
    private class PushAgainCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            meetingOrderInfo.setPushAgainFlag(isChecked);
        }
    }

}
