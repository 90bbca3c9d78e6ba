/*
 * Lets the user pick a meeting room for the time slot carried in the MeetingOrderInfo argument,
 * with filters for area and floor. Requests go through the MeetingTask singleton. Room, area and
 * floor answers come back as EventBus events handled on the main thread, and these refill the
 * lists behind the recycler and the two bottom single-select dialogs. The no-sign-in penalty check
 * answers through a direct callback instead, and its result can block room selection for the
 * current area. Picking an allowed room posts a MeetingEvent.MeetingRoom and closes the sheet.
 */
package com.brivario.schedule.schedule;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.widget.BaseFullBottomSheetFragment;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brivario.schedule.MeetingEvent;
import com.brivario.schedule.R;
import com.brivario.schedule.ScheduleAddMeetingRoomAdapter;
import com.brivario.schedule.adapter.model.Area;
import com.brivario.schedule.adapter.model.Floor;
import com.brivario.schedule.adapter.model.MeetingOrderInfo;
import com.brivario.schedule.adapter.model.MeetingRoomInfo;
import com.brivario.schedule.meeting.MeetingRoomBookingList;
import com.brivario.schedule.meeting.MeetingTask;
import com.brivario.schedule.meeting.NoSignInPunishInfo;
import com.brivario.schedule.net.IMeetingService;
import com.brivario.schedule.utils.ScheduleConst;
import com.brivario.schedule.widget.BottomSingleSelectMenuDialog;
import com.brivario.schedule.widget.ButtonInfo;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 新增会议页面，“添加会议室界面”，可选区域、可选楼层、可选会议室列表
 */
public class ScheduleAddMeetingRoomDialogFragment extends BaseFullBottomSheetFragment implements NoDoubleClickListener {

    private View view;
    private ImageButton imgbtnCustomNavClose;

    private Button btnSelectArea;
    private Button btnSelectFloor;
    private CheckBox cbActive;
    private ImageView ivRefresh;

    private MeetingOrderInfo meetingOrderInfo;
    private IMeetingService iMeetingService;

    private RecyclerView rvMeetingRoom;

    /**
     * These hold the current area and floor choices. Their value strings are what the floor, room
     * and penalty requests send, and an empty value goes with the default label, meaning no
     * specific area or floor.
     */
    private ButtonInfo currentMeetingRoomAreaButtonInfo;
    private ButtonInfo currentMeetingRoomFloorButtonInfo;

    private BottomSingleSelectMenuDialog areaDialog;
    private BottomSingleSelectMenuDialog floorDialog;

    private boolean isActiveCheched = false;
    private String defaultAreaLable;
    private String defaultFloorLable;

    /**
     * Both lists are handed to their dialogs when the dialogs are built. They are refilled in
     * place and passed again through setButtonInfoList each time an area or floor event succeeds.
     */
    private List<ButtonInfo> areaDialogList = new ArrayList<>();
    private List<ButtonInfo> floorDialogList = new ArrayList<>();
    private List<MeetingRoomBookingList> meetingRoomBookingList = new ArrayList<>();
    /**
     * This is the list given to the adapter. It is cleared before each room request and refilled
     * when a successful MeetingRooms event arrives.
     */
    private List<MeetingRoomInfo> meetingRoomInfoList = new ArrayList<>();

    private ScheduleAddMeetingRoomAdapter adapter;

    private String startOrderDateStr;//开始时间
    private String endOrderDateStr;//结束时间
    private String startOrderTimeStr;
    private String endOrderTimeStr;

    private LinearLayout llRoomDataEmpty;
    private NoSignInPunishInfo noSignInPunishInfo;
    /**
     * It is non-empty only while the penalty check for the current area says booking is not
     * allowed. The item click handler reads it before accepting a room.
     */
    private String forbidHint; // 当前选中区域的会议室禁约的提示语
    private TextView tvForbidDestinedHintDialog; // 显示选取会议室界面提示禁约的文本

    /**
     * The order info goes into the arguments bundle so it survives fragment recreation. initData
     * reads it back without a null check, so it must always be supplied.
     */
    public static ScheduleAddMeetingRoomDialogFragment newInstance(MeetingOrderInfo meetingOrderInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ScheduleConst.INTENT_MEETING_ORDER_INFO, meetingOrderInfo);

