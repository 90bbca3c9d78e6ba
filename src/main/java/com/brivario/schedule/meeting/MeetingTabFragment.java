/*
 * Shows the meeting rooms and their bookings for one chosen day, filtered by area, floor and an
 * on/off switch. Area, floor and room-list requests go through the MeetingTask singleton, and
 * their results come back as EventBus events handled on the main thread. Those handlers fill the
 * dialog lists and the list shared with the adapter. The current area, floor, switch flag and
 * selected calendar day are kept in fields and passed to every room query. No room query is sent
 * until the calendar reports a selected day. A separate callback request fetches the no-sign-in
 * booking rule for the chosen area and shows or hides a hint line.
 */
package com.brivario.schedule.meeting;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.brivario.schedule.MeetingEvent;
import com.brivario.schedule.R;
import com.brivario.schedule.ScheduleEvent;
import com.brivario.schedule.adapter.MeetingRoomScheduleAdapter;
import com.brivario.schedule.adapter.model.Area;
import com.brivario.schedule.adapter.model.Floor;
import com.brivario.schedule.net.IMeetingService;
import com.brivario.schedule.utils.TimeUtil;
import com.brivario.schedule.widget.BottomSingleSelectMenuDialog;
import com.brivario.schedule.widget.ButtonInfo;
import com.xuexiang.xui.adapter.recyclerview.DividerItemDecoration;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Button clicks go through onNoDoubleClick, and the calendar callbacks drive date selection and
 * month paging.
 */
