/*
 * Shows a month calendar of attendance records and shares the data with other screens through
 * EventBus sticky events. Each month change asks GetWayTask for that month's records. The reply
 * comes back in onEventMainThread, which fills a per-day record map, a per-month totals map, and
 * the day marks drawn on the calendar. Requested months wait in a FIFO list so each reply is filed
 * under the month it answers. Selecting a day or changing month posts events with that day's sign
 * data, today's refresh, or the month totals.
 */
package cn.rongcloud.rce.kit.ui.oa;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseFragment;
import cn.rongcloud.rce.kit.ui.oa.util.TimeUtil;
import io.rong.imkit.rcelib.GetWayTask;
import io.rong.imkit.model.workspace.CalendarDetailRecordInfo;
import io.rong.imkit.model.workspace.ClockInRecordInfo;
import io.rong.imkit.model.workspace.WorkSpaceEvent;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;

import io.rong.common.RLog;
import io.rong.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 考勤日历
 */
public class CalendarFragment extends BaseFragment implements View.OnClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnMonthChangeListener {
    private static final String TAG = CalendarFragment.class.getSimpleName();
    private CalendarView calendarView;
    private ImageButton imbtnPre;
    private ImageButton imbtnNext;
    private TextView tvCurrentYearAndMonth;
    /**
     * Day last selected by the user; a reply that arrives later uses it to refresh that day's sign
     * data.
     */
    private Calendar currentCalendar;
    public ClockInRecordInfo clockInRecordInfo;
    private View view;
    /**
     * Per-day records keyed by the record's own date string. Besides day lookups, it also marks a
     * month as loaded: loadMonthData skips the request when the month's start date is already a
     * key.
     */
    private Map<String, CalendarDetailRecordInfo.Calendar.CalendarNewData.NormalData> normalDataMap = new HashMap<>();
    /**
     * Totals keyed by the year-month string that was requested, read back by setTotalDataCount for
     * the selected month.
     */
    private Map<String, CalendarDetailRecordInfo.TotalDataCount.Data> totalDataMap = new HashMap<>();
    /**
     * Year and month of each request still in flight, in request order.
     */
    private List<String> pendingYearMonths = new ArrayList<>();
    /**
     * Marks of every loaded month, handed to the calendar view.
     */
    private Map<String, Calendar> schemeCalendarMap = new HashMap<>();

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {

    }

    /**
     * One day's mark before styling; status is the first type code of the record, parsed to an
     * int.
     */
    class SchemeData {
        public int year;
        public int month;
        public int day;
        public int status;

        public SchemeData(int year, int month, int day, String status) {
            this.year = year;
            this.month = month;
            this.day = day;
            // A null or empty status becomes -1, which has no style entry, so setCalendarScheme
            // skips that day. Non-numeric text would make Integer.valueOf throw.
            if (!TextUtils.isEmpty(status)) {
                this.status = Integer.valueOf(status);
            } else {
                this.status = -1;
            }

        }
    }

    static class SchemeStyle {
        public String name;
        public int color;
        public SchemeStyle(String name, int color){
            this.name = name;
            this.color = color;
        }
    }

