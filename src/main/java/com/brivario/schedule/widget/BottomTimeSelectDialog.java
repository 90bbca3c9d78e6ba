/*
 * Bottom dialog with an hour wheel and a quarter-hour minute wheel that reports every change
 * through TimeNotifyListener.onSelected. setHourData runs from onCreate. It turns the Calendar
 * list from TimeUtil.getCurrentAfter15List into hourList plus a per-hour minute map, appends hour
 * 24, and seeds both wheels with the first hour. Picking an hour rebuilds the minute wheel through
 * setMinuteData, which also replaces the static minuteList, so all instances read and write that
 * one list. setStartCalendar must be called before the first show to affect the hours, and
 * setSelectedTime only after it, once the wheels exist.
 */
package com.brivario.schedule.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.schedule.R;
import com.brivario.schedule.adapter.ScheduleTimeArrayWheelAdapter;
import com.brivario.schedule.utils.TimeUtil;
import com.xuexiang.xui.widget.picker.wheelview.WheelView;
import com.xuexiang.xui.widget.picker.wheelview.listener.OnItemSelectedListener;
import com.xuexiang.xui.widget.picker.widget.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BottomTimeSelectDialog extends Dialog implements NoDoubleClickListener {

    private WheelView wheelHour;
    private WheelView wheelMinute;
    // 默认小时列表
    private List<Integer> hourList = new ArrayList<>();
    // 默认时分列表
    private Map<Integer, List<String>> dateTimeMap = new HashMap<>();
    /**
     * The start point passed to TimeUtil when isToday is true; it stays null until
     * setStartCalendar is called.
     */
    private Calendar startCalendar = null;
    private TimeNotifyListener timeNotifyListener;
    private ScheduleTimeArrayWheelAdapter hourAdapter;
    private ScheduleTimeArrayWheelAdapter minuteAdapter;
    /**
     * The default quarter-hour minutes. Because the list is static, every instance shares it, and
     * setHourData and setMinuteData replace it with the list currently on the minute wheel.
     */
    private static List<String> minuteList = new ArrayList<>();

    static{
        minuteList.add("00");
        minuteList.add("15");
        minuteList.add("30");
        minuteList.add("45");
    }

    private View view;
    private Context mContext;
    private int currentHour;
    private String currentMinuteString = "00";
    /**
     * Decides whether setHourData passes startCalendar or null to TimeUtil.
     */
    private boolean isToday = true;

    public BottomTimeSelectDialog(Context context, boolean isToday) {
        super(context, R.style.Dialog_Translucent);
        this.isToday = isToday;
        this.mContext = context;
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Dimming is configured before the first show so the background darkens as soon as the
        // dialog appears at the bottom.
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        //（半透）： 一般情况下，我们都有这样的需求：弹出dialog后，背后暗一点，不要抢了dialog的展示效果
        window.setDimAmount(0.4f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_schedule_dialog_time_select);
        initView();
    }

    public Calendar getStartCalendar() {
        return startCalendar;
    }

    public void setStartCalendar(Calendar startCalendar) {
        this.startCalendar = startCalendar;
    }

    private void initView() {
        //返回
        findViewById(R.id.imgbtn_custom_nav_close).setOnClickListener(this);
        //小时
        wheelHour = (WheelView) findViewById(R.id.wheel_hour);
        wheelHour.setLabel(mContext.getString(R.string.hour));
        wheelHour.setCyclic(false);
        //分钟
        wheelMinute = (WheelView) findViewById(R.id.wheel_minute);
        wheelMinute.setLabel(mContext.getString(R.string.minute));
        wheelMinute.setCyclic(false);
        //小时监听
        wheelHour.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // A new hour resets the minute wheel to that hour's list, preferring "00" and
                // otherwise taking the first entry, before the listener hears the new pair.
                currentHour = hourList.get(index);
                setMinuteData(currentHour, "00");
                if (timeNotifyListener != null) {
                    timeNotifyListener.onSelected(currentHour, currentMinuteString);
                }
            }
        });
        //分钟监听
        wheelMinute.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (minuteList != null) {
                    // The static list is the one setMinuteData last put on the wheel, so index
                    // maps to the minute actually shown.
                    currentMinuteString = minuteList.get(index);
                }
                if (timeNotifyListener != null) {
                    timeNotifyListener.onSelected(currentHour, currentMinuteString);
                }
            }
        });
        //设置数据
        setHourData();
    }

    /**
     * 设置分钟的数据
     * @param selectedHour 选中的那个小时
     * @param selectedMinute 选中的那个分钟
     */
    private void setMinuteData(int selectedHour, String selectedMinute) {
        // An hour with no stored group uses whichever static list is currently in place.
        List<String> minuteList = dateTimeMap.get(selectedHour);
        if (minuteList == null){
            minuteList = BottomTimeSelectDialog.minuteList;
        }
        //24小时的分针，不允许 选择
        if (selectedHour == 24){
            minuteList = new ArrayList<>();
            minuteList.add("00");
        }
        wheelMinute.setAdapter(new ArrayWheelAdapter<>(minuteList));
        // A minute missing from the list falls back to index 0: "10" against ["00","15","30","45"]
        // selects "00".
        int selectedIndex = minuteList.indexOf(selectedMinute);
        selectedIndex = selectedIndex == -1 ? 0 : selectedIndex;
        wheelMinute.setCurrentItem(selectedIndex);
        currentMinuteString = minuteList.get(selectedIndex);
        // Publishing the shown list keeps the minute listener indexing the same list as the
        // wheel's adapter.
        BottomTimeSelectDialog.minuteList = minuteList;
    }

    private void setHourData() {
        hourList.clear();
        List<Calendar> calendarList = null;
        if (isToday) {
            calendarList = TimeUtil.getCurrentAfter15List(this.startCalendar, null);
        } else {
            calendarList = TimeUtil.getCurrentAfter15List(null, null);
        }
        hourList = new ArrayList<>();
        List<String> minuteList = new ArrayList<>();
        // Calendars are read in order, and minutes collect until an entry at :45 closes the group
        // under its hour. For example, 14:30, 14:45, 15:00 give hourList [14, 15] and map 14 to
        // ["30","45"]. Hour 15's partial group is never stored, so that hour shows the static
        // list.
        for (int i = 0; i < calendarList.size(); i++) {
            Calendar calendar = calendarList.get(i);
            int c_hour = calendar.get(Calendar.HOUR_OF_DAY);
            int c_minute = calendar.get(Calendar.MINUTE);
            if (!hourList.contains(c_hour)){
                hourList.add(c_hour);
            }
            minuteList.add(String.format("%02d",c_minute));

            if (c_minute == 45 || i == calendarList.size()) {
                dateTimeMap.put(c_hour, minuteList );
                minuteList = new ArrayList<>();
                continue;
            }

        }
        // Hour 24 is always the last choice, and setMinuteData limits its minutes to "00".
        hourList.add(24);
        hourAdapter = new ScheduleTimeArrayWheelAdapter(hourList);
        // The first minute wheel shows the first hour's entry in dateTimeMap, or the shared
        // static list if that hour has no entry.
        List<String> firstMinutes = dateTimeMap.get(hourList.get(0));
        if (firstMinutes != null) {
            BottomTimeSelectDialog.minuteList = firstMinutes;
        }
        minuteAdapter = new ScheduleTimeArrayWheelAdapter(BottomTimeSelectDialog.minuteList);
        wheelHour.setAdapter(hourAdapter);
        wheelMinute.setAdapter(minuteAdapter);
        wheelHour.setCurrentItem(0);
        wheelHour.setCyclic(false);
        // The current pair starts at the first hour and minute, so closing without touching the
        // wheels reports that first slot.
        currentHour = hourList.get(0);
        currentMinuteString = BottomTimeSelectDialog.minuteList.get(0);
    }

    /**
     * Meaningful only after onCreate, because hourList is empty until setHourData fills it.
     */
    public int getDefaultHour(){
        return hourList.get(0);
    }

    /**
     * Reads the shared static list, so the result reflects whichever minute list was last put on a
     * wheel.
     */
    public String getDefaultMinute(){
        return BottomTimeSelectDialog.minuteList.get(0);
    }

    @Override
    public void onNoDoubleClick(View v) {
        // Closing reports the current pair before cancelling, so the close button also acts as
        // confirm.
        if (v.getId() == R.id.imgbtn_custom_nav_close) {
            if (timeNotifyListener != null) {
                timeNotifyListener.onSelected(currentHour, currentMinuteString);
            }
            cancel();
        }
    }

    public void setSelectedTime(int hour, String minute) {
        //设置选中的小时
        int selectedHourIndex = hourList.indexOf(hour);
        selectedHourIndex = selectedHourIndex == -1 ? 0 : selectedHourIndex;
        wheelHour.setCurrentItem(selectedHourIndex);
        currentHour = hourList.get(selectedHourIndex);
        //设置选中的分钟
        setMinuteData(hour, minute);

    }

    // The duration of the shortest interval for continuous click events
    final long durTime = 1000;
    // Record the last click Time
    long lastClickTime;
    // record the last view id
    int lastClickViewId;

    /**
     * True for a repeat of the same id within 1000 ms of the last recorded click, which a repeat
     * leaves unchanged. Clicks at 0, 600 and 1200 ms give false, true, false.
     */
    protected boolean isFastDoubleClick(int id) {
        long currentTime = System.currentTimeMillis();
        // Determine if the view ids are the same and if the operation is fast
        if (lastClickViewId == id && Math.abs(currentTime - lastClickTime) < durTime) {
            return true;
        }
        lastClickTime = currentTime;
        lastClickViewId = id;
        return false;
    }


    public TimeNotifyListener getTimeNotifyListener() {
        return timeNotifyListener;
    }

    public void setTimeNotifyListener(TimeNotifyListener timeNotifyListener) {
        this.timeNotifyListener = timeNotifyListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public interface TimeNotifyListener {
        void onSelected(int hour, String minute);
    }

}
