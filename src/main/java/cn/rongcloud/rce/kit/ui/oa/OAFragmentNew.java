/*
 * Workspace tab that shows a four-column grid of workspace entries and an attendance header with
 * today's date, the employment-day count and the time worked. Each grid tap is matched by the
 * item's display name, opens the matching screen and records a RadarUtils event. Header data moves
 * one way: reloadData sends three GetWayTask queries, and each result returns as a WorkSpaceEvent
 * on the EventBus. The matching onEventMainThread overload passes that result to a setter that
 * fills its TextViews. The fragment stays registered on the bus from onCreate to onDestroy.
 */
package cn.rongcloud.rce.kit.ui.oa;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.clouddoc.CloudDocActivity;
import cn.rongcloud.rce.kit.ui.oa.adapter.WorkSpaceAdapter;
import cn.rongcloud.rce.kit.ui.oa.adapter.WorkSpaceItem;
import cn.rongcloud.rce.kit.ui.oa.adapter.WorkSpaceName;
import cn.rongcloud.rce.kit.ui.oa.util.TimeUtil;
import cn.rongcloud.rce.kit.ui.vpn.VpnInstallTipsActivity;
import cn.rongcloud.rce.kit.ui.web.WeeklyActivity;
import io.rong.imkit.rcelib.GetWayTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.model.workspace.CalendarDataInfo;
import io.rong.imkit.model.workspace.ClockInRecordInfo;
import io.rong.imkit.model.workspace.GreetInfo;
import io.rong.imkit.model.workspace.WorkSpaceEvent;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class OAFragmentNew extends BaseFragment implements View.OnClickListener {

    /**
     * Built from the runtime class, so a subclass logs under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvWorkDay;
    private TextView tvWorkWeek;
    private TextView tvWorkDayCount;
    private TextView tvWorkTimePeriod;


    private RecyclerView rvWorkspace;
    private WorkSpaceAdapter workSpaceAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three onEventMainThread handlers get query results only while the fragment is
        // registered. Without this call, a refresh would fetch data that never reaches the header.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Starts page tracking; the matching onPageEnd call is in onDestroyView, so the tracked
        // span follows the view's lifetime.
        RadarUtils.getInstance().onPageStarted(this);
        // With a null root and no attach, the fragment framework attaches the view. The layout_
        // attributes on the layout's root are not resolved against the container.
        View inflate = inflater.inflate(R.layout.rce_fr_oa_new, null, false);

        return inflate;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // The spinner scales in and is drawn between 50 and 200 pixels from the top.
        swipeRefreshLayout.setProgressViewOffset(true, 50, 200);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
                // Hides the spinner right after the three queries are sent, not when their events
                // arrive; header text changes later as each result comes in.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        tvWorkDay = (TextView) view.findViewById(R.id.tv_work_day);
        tvWorkWeek = (TextView) view.findViewById(R.id.tv_work_week);
        tvWorkDayCount = (TextView) view.findViewById(R.id.tv_work_day_count);
        tvWorkTimePeriod = (TextView) view.findViewById(R.id.tv_work_time_period);

        // 打开日历
        LinearLayout llyOpenCalendar = (LinearLayout) view.findViewById(R.id.lly_open_calendar);
        // The fragment itself is the listener; onClick picks out this view by its id.
        llyOpenCalendar.setOnClickListener(this);

        rvWorkspace = (RecyclerView) view.findViewById(R.id.rv_workspace);
        // With four columns, 9 items (CYCLE off) fill rows of 4, 4 and 1; 10 items fill rows of 4,
        // 4 and 2.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);

        rvWorkspace.setLayoutManager(layoutManager);

        List<WorkSpaceItem> itemList = initData();

        // The adapter takes an array, so the list is copied into one sized to match; nothing in
        // this file changes the items afterwards.
        workSpaceAdapter = new WorkSpaceAdapter(itemList.toArray(new WorkSpaceItem[itemList.size()]));

        rvWorkspace.setAdapter(workSpaceAdapter);
        // Taps go to the anonymous listener below, which receives the tapped WorkSpaceItem and its
        // position.
        workSpaceAdapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<WorkSpaceItem>() {
            @Override
            public void onItemClick(View view, WorkSpaceItem model, int position) {
                // Drops a tap that isFastDoubleClick flags for this view id.
                if (isFastDoubleClick(view.getId())) {
                    return;
                }
                // 周报
                if (TextUtils.equals(model.nameText, WorkSpaceName.WEEK.nameText)) {
                    WeeklyActivity.startActivity(getActivity(), "weekly", getResources().getString(R.string.rce_oa_work_week), "", "");
                    RadarUtils.getInstance().onEvent("click_workspace_weekly");
                }
                // 审批
                else if (TextUtils.equals(model.nameText, WorkSpaceName.APPROVAL.nameText)) {
                    CloudDocActivity.startActivity(getActivity(), "approval_center_apply", getResources().getString(R.string.rce_oa_work_approval), "");
                    RadarUtils.getInstance().onEvent("click_workspace_approval_apply");
                }
                // OKR
                else if (TextUtils.equals(model.nameText, WorkSpaceName.OKR.nameText)) {
                    RadarUtils.getInstance().onEvent("click_workspace_okr");
                }
                // 内部业务
                else if (TextUtils.equals(model.nameText, WorkSpaceName.INNER.nameText)) {
                    OAInnerActivity.startActivity(getActivity());
                    RadarUtils.getInstance().onEvent("click_workspace_inner");
                }
                // 安全中心
                else if (TextUtils.equals(model.nameText, WorkSpaceName.SAFETY.nameText)) {
                    RadarUtils.getInstance().onEvent("click_workspace_safety");
                }
                // 财务账单
                else if (TextUtils.equals(model.nameText, WorkSpaceName.BILL.nameText)) {
                    CloudDocActivity.startActivity(getActivity(), "invoice", getResources().getString(R.string.rce_oa_work_bill), "");
                    RadarUtils.getInstance().onEvent("click_workspace_bill");
                }
                // 规章制度
                else if (TextUtils.equals(model.nameText, WorkSpaceName.RULES.nameText)) {
                    CloudDocActivity.startActivity(getActivity(), "rules", getResources().getString(R.string.rce_oa_work_rule), "");
                    RadarUtils.getInstance().onEvent("click_workspace_rules");
                }
                // 魔学院
                else if (TextUtils.equals(model.nameText, WorkSpaceName.STUDY.nameText)) {
                    CloudDocActivity.startActivity(getActivity(), "moxueyuan", getResources().getString(R.string.rce_oa_work_study), "");
                    RadarUtils.getInstance().onEvent("click_workspace_study");
                }
                // 服务热线
                else if (TextUtils.equals(model.nameText, WorkSpaceName.SERVICE_PHONE.nameText)) {
                    CloudDocActivity.startActivity(getActivity(), "service_hotline", getResources().getString(R.string.rce_oa_work_service_phone), "");
                    RadarUtils.getInstance().onEvent("click_workspace_service_phone");
                }
                // VPN
                else if (TextUtils.equals(model.nameText, WorkSpaceName.VPN.nameText)) {
                    VpnInstallTipsActivity.startActivity(getActivity());
                    RadarUtils.getInstance().onEvent("click_workspace_vpn");
                }
                // 公共服务
                else if (TextUtils.equals(model.nameText, WorkSpaceName.COMM_SERVICE.nameText)) {
                    CloudDocActivity.startActivity(getActivity(), "public_service", getResources().getString(R.string.rce_oa_work_comm_service), "");
                    RadarUtils.getInstance().onEvent("click_workspace_comm_service");
                }
                // 绩效
                else if (TextUtils.equals(model.nameText, WorkSpaceName.CYCLE.nameText)) {
                    // Unlike the other CloudDocActivity calls, this one passes a non-empty fourth
                    // argument.
                    CloudDocActivity.startActivity(getActivity(), "cycle", getResources().getString(R.string.rce_oa_work_cycle), "https://performance.company.example");
                    RadarUtils.getInstance().onEvent("click_workspace_cycle");
                }
            }
        });
    }

    /**
     * 初始化数据
     */
    private List<WorkSpaceItem> initData() {
        // Order here is grid order, left to right and then top to bottom. CYCLE appears third only
        // when the CONFIG_CYCLE feature flag is on, and then every later item shifts one cell.
        List<WorkSpaceItem> itemList = new ArrayList<WorkSpaceItem>();
        itemList.add(new WorkSpaceItem(WorkSpaceName.WEEK.iconResourceId, WorkSpaceName.WEEK.nameText));
        itemList.add(new WorkSpaceItem(WorkSpaceName.APPROVAL.iconResourceId, WorkSpaceName.APPROVAL.nameText));
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_CYCLE)) {
            itemList.add(new WorkSpaceItem(WorkSpaceName.CYCLE.iconResourceId, WorkSpaceName.CYCLE.nameText));
        }
        itemList.add(new WorkSpaceItem(WorkSpaceName.INNER.iconResourceId, WorkSpaceName.INNER.nameText));
        itemList.add(new WorkSpaceItem(WorkSpaceName.BILL.iconResourceId, WorkSpaceName.BILL.nameText));
        itemList.add(new WorkSpaceItem(WorkSpaceName.RULES.iconResourceId, WorkSpaceName.RULES.nameText));
        itemList.add(new WorkSpaceItem(WorkSpaceName.STUDY.iconResourceId, WorkSpaceName.STUDY.nameText));
        itemList.add(new WorkSpaceItem(WorkSpaceName.SERVICE_PHONE.iconResourceId, WorkSpaceName.SERVICE_PHONE.nameText));
        itemList.add(new WorkSpaceItem(WorkSpaceName.VPN.iconResourceId, WorkSpaceName.VPN.nameText));
        itemList.add(new WorkSpaceItem(WorkSpaceName.COMM_SERVICE.iconResourceId, WorkSpaceName.COMM_SERVICE.nameText));

        return itemList;
    }

    // 获取当月时间
    public void onEventMainThread(WorkSpaceEvent.CalendarDataEvent event) {
        // This EventBus delivers handlers named onEventMainThread on the main thread, so the
        // TextViews can be updated directly here.
        if (event.isSuccess) {
            setCalendarData(event.calendarDataInfo);
        } else {
            // On failure the header keeps whatever text it already had; only a log entry is
            // written.
            Log.e(TAG, "工作台—考勤组件-获取当日时间信息失败" + event.rceErrorCode.getMessage());
        }
    }

    // 获取总工作天数
    public void onEventMainThread(WorkSpaceEvent.GreetInfoEvent event) {
        if (event.isSuccess) {
            // A successful event that carries a null greetInfo is handled inside setTotalDays.
            setTotalDays(event.greetInfo);
        } else {
            Log.e(TAG, "工作台—考勤组件-获取当日时间信息失败" + event.rceErrorCode.getMessage());
        }
    }

    // 打卡记录
    public void onEventMainThread(WorkSpaceEvent.ClockInRecordInfoEvent event) {
        if (event.isSuccess) {
            setWorkTimePeriod(event.clockInRecordInfo);
        } else {
            Log.e(TAG, "工作台—考勤组件-获取当日打卡信息失败" + event.rceErrorCode.getMessage());
        }
    }

    // 日历
    private void setCalendarData(CalendarDataInfo calendarDataInfo) {
        // A successful event can still carry null data; this guard leaves the header unchanged in
        // that case.
        if (calendarDataInfo == null) {
            Log.e(TAG, "工作台—考勤组件-获取当日时间信息失败" + "calendarDataInfo==null");
            return;
        }

        String monthDate = calendarDataInfo.date;
        String tmp = "";
        // Example: date "6月12日" splits into ["6", "12日"], so tmp becomes "6". An empty date, or
        // one without 月, leaves tmp empty, and the week line then starts with a space.
        if (!TextUtils.isEmpty(monthDate) && monthDate.contains("月")) {
            String[] monthDateArray = monthDate.split("月");
            tmp = monthDateArray[0];
        }
        String dayInfo = calendarDataInfo.dayInfo;

        // dayInfo is shown exactly as received, without the parsing applied to date.
        tvWorkDay.setText(dayInfo);
        String week = calendarDataInfo.week;
        // The result is the month part, one space, then week, for example "6 " followed by the
        // week text.
        tvWorkWeek.setText(tmp + " " + week);
    }

    // 总工作天数
    private void setTotalDays(GreetInfo greetInfo) {
        if (greetInfo == null) {
            Log.e(TAG, "工作台—考勤组件-获取问候语失败" + "calendarDataInfo==null");
            return;
        }

        String employmentDays = greetInfo.employmentDays;

        // employmentDays fills the format template from the string resource. The result is then
        // parsed as HTML, so markup in the resource is rendered in the TextView.
        tvWorkDayCount.setText(Html.fromHtml(String.format(getString(R.string.rce_oa_work_day_count), employmentDays)));
    }

    // 工作时长
    private void setWorkTimePeriod(ClockInRecordInfo clockInRecordInfo) {
        if (clockInRecordInfo == null) {
            Log.e(TAG, "工作台—考勤组件-获取打卡信息失败" + "calendarDataInfo==null");
            return;
        }

        // Only the first record is used, and its recordtime is parsed with the pattern yyyy-MM-dd
        // HH:mm:ss.
        List<ClockInRecordInfo.Record.Info> data = clockInRecordInfo.data.data;
        if (data.size() > 0) {
            ClockInRecordInfo.Record.Info info = data.get(0);

            // The hours and minute that TimeUtil computes from that record time fill the
            // template's two placeholders in that order.
            TimeUtil.Day minutesPeriodEarlyNine = TimeUtil.getMinutesPeriodEarlyNine(info.recordtime, "yyyy-MM-dd HH:mm:ss");
            tvWorkTimePeriod.setText(Html.fromHtml(String.format(getString(R.string.rce_oa_work_time_period), minutesPeriodEarlyNine.hours, minutesPeriodEarlyNine.minute)));
        } else {
            // With no records, the view shows zero hours and zero minutes in place of any old
            // text.
            tvWorkTimePeriod.setText(Html.fromHtml(String.format(getString(R.string.rce_oa_work_time_period), 0, 0)));
        }

    }

    /**
     * Sends the three header queries without waiting for them. Each result comes back separately
     * as its own WorkSpaceEvent, so the three parts of the header can update in any order. In this
     * file it is called only from the pull-to-refresh listener.
     */
    public void reloadData() {
        Log.d(TAG, "刷新日期组件数据");
        GetWayTask.getInstance().queryCalendarData();
        GetWayTask.getInstance().queryGreetInfo();
        GetWayTask.getInstance().queryClockInRecord();
    }

    /**
     * 点击
     */
    @Override
    public void onClick(View v) {
        // Same repeat-tap filter as the grid, keyed by the clicked view's id.
        if (isFastDoubleClick(v.getId())) {
            return;
        }
        // 打开日历页面
        if (v.getId() == R.id.lly_open_calendar) {
            RadarUtils.getInstance().onEvent("click_workspace_attendance_calendar");
            // Each click creates a new dialog fragment and shows it with the class's simple name
            // as its tag.
            WorkAttendanceCalendarFragment workAttendanceCalendarFragment = WorkAttendanceCalendarFragment.newInstance();
            workAttendanceCalendarFragment.show(getActivity().getSupportFragmentManager(), WorkAttendanceCalendarFragment.class.getSimpleName());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the page tracking that onCreateView started.
        RadarUtils.getInstance().onPageEnd(this);
    }
}
