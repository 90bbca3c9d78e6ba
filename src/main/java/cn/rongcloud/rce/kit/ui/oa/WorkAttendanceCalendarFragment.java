/*
 * Bottom sheet that shows today's first and last clock-in times with status flags, per-day
 * attendance totals and a list of exception events. onViewCreated registers on EventBus, binds the
 * views and asks GetWayTask to query today's clock-in record. The reply arrives as a
 * ClockInRecordInfoEvent, is cached in clockInRecordInfo and is drawn by setClockInRecord. Other
 * events redraw the same views from sign times, totals or the event list. When both times are
 * known, setClockInRecord and handleTimeByDate hand off to handleTime, which sets each row's flag
 * through firstNormal or lastNormal.
 */
package cn.rongcloud.rce.kit.ui.oa;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.oa.adapter.CalendarExceptionEventAdapter;
import cn.rongcloud.rce.kit.ui.oa.util.TimeUtil;
import io.rong.imkit.rcelib.GetWayTask;
import io.rong.imkit.model.workspace.CalendarDetailRecordInfo;
import io.rong.imkit.model.workspace.ClockInRecordInfo;
import io.rong.imkit.model.workspace.WorkSpaceEvent;
import cn.rongcloud.widget.BaseFullBottomSheetFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import io.rong.eventbus.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 工作台考勤日历底部弹窗
 */
public class WorkAttendanceCalendarFragment extends BaseFullBottomSheetFragment {
    private static final String TAG = "工作台考勤日历";
    /**
     * Last successfully received record, null until the first successful reply;
     * WorkAttendanceTodaySignRefreshEvent redraws from it.
     */
    public ClockInRecordInfo clockInRecordInfo;
    private View view;
    private View viewTodayAttendance;
    private TextView tvFirstSignedTime;
    private TextView tvFirstSignedError;
    private TextView tvLastSignedTime;
    private TextView tvLastSignedError;
    private TextView tvOvertime;
    private TextView tvTotalleave;
    private TextView tvHomelate;
    private TextView tvLeaveearly;
    private ImageView ivFirstSigned;
    private ImageView ivLastSigned;
    private RecyclerView rvEvent;
    /**
     * Shared by reference with calendarExceptionEventAdapter, so setCalendarExceptionEvent changes
     * it in place instead of replacing it.
     */
    private List<WorkSpaceEvent.WorkAttendanceCalendarExceptionEvent.EventData> eventDataList = new ArrayList<>();

    private CalendarExceptionEventAdapter calendarExceptionEventAdapter;