public class MeetingTabFragment extends BaseFragment implements  NoDoubleClickListener
            , CalendarView.OnCalendarSelectListener, CalendarView.OnMonthChangeListener
        {
    private IMeetingService iMeetingService;
    private Button btnSelectArea;//地点按钮
    private Button btnSelectFloor;//楼层按钮
    private ImageView ivRefresh;//刷新按钮
    private SwitchCompat cbActive;//活动开关
    private TextView tvForbidDestinedHint;//禁止预定提示

    private BottomSingleSelectMenuDialog areaDialog;//地点弹窗
    private BottomSingleSelectMenuDialog floorDialog;//楼层弹窗

    /**
     * Both labels are loaded from string resources in onCreateView. They are paired with an empty
     * value to form the "all" entries for area and floor.
     */
    private String defaultFloorLable;
    private String defaultAreaLable;

    /**
     * Mirrors the switch state and is passed as the active flag to every room query.
     */
    private boolean isActiveCheched = false;//是否勾选活动开关

    /**
     * An empty value here means no specific area. A non-empty value triggers floor and
     * booking-rule requests.
     */
    private ButtonInfo currentMeetingRoomAreaButtonInfo;//选中地点
    /**
     * clearFloor resets this to the default label with an empty value, and that empty value is
     * then sent as the floor filter.
     */
    private ButtonInfo currentMeetingRoomFloorButtonInfo;//选中楼层
    /**
     * These backing lists are handed to the dialogs in initDialog and are cleared and refilled by
     * the area and floor events.
     */
    private List<ButtonInfo> areaDialogList = new ArrayList<>();//地点dialog集合
    private List<ButtonInfo> floorDialogList = new ArrayList<>();//楼层dialog集合
    //会议室信息列表
    private List<MeetingRoomBookingList> meetingRoomBookingList = new ArrayList<>();

    /**
     * Kept across onCreateView calls, so the layout is inflated only once and later calls rebind
     * the same views.
     */
    private View view;

    private static final String TAG = "MeetingTabFragment";
    private RecyclerView rvMeetingRoom;
    private CalendarView calendarView;
    private MeetingRoomScheduleAdapter adapter;
    /**
     * Set only in onCalendarSelect. While it is null, requestMeetingRooms sends nothing, and the
     * row click handler reads it directly.
     */
    private Calendar currentCalendar;
    //禁止预定触发机制对象
    private NoSignInPunishInfo noSignInPunishInfo;

    @Override
    public View onCreateView(@NonNull  LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable  Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView. The area, floor, room-list and UpdateUI
        // handlers below only receive events between these two calls.
        EventBus.getDefault().register(this);
        iMeetingService = RetrofitClient.newInstance().createService(IMeetingService.class);
        if (view == null) {
            view = inflater.inflate(R.layout.rce_fr_meetingroom_manager, container, false);
        }
        tvForbidDestinedHint = view.findViewById(R.id.tv_forbid_destined_hint);
        btnSelectArea = view.findViewById(R.id.btn_select_area);
        btnSelectArea.setOnClickListener(this);
        btnSelectFloor = view.findViewById(R.id.btn_select_floor);
        btnSelectFloor.setOnClickListener(this);
        // Stays disabled until a non-empty floor list arrives in the MeetingRoomFloors handler.
        btnSelectFloor.setEnabled(false);
        ivRefresh = view.findViewById(R.id.iv_refresh);
        ivRefresh.setOnClickListener(this);

        cbActive = view.findViewById(R.id.cb_active);
        // Every toggle sends a new room query with the current area and floor.
        cbActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isActiveCheched = isChecked;
                requestMeetingRooms(currentMeetingRoomAreaButtonInfo, currentMeetingRoomFloorButtonInfo, isActiveCheched);
            }
        });

        StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();


        // The labels must be read before the fallback area and clearFloor below use them.
        defaultAreaLable = getString(R.string.qf_txt_all_workplaces);
        defaultFloorLable = getString(R.string.qf_txt_floor);
        if (myStaffInfo != null) {
            String extra = myStaffInfo.getExtra();
            try {
                // The staff extra JSON sets the starting area. If both workplace name and code are
                // non-empty, that workplace is used. Otherwise, and also when the JSON is
                // malformed, the "all" entry with an empty value is used.
                StaffExtraInfo staffExtraInfo = new Gson().fromJson(extra, StaffExtraInfo.class);
                if (staffExtraInfo != null && !TextUtils.isEmpty(staffExtraInfo.workPlaceName) && !TextUtils.isEmpty(staffExtraInfo.workPlaceCode)) {
                    currentMeetingRoomAreaButtonInfo = new ButtonInfo(staffExtraInfo.workPlaceName, staffExtraInfo.workPlaceCode, true);
                } else {
                    currentMeetingRoomAreaButtonInfo = new ButtonInfo(defaultAreaLable, "", true);
                }
            } catch (JsonSyntaxException e) {
                currentMeetingRoomAreaButtonInfo = new ButtonInfo(defaultAreaLable, "", true);
            }
            // requestFloor clears the floor first and only asks for floors when the area value is
            // non-empty.
            requestFloor(currentMeetingRoomAreaButtonInfo);
        } else {
            currentMeetingRoomAreaButtonInfo = new ButtonInfo(defaultAreaLable, "", true);
            // clearFloor touches btnSelectFloor, so the button must already be bound above this
            // point.
            clearFloor();
        }
        // The result arrives as a MeetingRoomAreas event, which fills the area dialog and sets the
        // area button text.
        requestArea();

        return view;
    }

    /**
     * onDestroyView - 取消 EventBus 注册
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops event delivery once the view is gone, so the handlers no longer touch its widgets.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after onCreateView, so the calendar, adapter and dialogs do not exist while
        // onCreateView runs.
        initCalendarView(view);
        initDialog();
    }

    private void initDialog() {
        // Picking an area resets or refetches floors, updates the button, refetches the booking
        // rule and requeries rooms. Both floor paths call clearFloor, so the room query after an
        // area change always uses the default floor with an empty value.
        areaDialog = new BottomSingleSelectMenuDialog(getActivity(), areaDialogList, new BottomSingleSelectMenuDialog.BottomDialogListener() {
            @Override
            public void dismiss() {

            }

            @Override
            public void onItemClick(int position, ButtonInfo buttonInfo) {
                currentMeetingRoomAreaButtonInfo = buttonInfo;

                if (TextUtils.isEmpty(buttonInfo.value)) {
                    //选择全部，清空楼层
                    clearFloor();
                } else {
                    //选择具体区域，请求楼层
                    requestFloor(currentMeetingRoomAreaButtonInfo);
                }

                btnSelectArea.setText(buttonInfo.label);

                //请求禁止预定触发机制信息
                requestNoSignInPunishInfo();

                requestMeetingRooms(currentMeetingRoomAreaButtonInfo, currentMeetingRoomFloorButtonInfo, isActiveCheched);


            }


        });
        // A floor choice is only stored and shown here. The room list reflects it on the next
        // query, triggered by refresh, a date change, the switch or an UpdateUI event.
        floorDialog = new BottomSingleSelectMenuDialog(getActivity(), floorDialogList, new BottomSingleSelectMenuDialog.BottomDialogListener() {
            @Override
            public void dismiss() {

            }


            @Override
            public void onItemClick(int position, ButtonInfo buttonInfo) {
                currentMeetingRoomFloorButtonInfo = buttonInfo;
                btnSelectFloor.setText(buttonInfo.label);
            }

        });
    }


    @Override
    public void onAttach(@androidx.annotation.NonNull Context context) {
        super.onAttach(context);

    }

    /**
     * 初始化会议室预定表
     * @param view
     */
    private void initCalendarView(View view) {
        calendarView = view.findViewById(R.id.calendarView);
        calendarView.setOnCalendarSelectListener(this);
        calendarView.setOnMonthChangeListener(this);
        rvMeetingRoom = view.findViewById(R.id.rv_meetingroom);
        //设置布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // The divider is 10dp thick, drawn in the given color resource.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL, DensityUtils.dp2px(getContext(), 10f), getContext().getResources().getColor(R.color.rce_qr_color_f2f2f7));
        rvMeetingRoom.addItemDecoration(dividerItemDecoration);
        rvMeetingRoom.setLayoutManager(layoutManager);
        //设置适配器
        adapter = new MeetingRoomScheduleAdapter(meetingRoomBookingList);
        rvMeetingRoom.setAdapter(adapter);

        rvMeetingRoom.setPadding(0, 0, 0, ScreenUtil.dip2px(getContext(), 64f));

        adapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<MeetingRoomBookingList>() {
            @Override

            public void onItemClick(View view, MeetingRoomBookingList itemEntity, int position) {
                // The debounce key is the row position, so fast repeated taps on the same row are
                // ignored.
                if (KeyBoardUtil.isFastDoubleClick("" + position)) {
                    return;
                }
                // Opens the details screen for the tapped room with the selected year, month and
                // day and the current booking rule, using request code 106.
                MeetingRoomDetailsActivity.startActivityForResult(getActivity(), itemEntity, noSignInPunishInfo, currentCalendar.getYear(), currentCalendar.getMonth(),
                        currentCalendar.getDay(), 106);
            }
        });
    }

    /**
     * 处理按钮点击事件
     * @param view
     */
    @Override
    public void onNoDoubleClick(View view) {
        // Each selector button toggles its dialog. The current selection is marked after show so
        // the highlighted row matches the button text.
        if (view.getId() == R.id.btn_select_area) {
            if (areaDialog.isShowing()) {
                areaDialog.dismiss();
            } else {
                areaDialog.show();
                areaDialog.setSelectedItem(currentMeetingRoomAreaButtonInfo);
            }
        } else if (view.getId() == R.id.btn_select_floor) {
            if (floorDialog.isShowing()) {
                floorDialog.dismiss();
            } else {
                floorDialog.show();
                floorDialog.setSelectedItem(currentMeetingRoomFloorButtonInfo);
            }
        } else if (view.getId() == R.id.iv_refresh) {
            // One full turn over 1000 ms gives visual feedback while the room list is requeried.
            ObjectAnimator.ofFloat(ivRefresh, "rotation", 0.0F, 360.0F)
                    .setDuration(1000)
                    .start();
            requestMeetingRooms(currentMeetingRoomAreaButtonInfo, currentMeetingRoomFloorButtonInfo, isActiveCheched);

        }
    }


    /**
     * 处理日期选中事件
     * @param calendar  选中的日期
     * @param isClick   是否是点击
     */
    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        // Stores the day for later queries, posts it on EventBus so other subscribers can follow
        // it, then requeries rooms.
        currentCalendar = calendar;
        Log.d(TAG, "onEventMainThread: year onCalendarSelect: ");
        EventBus.getDefault().post(new ScheduleEvent.SelectCalendarEvent(calendar.getYear(), calendar.getMonth(), calendar.getDay()));
        requestMeetingRooms(currentMeetingRoomAreaButtonInfo, currentMeetingRoomFloorButtonInfo, isActiveCheched);
    }

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {

    }

    /**
     * 切月监听
     * @param year  newYear - 年份
     * @param month newMonth - 月份
     */
    @Override
    public void onMonthChange(int year, int month) {
        Log.d(TAG, "onEventMainThread: year onMonthChange: ");
        // Only the month is known here, so the day is posted as 0. currentCalendar is not changed
        // and no room query is sent.
        EventBus.getDefault().post(new ScheduleEvent.SelectCalendarEvent(year, month, 0));
    }

    /**
     * 日历插件跳转到今天方法
     */
    public void backToday() {
        // Does nothing before initCalendarView has bound the calendar.
        if (calendarView != null)
            calendarView.scrollToCurrent(true);
    }




    /**
     * 请求获取建筑物地址
     * 成功后回调 MeetingRoomAreas 事件
     */
    private void requestArea() {
        MeetingTask.getInstance().requestAreas();
    }

    /**
     * 查询会议室列表
     * 成功后回调 MeetingRoomListWithBookingInfo 事件
     */
    private void requestMeetingRooms(ButtonInfo areaButtonInfo, ButtonInfo floorButtonInfo, boolean active) {
        // The shared list is cleared even when no day is selected. The adapter is not notified
        // here, so rows already shown stay on screen until a room-list event resets the data.
        meetingRoomBookingList.clear();
        if (currentCalendar != null) {
            String beginDate, endDate;
            int selectYear = currentCalendar.getYear();
            int selectMonth = currentCalendar.getMonth();
            int selectDay = currentCalendar.getDay();
            // The range is one day long: the end date is the day after the selected one in ISO
            // yyyy-MM-dd form, and a month's last day rolls over to the next month's first. If
            // TimeUtil returns null for the date, both bounds are sent as null.
            if (TimeUtil.getLocalDate(selectYear, selectMonth, selectDay) != null) {
                beginDate = Objects.requireNonNull(TimeUtil.getLocalDate(selectYear, selectMonth, selectDay)).format(DateTimeFormatter.ISO_LOCAL_DATE);
                endDate = Objects.requireNonNull(TimeUtil.getLocalDate(selectYear, selectMonth, selectDay)).plusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE);
            } else {
                beginDate = null;
                endDate = null;
            }

            // The loading indicator is cancelled in the MeetingRoomListWithBookingInfo handler, on
            // both success and failure.
            showLoading();
            Log.d(TAG, "会议室requestMeetingRooms:beginDate： " + beginDate);
            // The first argument is always an empty string here. Area and floor are filtered by
            // their button values, which are empty for the "all" entries.
            MeetingTask.getInstance()
                    .requestMeetingRoomListWithBookingInfo("", areaButtonInfo.value, floorButtonInfo.value, beginDate, endDate, active);
        }
    }

    /**
     * 请求 楼层
     * 成功后回调 MeetingRoomFloors 事件
     */
    private void requestFloor(ButtonInfo buttonInfo) {
        // Clearing first ensures a floor from a previous area is never sent. For an empty area
        // value nothing is requested and the floor button stays disabled.
        clearFloor();
        if (!TextUtils.isEmpty(buttonInfo.value)) {
            MeetingTask.getInstance().requestFloors(buttonInfo.value);
        }
    }

    /**
     * 清除楼层
     */
    private void clearFloor() {
        // Also disables the button, so floors cannot be picked until a new non-empty floor list
        // arrives.
        currentMeetingRoomFloorButtonInfo = new ButtonInfo(defaultFloorLable, "", true);
        btnSelectFloor.setText(defaultFloorLable);
        btnSelectFloor.setEnabled(false);
    }

    /**
     * 处理会议室列表
     * @param meetingRoomListWithBookingInfo
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final MeetingEvent.MeetingRoomListWithBookingInfo meetingRoomListWithBookingInfo) {
        // Runs before the success check, so the loading indicator is dismissed on errors too.
        cancelLoading();

        if (meetingRoomListWithBookingInfo.isSuccess()) {
            Log.d(TAG, "会议室onEventMainThread: MeetingRoomListWithBookingInfo："
                    +GsonUtil.getInstance().objToJson(meetingRoomListWithBookingInfo.getMeetingRoomBookingList()));
            // Replaces the contents of the shared list, then resets the adapter's source and
            // redraws all rows.
            meetingRoomBookingList.clear();
            meetingRoomBookingList.addAll(meetingRoomListWithBookingInfo.getMeetingRoomBookingList());
            adapter.resetDataSource(meetingRoomBookingList);
            adapter.notifyDataSetChanged();
        } else {
            ToastUtil.showToast(meetingRoomListWithBookingInfo.getErrorMessage());
        }
    }

    /**
     * 更新大楼集合
     * @param meetingRoomAreas
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final MeetingEvent.MeetingRoomAreas meetingRoomAreas) {
        if (meetingRoomAreas.isSuccess()) {
            List<Area> areas = meetingRoomAreas.getAreas();
            // An empty result returns early, leaving the previous dialog entries and button label
            // as they were.
            if (areas.size() == 0)
                return;
            areaDialogList.clear();
            for (Area area : areas) {
                // Server entries are created unselected, and no "all" entry is added here, unlike
                // the floor list. The highlight comes from setSelectedItem with the current area.
                ButtonInfo buttonInfo = new ButtonInfo(area.getLabel(), area.getValue(), false);
                areaDialogList.add(buttonInfo);
            }
            areaDialog.setButtonInfoList(areaDialogList);

            areaDialog.setSelectedItem(currentMeetingRoomAreaButtonInfo);
            // Shows the current area label, which is either the user's workplace from onCreateView
            // or the dialog choice.
            btnSelectArea.setText(currentMeetingRoomAreaButtonInfo.label);
        } else {
            ToastUtil.showToast(meetingRoomAreas.getErrorMessage());
        }

    }


    /**
     * 请求禁止预定触发机制信息
     */
    public void requestNoSignInPunishInfo() {

        // Cleared before the request so a rule from the previous area is never passed to the
        // details screen, and the hint is hidden until a matching response arrives.
        noSignInPunishInfo = null;
        if (tvForbidDestinedHint != null) {
            tvForbidDestinedHint.setVisibility(View.GONE);
        }

        // The "all" area with an empty value has no booking rule, so no request is sent.
        if (currentMeetingRoomAreaButtonInfo == null || TextUtils.isEmpty(currentMeetingRoomAreaButtonInfo.value)) {
            return;
        }

        //存在 workPlaceId 则请求接口
        String workPlaceId = currentMeetingRoomAreaButtonInfo.value;
        MeetingTask.getInstance().requestNoSignInPunishInfo(workPlaceId, new ResultCallBack<NoSignInPunishInfo>() {
            @Override
            public void onResponse(NoSignInPunishInfo result) {
                // workPlaceId is captured at request time. A response is dropped if the fragment
                // is detached or the user has since picked another area, so a slow reply cannot
                // overwrite newer state.
                if (getContext() == null || !workPlaceId.equals(currentMeetingRoomAreaButtonInfo.value)) {
                    return;
                }
                if (result != null) {
                    noSignInPunishInfo = result;
                    SLog.d("Teams-Log", TAG, "未签到惩罚机制数据：" + noSignInPunishInfo.toString());
                    //判断触发禁止提醒功能的总开关是否打开
                    if (noSignInPunishInfo.isDisclaimerStatus()) {
                        //判断未签会议表示状态
                        if (noSignInPunishInfo.isBookingStatus()) {
                            tvForbidDestinedHint.setVisibility(View.GONE);
                        } else {
                            //显示禁止预定提示
                            String beginDate = noSignInPunishInfo.getBookingBeginDate();
                            String endDate = noSignInPunishInfo.getBookingEndDate();
                            tvForbidDestinedHint.setVisibility(View.VISIBLE);
                            //日期不为空
                            String hint = !TextUtils.isEmpty(beginDate) && !TextUtils.isEmpty(endDate) ?
                                    String.format(getString(R.string.rce_during_meeting_room_cannot_reserved), beginDate, endDate)
                                    : getString(R.string.rce_not_sign_in_trigger_pinishment_mechanism);
                            tvForbidDestinedHint.setText(hint);
                        }
                    } else {
                        //没有打开开关，隐藏提示
                        tvForbidDestinedHint.setVisibility(View.GONE);
                    }
                }
            }


            @Override
            public void onError(ErrorCodeResult errorResult) {
                // The same stale-area check as onResponse, but without the context check, before
                // hiding the hint.
                if (!workPlaceId.equals(currentMeetingRoomAreaButtonInfo.value)) {
                    return;
                }
                tvForbidDestinedHint.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 处理楼层列表
     * @param meetingRoomFloors
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final MeetingEvent.MeetingRoomFloors meetingRoomFloors) {
        if (meetingRoomFloors.isSuccess()) {
            List<Floor> floors = meetingRoomFloors.getFloors();
            if (floors.size() == 0)
                return;

            floorDialogList.clear();
            // Index 0 is the "all floors" entry with an empty value and is marked selected,
            // followed by the server floors, which are unselected.
            floorDialogList.add(0, new ButtonInfo(defaultFloorLable, "", true));
            for (Floor floor : floors) {
                ButtonInfo buttonInfo = new ButtonInfo(floor.getLabel(), floor.getValue(), false);
                floorDialogList.add(buttonInfo);
            }
            floorDialog.setButtonInfoList(floorDialogList);
            // The floor button is enabled only after a non-empty list has been loaded.
            btnSelectFloor.setEnabled(true);
        } else {
            ToastUtil.showToast(meetingRoomFloors.getErrorMessage());
        }
    }

    /**
     * 修改会议室UI
     * @param updateUI
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final MeetingEvent.UpdateUI updateUI) {
        // A successful update reruns the room query with the current area, floor, switch and day.
        if (updateUI.isSuccess()) {
            requestMeetingRooms(currentMeetingRoomAreaButtonInfo, currentMeetingRoomFloorButtonInfo, isActiveCheched);
        } else {
            ToastUtil.showToast(updateUI.getErrorMessage());
        }
    }


    /**
     * Holds a display name together with an int color.
     */
    static class SchemeStyle {
        public SchemeStyle(String name, int color) {
            this.name = name;
            this.color = color;
        }

        public String name;
        public int color;
    }


    class SchemeData {
        public int year;
        public int month;
        public int day;
        public int status;

        /**
         * The status string is parsed with Integer.valueOf, so a non-numeric string throws
         * NumberFormatException. A null or empty string stores -1.
         */
        public SchemeData(int year, int month, int day, String status) {
            this.year = year;
            this.month = month;
            this.day = day;
            if (!TextUtils.isEmpty(status))
                this.status = Integer.valueOf(status);
            else
                this.status = -1;
        }
    }

    public CalendarView getCalendarView() {
        return calendarView;
    }

    /**
     * Returns null until the calendar has reported a selected day.
     */
    public Calendar getCurrentCalendar() {
        return currentCalendar;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the device's day of month differs from the calendar's current day, the calendar's
        // notion of today is refreshed and it scrolls there with animation.
        int day = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
        if (calendarView != null && calendarView.getCurDay() != day) {
            SLog.i("Teams-Log", TAG, "更新当天日期：calendarView.updateCurrentDate()");
            calendarView.updateCurrentDate();
            calendarView.scrollToCurrent(true);
        }
    }


}