        ScheduleAddMeetingRoomDialogFragment checkingTeamsDialog = new ScheduleAddMeetingRoomDialogFragment();
        checkingTeamsDialog.setArguments(bundle);
        return checkingTeamsDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Registration here is paired with unregister in onDestroyView, so events are only
        // received while a view exists.
        EventBus.getDefault().register(this);
        // The inflated root is kept in a field and reused if onCreateView runs again on the same
        // instance. initData and initView still run again each time, so their lookups and first
        // requests repeat.
        if (view == null) {
            view = inflater.inflate(R.layout.rce_fr_meetingroom_add, container, false);
        }

        setTopOffset(DensityUtils.dp2px(100f));

        initData(); // 获取需要的参数
        initView(view); // 本页面控件
        return view;
    }

    /**
     * 获取需要的参数
     */
    private void initData() {
        defaultAreaLable = getString(R.string.qf_txt_all_workplaces);
        defaultFloorLable = getString(R.string.qf_txt_floor);

        Bundle bundle = getArguments();
        meetingOrderInfo = (MeetingOrderInfo) bundle.getSerializable(ScheduleConst.INTENT_MEETING_ORDER_INFO);

        // These four strings are read once here and reused by every room request, including manual
        // refreshes and filter changes.
        startOrderDateStr = meetingOrderInfo.getStartOrderDateStr();
        endOrderDateStr = meetingOrderInfo.getEndOrderDateStr();
        startOrderTimeStr = meetingOrderInfo.getStartOrderTimeStr();
        endOrderTimeStr = meetingOrderInfo.getEndOrderTimeStr();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 初始化view
     *
     * @param view 根布局
     */
    private void initView(View view) {

        tvForbidDestinedHintDialog = view.findViewById(R.id.tv_forbid_destined_hint_dialog);
        llRoomDataEmpty = view.findViewById(R.id.ll_room_data_empty);

        imgbtnCustomNavClose = view.findViewById(R.id.imgbtn_custom_nav_close);
        imgbtnCustomNavClose.setOnClickListener(this);

        // 可选区域
        btnSelectArea = view.findViewById(R.id.btn_select_area);
        btnSelectArea.setOnClickListener(this);

        btnSelectFloor = view.findViewById(R.id.btn_select_floor);
        btnSelectFloor.setOnClickListener(this);
        // The floor button stays disabled until a non-empty floor list arrives for the chosen
        // area. clearFloor disables it again whenever the area changes.
        btnSelectFloor.setEnabled(false);

        ivRefresh = view.findViewById(R.id.iv_refresh);
        ivRefresh.setOnClickListener(this);

        rvMeetingRoom = view.findViewById(R.id.rv_meetingroom);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        rvMeetingRoom.setLayoutManager(layoutManager);
        adapter = new ScheduleAddMeetingRoomAdapter(meetingRoomInfoList);
        rvMeetingRoom.setAdapter(adapter);

        adapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<MeetingRoomInfo>() {
            @Override
            public void onItemClick(View view, MeetingRoomInfo meetingRoomInfo, int position) {
                // A non-empty forbidHint means the current area is under a booking ban. In that
                // case the click only shows the hint and the sheet stays open. Otherwise the
                // chosen room is posted and the sheet closes.
                if (!TextUtils.isEmpty(forbidHint)) {
                    ToastUtil.showToast(forbidHint);
                } else {
                    EventBus.getDefault().post(new MeetingEvent.MeetingRoom(true, meetingRoomInfo));
                    dismissAllowingStateLoss();
                }
            }
        });

        // The starting area comes from the cached staff profile, whose extra JSON is parsed for a
        // workplace name and code. If no staff info is cached, the JSON is malformed, or either
        // field is blank, the default area label with an empty value is used. For example, a name
        // of "A" with an empty code falls back to the default.
        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
        if (staffInfo != null) {
            String extra = staffInfo.getExtra();
            Gson gson = new Gson();
            try {
                StaffExtraInfo staffExtraInfo = gson.fromJson(extra, StaffExtraInfo.class);
                if (staffExtraInfo != null && !TextUtils.isEmpty(staffExtraInfo.workPlaceName) && !TextUtils.isEmpty(staffExtraInfo.workPlaceCode)) {
                    currentMeetingRoomAreaButtonInfo = new ButtonInfo(staffExtraInfo.workPlaceName, staffExtraInfo.workPlaceCode, true);
                } else {
                    currentMeetingRoomAreaButtonInfo = new ButtonInfo(defaultAreaLable, "", true);
                }
            } catch (JsonSyntaxException e) {
                currentMeetingRoomAreaButtonInfo = new ButtonInfo(defaultAreaLable, "", true);
            }
            // requestFloor calls clearFloor first, and the else branch calls it directly. Either
            // way currentMeetingRoomFloorButtonInfo is set before the room request below reads its
            // value.
            requestFloor(currentMeetingRoomAreaButtonInfo);
        } else {
            currentMeetingRoomAreaButtonInfo = new ButtonInfo(defaultAreaLable, "", true);
            clearFloor();
        }
        requestAvailableMeetingRooms(currentMeetingRoomAreaButtonInfo, currentMeetingRoomFloorButtonInfo,
                startOrderTimeStr, endOrderTimeStr, startOrderDateStr, endOrderDateStr);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The dialogs are built only here, after initView has already sent the first floor and
        // room requests. The area reply that requestArea triggers then fills areaDialog and starts
        // the first penalty check.
        initDialog();
        requestArea();
    }

    @Override
    public void onNoDoubleClick(View v) {
        if (v.getId() == R.id.imgbtn_custom_nav_close) {

            dismissAllowingStateLoss();

        } else if (v.getId() == R.id.btn_select_area) {

            if (areaDialog.isShowing()) {
                areaDialog.dismiss();
            } else {
                areaDialog.show();
                // The current choice is passed to the dialog each time it opens, so it marks the
                // area that is actually active even if the list was refilled.
                areaDialog.setSelectedItem(currentMeetingRoomAreaButtonInfo);
            }

        } else if (v.getId() == R.id.btn_select_floor) {

            if (floorDialog.isShowing()) {
                floorDialog.dismiss();
            } else {
                floorDialog.show();
                floorDialog.setSelectedItem(currentMeetingRoomFloorButtonInfo);
            }

        } else if (v.getId() == R.id.iv_refresh) {
            // The refresh icon spins once over one second while rooms are requested again with the
            // same filters and time slot.
            ObjectAnimator animator = ObjectAnimator.ofFloat(ivRefresh, "rotation", 0f, 360f);
            animator.setDuration(1000);
            animator.start();
            requestAvailableMeetingRooms(currentMeetingRoomAreaButtonInfo, currentMeetingRoomFloorButtonInfo,
                    startOrderTimeStr, endOrderTimeStr, startOrderDateStr, endOrderDateStr);
        }
    }

    private void initDialog() {
        areaDialog = new BottomSingleSelectMenuDialog(getActivity(), areaDialogList, new BottomSingleSelectMenuDialog.BottomDialogListener() {
            @Override
            public void onItemClick(int position, ButtonInfo buttonInfo) {
                // Choosing an area with an empty value resets and disables the floor filter.
                // Otherwise requestFloor resets the floor to the default and fetches floors for
                // the new area. In both cases the penalty check and the room list are then
                // refreshed with the floor back at the default.
                currentMeetingRoomAreaButtonInfo = buttonInfo;
                if (TextUtils.isEmpty(buttonInfo.value)) {
                    clearFloor();
                } else {
                    requestFloor(currentMeetingRoomAreaButtonInfo);
                }
                btnSelectArea.setText(buttonInfo.label);
                requestNoSignInPunishInfo(buttonInfo.value);
                requestAvailableMeetingRooms(currentMeetingRoomAreaButtonInfo, currentMeetingRoomFloorButtonInfo,
                        startOrderTimeStr, endOrderTimeStr, startOrderDateStr, endOrderDateStr);
            }

            @Override
            public void dismiss() {
            }
        });

        floorDialog = new BottomSingleSelectMenuDialog(getActivity(), floorDialogList, new BottomSingleSelectMenuDialog.BottomDialogListener() {
            @Override
            public void onItemClick(int position, ButtonInfo buttonInfo) {
                // A floor choice only narrows the room list. The area and its penalty state are
                // left as they are.
                currentMeetingRoomFloorButtonInfo = buttonInfo;
                btnSelectFloor.setText(buttonInfo.label);
                requestAvailableMeetingRooms(currentMeetingRoomAreaButtonInfo, currentMeetingRoomFloorButtonInfo,
                        startOrderTimeStr, endOrderTimeStr, startOrderDateStr, endOrderDateStr);
            }

            @Override
            public void dismiss() {
            }
        });
    }

    private void requestArea() {
        MeetingTask.getInstance().requestAreas();
    }

    private void requestMeetingRooms(ButtonInfo currentArea, ButtonInfo currentFloor, String myAccount, boolean isActiveChecked) {
        meetingRoomBookingList.clear();
        MeetingTask.getInstance().requestMeetingRoomBookingList("",
                currentArea.value, currentFloor.value, myAccount, myAccount, isActiveChecked);
    }

    private void requestAvailableMeetingRooms(ButtonInfo currentArea, ButtonInfo currentFloor, String startOrderTime,
                                              String endOrderTime, String startOrderDateStr, String endOrderDateStr) {
        // Old rooms are dropped from the adapter's list before the request. The recycler is
        // redrawn only when the MeetingRooms event arrives.
        meetingRoomInfoList.clear();
        // The request sends the area and floor values (empty for none), an empty third argument,
        // the start date, and the start and end times.
        MeetingTask.getInstance().requestMeetingRooms(currentArea.value, currentFloor.value, "",
                startOrderDateStr, startOrderTime, endOrderTime);
    }

    private void requestFloor(ButtonInfo area) {
        // The floor is reset first, so a floor from the previous area is never sent with the new
        // one. Floors are fetched only for a non-empty area value.
        clearFloor();
        if (!TextUtils.isEmpty(area.value)) {
            MeetingTask.getInstance().requestFloors(area.value);
        }
    }

    private void clearFloor() {
        currentMeetingRoomFloorButtonInfo = new ButtonInfo(defaultFloorLable, "", true);
        btnSelectFloor.setText(defaultFloorLable);
        btnSelectFloor.setEnabled(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingRooms meetingRooms) {
        if (meetingRooms.isSuccess()) {
            // On success the list is replaced, the adapter is reset and notified, and the empty
            // state is toggled. An empty reply hides the recycler and shows the empty placeholder,
            // while any rooms show the recycler and hide the placeholder. On failure only a toast
            // appears.
            meetingRoomInfoList.clear();
            meetingRoomInfoList.addAll(meetingRooms.getMeetingRoomInfoList());
            adapter.resetDataSource(meetingRoomInfoList);
            adapter.notifyDataSetChanged();

            rvMeetingRoom.setVisibility(View.VISIBLE);
            if(meetingRooms.getMeetingRoomInfoList().isEmpty()){
                rvMeetingRoom.setVisibility(View.GONE);
                llRoomDataEmpty.setVisibility(View.VISIBLE);
            } else {
                llRoomDataEmpty.setVisibility(View.GONE);
            }
        } else {
            ToastUtil.showToast(meetingRooms.getErrorMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingRoomAreas areas) {
        if (areas.isSuccess()) {
            List<Area> areaList = areas.getAreas();
            // An empty area list leaves the earlier dialog entries, the button text and the
            // penalty state unchanged.
            if (areaList.size() == 0) {
                return;
            }
            areaDialogList.clear();
            for (Area area : areaList) {
                ButtonInfo buttonInfo = new ButtonInfo(area.getLabel(), area.getValue(), false);
                areaDialogList.add(buttonInfo);
            }
            areaDialog.setButtonInfoList(areaDialogList);

            // After the refill, the current area (from the staff profile or the default) is marked
            // again and shown on the button, and its penalty check runs. initView sends no penalty
            // check of its own, so this is where the first one for the starting area happens.
            areaDialog.setSelectedItem(currentMeetingRoomAreaButtonInfo);
            btnSelectArea.setText(currentMeetingRoomAreaButtonInfo.label);
            requestNoSignInPunishInfo(currentMeetingRoomAreaButtonInfo.value);
        } else {
            ToastUtil.showToast(areas.getErrorMessage());
        }
    }

    private void requestNoSignInPunishInfo(String areaCode) {
        // The penalty state and hint are cleared at once, so room clicks are allowed until a reply
        // says otherwise. An empty area code skips the request entirely and leaves booking
        // unrestricted.
        noSignInPunishInfo = null;
        forbidHint = "";
        tvForbidDestinedHintDialog.setVisibility(View.GONE);
        if(TextUtils.isEmpty(areaCode)) {
            return;
        }
        MeetingTask.getInstance().requestNoSignInPunishInfo(areaCode, new ResultCallBack<NoSignInPunishInfo>() {
            @Override
            public void onResponse(NoSignInPunishInfo result) {
                // The reply is dropped if the fragment is detached, where getString could not be
                // used. It is also dropped if the user has switched area since the request, which
                // is checked by comparing the code captured here with the current value. For
                // example, a late reply for "B1" that arrives after switching to "C2" returns
                // early.
                if (getContext() == null || !areaCode.equals(currentMeetingRoomAreaButtonInfo.value)) {
                    return;
                }
                if (result != null) {
                    noSignInPunishInfo = result;
                    // bookingStatus only matters when disclaimerStatus is true. A false
                    // bookingStatus builds forbidHint, using the formatted message when both begin
                    // and end dates are present and the generic message otherwise. The hint is
                    // shown in the text view and also blocks room clicks.
                    if(noSignInPunishInfo.isDisclaimerStatus()) {
                        final boolean bookingStatus = noSignInPunishInfo.isBookingStatus(); // 可以预约
                        if (bookingStatus) {
                            tvForbidDestinedHintDialog.setVisibility(View.GONE);
                        } else {
                            final String bookingBeginDate = noSignInPunishInfo.getBookingBeginDate();
                            final String bookingEndDate = noSignInPunishInfo.getBookingEndDate();
                            tvForbidDestinedHintDialog.setVisibility(View.VISIBLE);
                            if(!TextUtils.isEmpty(bookingBeginDate) && !TextUtils.isEmpty(bookingEndDate)) {
                                forbidHint = String.format(getString(R.string.rce_during_meeting_room_cannot_reserved), bookingBeginDate, bookingEndDate);
                            } else {
                                forbidHint = getString(R.string.rce_not_sign_in_trigger_pinishment_mechanism);
                            }
                            tvForbidDestinedHintDialog.setText(forbidHint);
                        }
                    } else {
                        tvForbidDestinedHintDialog.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                // Errors for an area that is no longer current are ignored. For the current area
                // only the hint view is hidden, since forbidHint was already cleared when the
                // request started.
                if (!areaCode.equals(currentMeetingRoomAreaButtonInfo.value)) {
                    return;
                }
                tvForbidDestinedHintDialog.setVisibility(View.GONE);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingRoomFloors floors) {
        if (floors.isSuccess()) {
            List<Floor> floorList = floors.getFloors();
            // An empty floor list returns early, so the floor button stays disabled with the
            // default label that requestFloor set.
            if (floorList.size() == 0) {
                return;
            }
            floorDialogList.clear();
            // The default floor entry with an empty value always comes first, so the user can go
            // back to no floor filter. The floors from the reply follow in their returned order.
            floorDialogList.add(0, new ButtonInfo(defaultFloorLable, "", true));
            for (Floor floor : floorList) {
                ButtonInfo buttonInfo = new ButtonInfo(floor.getLabel(), floor.getValue(), false);
                floorDialogList.add(buttonInfo);
            }
            floorDialog.setButtonInfoList(floorDialogList);
            btnSelectFloor.setEnabled(true);
        } else {
            ToastUtil.showToast(floors.getErrorMessage());
        }
    }
}