    /**
     * Arguments are an empty Bundle; the fragment reads nothing from them.
     */
    public static WorkAttendanceCalendarFragment newInstance() {
        Bundle bundle = new Bundle();
        WorkAttendanceCalendarFragment fragment = new WorkAttendanceCalendarFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in a field, so later calls on the same instance return the
        // existing view instead of inflating again.
        if (view == null) {
            view = inflater.inflate(R.layout.activity_work_attendance_calendar, container, false);
        }
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration and view binding come before the query, so event handlers find the fields
        // already set. It is paired with the unregister in onDestroyView.
        EventBus.getDefault().register(this);
        initSignedView(view);
        initEventView(view);
        view.findViewById(R.id.imbtn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getBehavior may return null, so the sheet is only hidden when a behavior exists.
                if (getBehavior() != null) {
                    getBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        });
        // Starts the query; its result comes back through
        // onEventMainThread(ClockInRecordInfoEvent).
        GetWayTask.getInstance().queryClockInRecord();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    private void initEventView(View view) {
        tvOvertime = view.findViewById(R.id.tv_overtime);
        tvTotalleave = view.findViewById(R.id.tv_totalleave);
        tvHomelate = view.findViewById(R.id.tv_homelate);
        tvLeaveearly = view.findViewById(R.id.tv_leaveearly);
        rvEvent = view.findViewById(R.id.rv_event);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // The adapter reads eventDataList directly; notifyDataSetChanged after a change is what
        // makes the list redraw.
        calendarExceptionEventAdapter = new CalendarExceptionEventAdapter(eventDataList);
        rvEvent.setLayoutManager(layoutManager);
        rvEvent.setAdapter(calendarExceptionEventAdapter);
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration from onViewCreated, so no handler runs against this destroyed
        // view.
        EventBus.getDefault().unregister(this);
        // Looks up the fragment in fr_calendar_view through this fragment's own FragmentManager
        // and removes it along with this view.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fr_calendar_view);
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
        super.onDestroyView();
    }

    private void initSignedView(View view) {
        viewTodayAttendance = view.findViewById(R.id.view_today_attendance);
        // The time, error and icon views are looked up inside the included today-attendance
        // layout, not the root.
        tvFirstSignedTime = viewTodayAttendance.findViewById(R.id.tv_first_signed_time);
        tvFirstSignedError = viewTodayAttendance.findViewById(R.id.tv_first_signed_error);

        tvLastSignedTime = viewTodayAttendance.findViewById(R.id.tv_last_signed_time);
        tvLastSignedError = viewTodayAttendance.findViewById(R.id.tv_last_signed_error);

        ivFirstSigned = viewTodayAttendance.findViewById(R.id.iv_first_signed);
        ivLastSigned = viewTodayAttendance.findViewById(R.id.iv_last_signed);
    }

    /**
     * 获取当日打卡信息
     */
    public void onEventMainThread(WorkSpaceEvent.ClockInRecordInfoEvent clockInRecordInfoEvent) {
        // On failure the error is only logged, and the views keep whatever they showed before.
        if (clockInRecordInfoEvent.isSuccess) {
            ClockInRecordInfo clockInRecordInfo = clockInRecordInfoEvent.clockInRecordInfo;
            this.clockInRecordInfo = clockInRecordInfo;
            setClockInRecord(clockInRecordInfo);
        } else {
            Log.e(TAG, "工作台—考勤组件-获取当日打卡信息失败" + clockInRecordInfoEvent.rceErrorCode.getMessage());
        }
    }

    public void onEventMainThread(WorkSpaceEvent.WorkAttendanceSignRefreshEvent workAttendanceSignRefreshEvent) {
        // The event's startTime and endTime are used as the first and last clock-in times.
        handleTimeByDate(workAttendanceSignRefreshEvent.startTime, workAttendanceSignRefreshEvent.endTime);
    }

    public void onEventMainThread(WorkSpaceEvent.WorkAttendanceTotalCountRefreshEvent workAttendanceTotalCountRefreshEvent) {
        setAttendancePerDay(workAttendanceTotalCountRefreshEvent.data);
    }

    public void onEventMainThread(WorkSpaceEvent.WorkAttendanceTodaySignRefreshEvent workAttendanceTodaySignRefreshEvent) {
        // Redraws from the cached record; if no reply has succeeded yet, setClockInRecord logs and
        // returns.
        setClockInRecord(clockInRecordInfo);
    }

    public void onEventMainThread(WorkSpaceEvent.WorkAttendanceCalendarExceptionEvent workAttendanceCalendarExceptionEvent) {
        setCalendarExceptionEvent(workAttendanceCalendarExceptionEvent.eventDataList);
    }

    private void setCalendarExceptionEvent(List<WorkSpaceEvent.WorkAttendanceCalendarExceptionEvent.EventData> eventDataList) {
        // Clear then addAll keeps the adapter's list reference valid; an empty input list empties
        // the view.
        this.eventDataList.clear();
        this.eventDataList.addAll(eventDataList);
        calendarExceptionEventAdapter.notifyDataSetChanged();
    }

    public void setClockInRecord(ClockInRecordInfo clockInRecordInfo) {
        if (clockInRecordInfo == null) {
            Log.e(TAG, "工作台—考勤组件-获取打卡信息失败calendarDataInfo==null");
            return;
        }
        List<ClockInRecordInfo.Record.Info> signinfos = clockInRecordInfo.data.data;
        // The record count decides the case: none marks both rows missing, one marks only the last
        // missing, and two or more go through handleTime.
        if (signinfos.size() == 0) {
            firstNormal(false, R.string.rce_work_attendance_today_last_none_error);
            lastNormal(false, R.string.rce_work_attendance_today_last_none_error);
        } else if (signinfos.size() == 1) {
            String firsttime = signinfos.get(0).recordtime;
            if (!TextUtils.isEmpty(firsttime)) {
                // recordtime is taken as date and time separated by a space; index 1 keeps the
                // time, for example "yyyy-MM-dd 08:55:00" gives "08:55:00".
                String[] firstTimes = firsttime.split(" ");
                tvFirstSignedTime.setText(firstTimes[1]);
                // With one record the last row shows "00:00:00". If recordtime is empty, the texts
                // stay unchanged, but the flags below are still set.
                tvLastSignedTime.setText("00:00:00");
            }
            firstNormal(true, -1);
            lastNormal(false, R.string.rce_work_attendance_today_last_none_error);
        } else if (signinfos.size() > 1) {
            // The first list element is taken as the first clock-in and the last element as the
            // last, so the list's order decides both. If either time is empty, nothing is updated.
            ClockInRecordInfo.Record.Info badAttendance = signinfos.get(0);
            ClockInRecordInfo.Record.Info goodAttendance = signinfos.get(signinfos.size() - 1);
            String firsttime = badAttendance.recordtime;
            String lasttime = goodAttendance.recordtime;
            if (!TextUtils.isEmpty(firsttime) && !TextUtils.isEmpty(lasttime)) {
                String firstTime = badAttendance.recordtime.split(" ")[1];
                String lastTime = goodAttendance.recordtime.split(" ")[1];
                handleTime(firstTime, lastTime);
            }
        }
    }

    public void handleTimeByDate(String firsttime, String lasttime) {
        // When both times are empty, both rows are marked missing. When only the last is empty,
        // the first row counts as normal without the 10:00 check. Otherwise handleTime runs.
        if (TextUtils.isEmpty(firsttime) && TextUtils.isEmpty(lasttime)) {
            firstNormal(false, R.string.rce_work_attendance_today_last_none_error);
            lastNormal(false, R.string.rce_work_attendance_today_last_none_error);
            tvFirstSignedTime.setText("00:00:00");
            tvLastSignedTime.setText("00:00:00");
        } else if (TextUtils.isEmpty(lasttime)) {
            firstNormal(true, -1);
            lastNormal(false, R.string.rce_work_attendance_today_last_none_error);
            tvFirstSignedTime.setText(firsttime);
            tvLastSignedTime.setText("00:00:00");
        } else {
            handleTime(firsttime, lasttime);
        }
    }



    public void handleTime(String firstTime, String lastTime) {
        // Every time is parsed with the same "HH:mm:ss" pattern, so the getTime values below
        // compare as times of day.
        Date firstTimeDate = TimeUtil.StringToDate(firstTime, "HH:mm:ss");
        Date lastTimeDate = TimeUtil.StringToDate(lastTime, "HH:mm:ss");

        long firstTimeLong = firstTimeDate.getTime();
        long lastTimeLong = lastTimeDate.getTime();
        long amCheckDate = TimeUtil.StringToDate("10:00:00", "HH:mm:ss").getTime();
        long amCheckDate1 = TimeUtil.StringToDate("10:30:00", "HH:mm:ss").getTime();
        long workStart = TimeUtil.StringToDate("9:00:00", "HH:mm:ss").getTime();
        long allTime = 0;
        // A clock-in before 9:00 is counted from 9:00. For example, 08:30 to 18:30 gives allTime
        // of 9h30m.
        if (firstTimeLong < workStart) {
            allTime = lastTimeLong - workStart;
        } else {
            allTime = lastTimeLong - firstTimeLong;
        }
        // After 10:00 up to and including 10:30 shows the first error, later than 10:30 shows the
        // lost error, and 10:00 or earlier is normal. For example, 10:15 gives the first error and
        // 10:45 the lost error.
        if (firstTimeLong > amCheckDate && firstTimeLong <= amCheckDate1) {
            firstNormal(false, R.string.rce_work_attendance_today_first_error);
        } else if (firstTimeLong > amCheckDate1) {
            firstNormal(false, R.string.rce_work_attendance_today_last_lost_error);
        } else {
            firstNormal(true, -1);
        }
        tvFirstSignedTime.setText(firstTime);


        // Nine hours in milliseconds: 9 × 3,600,000 = 32,400,000.
        long pmCheckDate = 9 * 60 * 60 * 1000;
        // Only a positive span under nine hours is flagged; a zero or negative span counts as
        // normal. For example, 09:30 to 18:00 is 8.5h and is flagged.
        if (allTime - pmCheckDate < 0 && allTime > 0) {
            lastNormal(false, R.string.rce_work_attendance_today_last_error);
        } else {
            lastNormal(true, -1);
        }
        tvLastSignedTime.setText(lastTime);
    }

    /**
     *
     * @param isNormal 当前状态是否正常
     * @param error_id 错误提示信息
     */
    private void firstNormal(boolean isNormal, int error_id) {
        if (isNormal) {
            tvFirstSignedError.setVisibility(View.INVISIBLE);
            ivFirstSigned.setVisibility(View.VISIBLE);
        } else {
            tvFirstSignedError.setVisibility(View.VISIBLE);
            tvFirstSignedError.setText(error_id);
            ivFirstSigned.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same switch as firstNormal, applied to the last clock-in row.
     */
    private void lastNormal(boolean isNormal, int error_id) {
        if (isNormal) {
            tvLastSignedError.setVisibility(View.INVISIBLE);
            ivLastSigned.setVisibility(View.VISIBLE);
        } else {
            tvLastSignedError.setVisibility(View.VISIBLE);
            tvLastSignedError.setText(error_id);
            ivLastSigned.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置当日的考勤统计
     */
    public void setAttendancePerDay(CalendarDetailRecordInfo.TotalDataCount.Data data) {
        // A null data sets all four counts to "0". Otherwise each value keeps at most one decimal,
        // for example 1.0 gives "1" and 2.36 gives "2.4".
        if (data != null) {
            DecimalFormat decimalFormat = new DecimalFormat("#.#");//保留到小数点后一位，不足的不补0。
            tvOvertime.setText("" + decimalFormat.format(data.Overtime));
            tvTotalleave.setText("" + decimalFormat.format(data.totalLeave));
            tvHomelate.setText("" + decimalFormat.format(data.homeLate));
            tvLeaveearly.setText("" + decimalFormat.format(data.leaveEarly));
        } else {
            tvOvertime.setText("0");
            tvTotalleave.setText("0");
            tvHomelate.setText("0");
            tvLeaveearly.setText("0");
        }
    }
}