    /**
     * Maps status codes 0 to 16 to a one-character mark and its color. Codes 0 to 3 share one
     * color, codes 4 to 12 and 16 share another, and codes 13 to 15 share a third. Codes outside
     * this table draw no mark.
     */
    private static final SparseArray<SchemeStyle> schemeStyleArrays = new SparseArray<>();
    static {
        schemeStyleArrays.put(0, new SchemeStyle("旷", Color.parseColor("#F35B4E")));
        // 1：迟到
        schemeStyleArrays.put(1, new SchemeStyle("迟", Color.parseColor("#F35B4E")));
        // 2：早退
        schemeStyleArrays.put(2, new SchemeStyle("早", Color.parseColor("#F35B4E")));
        // 3：漏签
        schemeStyleArrays.put(3, new SchemeStyle("补", Color.parseColor("#F35B4E")));
        schemeStyleArrays.put(4, new SchemeStyle("产", Color.parseColor("#4273F6")));
        // 5：陪产假
        schemeStyleArrays.put(5, new SchemeStyle("陪", Color.parseColor("#4273F6")));
        // 6：哺乳假
        schemeStyleArrays.put(6, new SchemeStyle("哺", Color.parseColor("#4273F6")));
        // 7：婚假
        schemeStyleArrays.put(7, new SchemeStyle("婚", Color.parseColor("#4273F6")));
        // 8：丧假
        schemeStyleArrays.put(8, new SchemeStyle("丧", Color.parseColor("#4273F6")));
        // 9：工伤假
        schemeStyleArrays.put(9, new SchemeStyle("工", Color.parseColor("#4273F6")));
        // 10：病假
        schemeStyleArrays.put(10, new SchemeStyle("病", Color.parseColor("#4273F6")));
        // 11：年假
        schemeStyleArrays.put(11, new SchemeStyle("年", Color.parseColor("#4273F6")));
        // 12：事假
        schemeStyleArrays.put(12, new SchemeStyle("事", Color.parseColor("#4273F6")));
        schemeStyleArrays.put(13, new SchemeStyle("差", Color.parseColor("#72C062")));
        // 14：加班
        schemeStyleArrays.put(14, new SchemeStyle("加", Color.parseColor("#72C062")));
        // 15：外勤
        schemeStyleArrays.put(15, new SchemeStyle("外", Color.parseColor("#72C062")));
        // 16：调休
        schemeStyleArrays.put(16, new SchemeStyle("调", Color.parseColor("#4273F6")));
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused if onCreateView runs again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_oa_calendar, container, false);
        }
        // Registration here is paired with unregistration in onDestroyView, so each created view
        // registers once.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initCalendarView(view);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void initCalendarView(View view) {
        calendarView = (CalendarView) view.findViewById(R.id.calendarView);
        calendarView.setOnCalendarSelectListener(this);
        calendarView.setOnMonthChangeListener(this);
        imbtnPre = (ImageButton) view.findViewById(R.id.imbtn_pre);
        imbtnPre.setOnClickListener(this);
        imbtnNext = (ImageButton) view.findViewById(R.id.imbtn_next);
        imbtnNext.setOnClickListener(this);
        tvCurrentYearAndMonth = (TextView) view.findViewById(R.id.tv_current_year_and_month);
        tvCurrentYearAndMonth.setText(calendarView.getCurYear() + "年" + calendarView.getCurMonth() + "月");
        updateNavButtons(calendarView.getCurYear(), calendarView.getCurMonth());
        loadMonthData(calendarView.getCurYear(), calendarView.getCurMonth());
    }

    /**
     * A nav button is disabled only when the shown year and month equal the calendar's min or max
     * range month. For example, if the shown month equals the min range month, the previous button
     * is disabled while next stays enabled.
     */
    private void updateNavButtons(int year, int month) {
        Calendar min = calendarView.getMinRangeCalendar();
        Calendar max = calendarView.getMaxRangeCalendar();
        imbtnPre.setEnabled(year != min.getYear() || month != min.getMonth());
        imbtnNext.setEnabled(year != max.getYear() || month != max.getMonth());
    }


    /**
     * The range runs from the first day that isWeekDay rejects to the month's last day. A month is
     * fetched only if no record exists yet for that start date; otherwise only the totals event is
     * re-posted. A month whose reply lacked a record for its start date is requested again on each
     * visit.
     */
    private void loadMonthData(int curYear, int curMonth) {
        String endDate = TimeUtil.formatDateBySplit(curYear, curMonth, TimeUtil.getMonthLastDay(curYear, curMonth), "-");
        // 从当月1号起，跳过 isWeekDay 为真的日期，得到查询起始日
        int day = 1;
        while (TimeUtil.isWeekDay(TimeUtil.formatDateBySplit(curYear, curMonth, day, "-"), "yyyy-MM-dd")) {
            day++;
        }
        String startDate = TimeUtil.formatDateBySplit(curYear, curMonth, day, "-");
        if (!normalDataMap.containsKey(startDate)) {
            showLoading();
            // The year-month is queued in request order, so the reply handler can pair each reply
            // with its request.
            pendingYearMonths.add(TimeUtil.formatDateBySplit(curYear, curMonth, "-"));
            GetWayTask.getInstance().queryCalendarDetailRecord(startDate, endDate);
        }else{
            setTotalDataCount();
        }
    }

    /**
     * 监听返回数据
     */
    public void onEventMainThread(WorkSpaceEvent.calendarDetailRecordInfoEvent event) {
        // The oldest pending month is removed on every reply, including failures and empty bodies,
        // so later replies stay paired with their own requests.
        cancelLoading();
        String requestedYearMonth = pendingYearMonths.isEmpty() ? null : pendingYearMonths.remove(0);
        if (event.isSuccess) {
            if (event.calendarDetailRecordInfo == null) {
                Log.e("考勤日历", "calendarDetailRecordInfo == null");
                return;
            }
            CalendarDetailRecordInfo calendarDetailRecordInfo = event.calendarDetailRecordInfo;
            // Records are merged into the shared maps before the selected day is refreshed, so the
            // refresh can see the new month's data.
            handleToMap(calendarDetailRecordInfo.calendarData.calendarNewData.calendarData);
            if (currentCalendar != null) {
                setDateAttendanceData(TimeUtil.formatDateBySplit(currentCalendar.getYear(), currentCalendar.getMonth(), currentCalendar.getDay(), "-"));
            }

            List<CalendarDetailRecordInfo.Calendar.CalendarNewData.AbnormalData> abnormalDataList = calendarDetailRecordInfo.calendarData.calendarNewData.abnormalData;
            handleCalendarExceptionEvent(abnormalDataList);
            CalendarDetailRecordInfo.TotalDataCount.Data data = event.calendarDetailRecordInfo.abnormalData.data;
            // The totals are stored under the month that was requested, taken in request order.
            String year_month = requestedYearMonth != null ? requestedYearMonth : TimeUtil.formatDateBySplit(calendarView.getSelectedCalendar().getYear(), calendarView.getSelectedCalendar().getMonth(), "-");
            totalDataMap.put(year_month,data);
            setTotalDataCount();
        }
    }

    /**
     * Converts each abnormal entry into a date and event-type pair using WorkSpaceEvent's type
     * map, then posts the whole list as one sticky event. A type missing from the map yields a
     * null event type rather than skipping the entry.
     */
    private void handleCalendarExceptionEvent(List<CalendarDetailRecordInfo.Calendar.CalendarNewData.AbnormalData> abnormalDataList) {
        List<WorkSpaceEvent.WorkAttendanceCalendarExceptionEvent.EventData> list = new ArrayList<>();
        for (CalendarDetailRecordInfo.Calendar.CalendarNewData.AbnormalData abnormalData : abnormalDataList) {
            String date = abnormalData.date;
            String type = abnormalData.type;
            String eventType = WorkSpaceEvent.WorkAttendanceCalendarExceptionEvent.eventTypeMap.get(type);
            WorkSpaceEvent.WorkAttendanceCalendarExceptionEvent.EventData eventData = new WorkSpaceEvent.WorkAttendanceCalendarExceptionEvent.EventData(date, eventType);
            list.add(eventData);
        }
        WorkSpaceEvent.WorkAttendanceCalendarExceptionEvent event = new WorkSpaceEvent.WorkAttendanceCalendarExceptionEvent(list);
        EventBus.getDefault().postSticky(event);
    }

    private void setTotalDataCount() {
        if (totalDataMap!=null){
            // Totals are looked up for the selected month; if that month has no entry yet, the
            // event carries null data.
            String year_month = TimeUtil.formatDateBySplit(calendarView.getSelectedCalendar().getYear(), calendarView.getSelectedCalendar().getMonth(), "-");
            CalendarDetailRecordInfo.TotalDataCount.Data data = totalDataMap.get(year_month);
            WorkSpaceEvent.WorkAttendanceTotalCountRefreshEvent totalCountRefreshEvent = new WorkSpaceEvent.WorkAttendanceTotalCountRefreshEvent(data);
            EventBus.getDefault().postSticky(totalCountRefreshEvent);

        }else{
            EventBus.getDefault().postSticky(new WorkSpaceEvent.WorkAttendanceTotalCountRefreshEvent(null));
        }
    }

    /**
     * Every record is stored in normalDataMap before its date is checked, so even malformed dates
     * can be looked up by their raw string. Only a yyyy-MM-dd date of exactly three parts with at
     * least one type code becomes a calendar mark, using the first type code.
     */
    private void handleToMap(List<CalendarDetailRecordInfo.Calendar.CalendarNewData.NormalData> calendarDataList) {
        List<SchemeData> calendarSchemeList = new ArrayList<>();
        for (CalendarDetailRecordInfo.Calendar.CalendarNewData.NormalData normalData : calendarDataList) {
            normalDataMap.put(normalData.time, normalData);
            String time = normalData.time;
            String[] type = normalData.type;
            if (TextUtils.isEmpty(time)||!time.contains("-")){
                RLog.e(TAG, "日期格式返回异常");
                continue;
            }
            // For example, "yyyy-MM-dd" splits into three parts that are parsed as year, month and
            // day integers.
            String[] dateArray = time.split("-");
            if (dateArray.length == 3) {
                if (type.length != 0) {
                    calendarSchemeList.add(new SchemeData(Integer.parseInt(dateArray[0]), Integer.parseInt(dateArray[1]), Integer.parseInt(dateArray[2]), type[0]));
                }
            }else{
                RLog.e(TAG, "日期格式返回异常");
            }
        }
        setCalendarScheme(calendarSchemeList);
    }

    private void setCalendarScheme(List<SchemeData> calendarSchemeList) {
        // This is the shared field, not a copy, so marks from months loaded earlier stay in place
        // and the whole set is handed to the view each time.
        Map<String, Calendar> calendarMap = schemeCalendarMap;
        for (SchemeData schemeData : calendarSchemeList) {
            // Statuses without a style, including the -1 used for a missing status, add no mark.
            SchemeStyle style = schemeStyleArrays.get(schemeData.status);
            if (style == null) {
                continue;
            }
            Calendar schemeCalendar = getSchemeCalendar(schemeData.year, schemeData.month, schemeData.day, style.color, style.name);
            // Entries are keyed by the calendar's string form, so two records for the same day
            // keep the later one. The view receives the marks of every loaded month.
            calendarMap.put(schemeCalendar.toString(), schemeCalendar);
        }
        calendarView.setSchemeDate(calendarMap);
    }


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
    public void onClick(View v) {
        if (isFastDoubleClick(v.getId())) {
            return;
        }
        if (v.getId() == R.id.imbtn_pre) {
            // The buttons' state is set in onMonthChange from the displayed year and month.
            calendarView.scrollToPre(true);
        } else if (v.getId() == R.id.imbtn_next) {
            calendarView.scrollToNext(true);
        }
    }

    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        // Remembered so a reply that arrives after the selection can refresh this day's data.
        currentCalendar = calendar;
        String year_month_day = TimeUtil.formatDateBySplit(calendar.getYear(), calendar.getMonth(), calendar.getDay(), "-");
        setDateAttendanceData(year_month_day);
    }

    private void setDateAttendanceData(String year_month_day) {
        //先判断是否为当天，再判断是否有数据
        TimeUtil.Year todayYearMonth = TimeUtil.getTodayYearMonth();
        // Today posts a refresh request for today's sign data and re-posts the month totals. Any
        // other day posts its stored morning and afternoon values, or two empty strings when no
        // record exists for it.
        if (TextUtils.equals(TimeUtil.formatDateBySplit(todayYearMonth.year,todayYearMonth.month,todayYearMonth.day,"-"), year_month_day)) {
            //为本日数据
            EventBus.getDefault().postSticky(new WorkSpaceEvent.WorkAttendanceTodaySignRefreshEvent());
            setTotalDataCount();
        } else {
            if (normalDataMap != null) {
                CalendarDetailRecordInfo.Calendar.CalendarNewData.NormalData normalData = normalDataMap.get(year_month_day);
                if (normalData != null) {
                    EventBus.getDefault().postSticky(new WorkSpaceEvent.WorkAttendanceSignRefreshEvent(normalData.Morning, normalData.Afternoon));
                } else {
                    EventBus.getDefault().postSticky(new WorkSpaceEvent.WorkAttendanceSignRefreshEvent("", ""));
                }
            }

        }
    }


    @Override
    public void onMonthChange(int year, int month) {
        tvCurrentYearAndMonth.setText(year + "年" + month + "月");
        updateNavButtons(year, month);
        String startDate;
        // The day shown after a month change is day 1 when the month number differs from today's
        // month; otherwise it is today's day of the month.
        if (month != calendarView.getCurMonth()) {
            startDate = TimeUtil.formatDateBySplit(year, month, 1, "-");
        } else {
            startDate = TimeUtil.formatDateBySplit(year, month, calendarView.getCurDay(), "-");
        }
        setDateAttendanceData(startDate);

        // The shown day's data is posted before the load, so it uses whatever records are already
        // cached; an actual fetch refreshes it again when the reply arrives.
        loadMonthData(year, month);
    }

    public void setClockInRecordInfo(ClockInRecordInfo clockInRecordInfo) {
        this.clockInRecordInfo = clockInRecordInfo;
    }
}
