/*
 * Shows a bottom-sheet picker with three cyclic wheels for month-day, hour and five-minute steps,
 * and on confirm turns the chosen labels back into a Calendar for a TimeNotifyListener. The label
 * lists are built in the constructor, but the wheels are found only in onCreate, so
 * setSelectedTime must run after the dialog has been created. Selection listeners keep the current
 * label strings in step with the wheels. The confirm handler reads the month and day back out of
 * the label by fixed character positions and uses the label's list index to pick the year.
 */
package cn.rongcloud.widget.timepicker;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.rongcloud.common.R;
import cn.rongcloud.common.util.LanguageUtil;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.xuexiang.xui.widget.picker.wheelview.WheelView;
import com.xuexiang.xui.widget.picker.wheelview.listener.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 底部 月日 时分 选择dialog
 */
public class BottomDateAndTimeSelectDialog extends BottomSheetDialog implements NoDoubleClickListener {

    /**
     * Month-day labels in wheel order; the confirm handler uses a label's index to tell this
     * year's entries from next year's.
     */
    private List<String> monthAndDateList;
    private List<String> hourList;
    private List<String> minuteList;
    private View view;

    private WheelView wheelHour;
    private WheelView wheelMinute;

    private Map<Integer, List<String>> dateTimeMap = new HashMap<>();
    /**
     * Lower bound read only when isSupportNextYear is set; defaults to the moment the dialog was
     * built.
     */
    private Calendar startCalendar = Calendar.getInstance();

    private String currentMonthAndDateString = "";
    /**
     * The hour and minute defaults match the first entries of their lists, so confirming without
     * scrolling yields 00:00.
     */
    private String currentHourString = "00";
    private String currentMinuteString = "00";
    private MonthAndDateWheelAdapter monthAndDateAdapter;
    private TimeArrayWheelAdapter hourAdapter;
    private TimeArrayWheelAdapter timeAdapter;

    private boolean isToday;
    private boolean isSupportNextYear;
    private TimeNotifyListener timeNotifyListener;
    private WheelView wheelMonthAndDate;
    private boolean isChinaLocale;

    public BottomDateAndTimeSelectDialog(Context context, boolean isToday) {
        super(context, R.style.rce_translucent_window);
        this.isToday = isToday;
        Window window = this.getWindow();
        WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
        // Assigning instead of or-ing leaves dim-behind as the only window flag.
        windowLayoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        //设置背景灰暗程度(取值范围0-1.0F)
        windowLayoutParams.dimAmount = 0.5f;
        window.setAttributes(windowLayoutParams);
        setCancelable(false);//手机返回键
        // Built in the constructor so the lists exist before onCreate, and the default getters can
        // read them before the dialog is shown.
        initData();
    }

    private void initData() {
        monthAndDateList = new ArrayList<>();
        hourList = new ArrayList<>();
        minuteList = new ArrayList<>();
        // Both label formats, MM月dd日 and MM-dd, are five characters wide with the month in
        // characters 0-1 and the day in 3-4, which the confirm handler relies on.
        isChinaLocale = LanguageUtil.getInstance().isChinaLocale();
        //当前系统时间
        //month最小值是0，月份要+1
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        // Starting at January 1 makes getActualMaximum return this year's length, 365 or 366;
        // stepping back one day then sets up the advance-then-format loop.
        calendar.set(currentYear, Calendar.JANUARY, 1);
        //获取当前年的天数
        int yearDays = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        calendar.add(Calendar.DATE, -1);
        // The day advances before it is formatted, starting from December 31 of last year, so
        // entries run from January 1 of this year through January 1 of next year. That is
        // yearDays + 1 entries, e.g. 366 for a non-leap year.
        for (int i = 0; i < yearDays + 1; i++) {
            calendar.add(Calendar.DATE, 1);
            int months = calendar.get(Calendar.MONTH) + 1;
            int date = calendar.get(Calendar.DAY_OF_MONTH);
            String week = TimeUtil.getWeekByTimePattern(calendar.getTimeInMillis(), "yyyy/MM/dd");
            String monthAndData = isChinaLocale ?
                    (months < 10 ? "0" + months : "" + months) + "月" + (date < 10 ? "0" + date : "" + date) + "日"
                    :(months < 10 ? "0" + months : "" + months) + "-" + (date < 10 ? "0" + date : "" + date);
            monthAndDateList.add(monthAndData +" "+week);
        }
        // The first loop leaves the calendar on January 1 of next year, so this appends 60 more
        // days starting January 2; if next year is not a leap year they run to March 2.
        if (calendar.get(Calendar.MONTH) == 0 && calendar.get(Calendar.DAY_OF_MONTH) == 1) {
            calendar.set(currentYear + 1, Calendar.JANUARY, 2);
            for (int i = 0; i < 60; i++) {
                int months = calendar.get(Calendar.MONTH) + 1;
                int date = calendar.get(Calendar.DAY_OF_MONTH);
                String monthAndData = String.format(isChinaLocale ? "%02d月%02d日" : "%02d-%02d", months, date);
                String week = TimeUtil.getWeekByTimePattern(calendar.getTimeInMillis(), "yyyy/MM/dd");
                monthAndDateList.add(monthAndData + " " + week);
                calendar.add(Calendar.DATE, 1);
            }
        }

        // Hours 00 to 23, zero-padded so setSelectedTime can find them by text.
        for (int i = 0; i < 24; i++) {
            if (i < 10) {
                hourList.add("0" + i);
            } else {
                hourList.add("" + i);
            }
        }
        // Minutes step by 5, giving 12 entries from 00 to 55.
        for (int i = 0; i < 60; i += 5) {
            if (i < 10) {
                minuteList.add("0" + i);
            } else {
                minuteList.add("" + i);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_month_and_date_time_select);
        initView();
    }

    public Calendar getStartCalendar() {
        return startCalendar;
    }

    public void setStartCalendar(Calendar startCalendar) {
        this.startCalendar = startCalendar;
    }

    private void initView() {
        findViewById(R.id.tv_custom_nav_confirm).setOnClickListener(this);
        findViewById(R.id.tv_custom_nav_close).setOnClickListener(this);

        wheelMonthAndDate = findViewById(R.id.wheel_month_and_date);
        // Cyclic, so scrolling past the last day wraps back to January 1 of this year.
        wheelMonthAndDate.setCyclic(true);
        monthAndDateAdapter = new MonthAndDateWheelAdapter(monthAndDateList);
        wheelMonthAndDate.setAdapter(monthAndDateAdapter);
        // Seeds the date label from the wheel's starting item, so confirming without scrolling
        // still has a value to parse.
        currentMonthAndDateString = monthAndDateList.get(wheelMonthAndDate.getCurrentItem());

        wheelHour = findViewById(R.id.wheel_hour);
        wheelHour.setCyclic(true);
        hourAdapter = new TimeArrayWheelAdapter(hourList);
        wheelHour.setAdapter(hourAdapter);

        wheelMinute = findViewById(R.id.wheel_minute);
        wheelMinute.setCyclic(true);
        timeAdapter = new TimeArrayWheelAdapter(minuteList);
        wheelMinute.setAdapter(timeAdapter);

        wheelMonthAndDate.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (monthAndDateList != null) {
                    currentMonthAndDateString = monthAndDateList.get(index);
                }
            }
        });
        wheelHour.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (hourList != null) {
                    currentHourString = hourList.get(index);
                }
            }
        });
        wheelMinute.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (minuteList != null) {
                    currentMinuteString = minuteList.get(index);
                }
            }
        });

    }

    /**
     * Both default getters return the first list entry, 00.
     */
    public String getDefaultHour() {
        return hourList.get(0);
    }

    public String getDefaultMinute() {
        return minuteList.get(0);
    }

    @Override
    public void onNoDoubleClick(View v) {
        if (v.getId() == R.id.tv_custom_nav_close) {
            cancel();
        } else if (v.getId() == R.id.tv_custom_nav_confirm) {
            Calendar calendar = Calendar.getInstance();
            // split[0] is the month-day part before the TimeUtil suffix; for example 03-07 gives
            // month 3 and day 7.
            String[] split = currentMonthAndDateString.split(" ");
            String weekday = split[0];
            String month = weekday.substring(0,2);
            String date = weekday.substring(3,5);
            // Seconds and milliseconds keep the values of the current instant. The year does too,
            // unless the label is one of next year's, listed after this year's last day, or the
            // date exists only in next year.
            if (monthAndDateList.indexOf(currentMonthAndDateString) >= calendar.getActualMaximum(Calendar.DAY_OF_YEAR)) {
                calendar.add(Calendar.YEAR, 1);
            }
            // No field is read between setting the month and the day, so today's day of the month
            // cannot roll the month over before the day is replaced.
            calendar.set(Calendar.MONTH,Integer.valueOf(month) - 1);//月从0开始
            calendar.set(Calendar.DAY_OF_MONTH,Integer.valueOf(date));
            // Lenient rollover exposes a date the year lacks: 02-29 in a non-leap year becomes
            // March 1, whose day 1 is not 29, so the year is advanced and the month and day are
            // set again.
            if (calendar.get(Calendar.DAY_OF_MONTH) != Integer.valueOf(date)) {
                calendar.add(Calendar.YEAR, 1);
                calendar.set(Calendar.MONTH,Integer.valueOf(month) - 1);
                calendar.set(Calendar.DAY_OF_MONTH,Integer.valueOf(date));
            }
            calendar.set(Calendar.HOUR_OF_DAY,Integer.valueOf(currentHourString));
            calendar.set(Calendar.MINUTE,Integer.valueOf(currentMinuteString));
            if(isSupportNextYear){
                //支持明年判断,起始时间必须是当年
                if (calendar.getTimeInMillis() < startCalendar.getTimeInMillis()) {
                    //选择的时间比当前时间小,则需要明年,配合设定年份setStartCalendar
                    calendar.add(Calendar.YEAR,1);
                }
            }
            if (timeNotifyListener != null) {
                // The text reuses the month-day part without its suffix, for example 03-07 09:05.
                timeNotifyListener.onSelected(calendar, weekday + " " + currentHourString + ":" + currentMinuteString);
            }
            // Closes only after the listener has run.
            cancel();
        }
    }

    public void setSupportNextYear(boolean isSupportNextYear) {
        this.isSupportNextYear = isSupportNextYear;
    }

    public boolean isSupportNextYear() {
        return isSupportNextYear;
    }

    /**
     * Null means the current moment. The wheels are assigned in onCreate, so calling this earlier
     * fails on them.
     */
    public void setSelectedTime(Calendar calendar) {
        if(calendar == null){
            calendar = Calendar.getInstance();
        }
        int month = calendar.get(Calendar.MONTH) + 1;
        int date = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        minute = TimeUtil.getCurrentAfterXMinute(minute, 5);
        // A minute rounded up to 60 carries into the hour, and into the date when needed.
        if (minute == 60) {
            // Cloning leaves the caller's Calendar unchanged while the hour is added, so a minute
            // of 60 at 23 o'clock on March 31 becomes 00:00 on April 1.
            calendar = (Calendar) calendar.clone();
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            month = calendar.get(Calendar.MONTH) + 1;
            date = calendar.get(Calendar.DAY_OF_MONTH);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = 0;
        }
        if(isChinaLocale){
            currentMonthAndDateString = (month < 10 ? "0" + month : "" + month) + "月" + (date < 10 ? "0" + date : "" + date) + "日";
        }else{
            currentMonthAndDateString = (month < 10 ? "0" + month : "" + month) + "-" + (date < 10 ? "0" + date : "" + date);
        }
        // The suffix is built the same way as the list entries, so a date inside the list matches
        // its entry by text.
        currentMonthAndDateString = currentMonthAndDateString +" "+TimeUtil.getWeekByTimePattern(calendar.getTimeInMillis(), "yyyy/MM/dd");
        int indexOfMonthAndDay = monthAndDateList.indexOf(currentMonthAndDateString);
        // Dates not in the list, such as ones before this year, fall back to the first entry,
        // January 1 of this year.
        if (indexOfMonthAndDay == -1) {
            indexOfMonthAndDay = 0;
            currentMonthAndDateString = monthAndDateList.get(0);
        }
        wheelMonthAndDate.setCurrentItem(indexOfMonthAndDay);

        currentHourString = hour < 10 ? "0" + hour : "" + hour;
        int indexOfHour = hourList.indexOf(currentHourString);
        if (indexOfHour == -1) {
            indexOfHour = 0;
        }
        wheelHour.setCurrentItem(indexOfHour);

        currentMinuteString = minute < 10 ? "0" + minute : "" + minute;
        // Only multiples of 5 from 00 to 55 have entries; any other minute selects the first wheel
        // item.
        int indexOfMinute = minuteList.indexOf(currentMinuteString);
        if (indexOfMinute == -1) {
            indexOfMinute = 0;
        }
        wheelMinute.setCurrentItem(indexOfMinute);
    }

    int lastClickViewId;
    long lastClickTime;
    final long durTime = 1000;

    /**
     * A repeat on the same view within 1000 ms returns true without updating lastClickTime, so
     * clicks at 0, 600 and 1100 ms are accepted, rejected and accepted; a different view is always
     * accepted and recorded.
     */
    protected boolean isFastDoubleClick(int viewId) {
        long time = System.currentTimeMillis();
        if (lastClickViewId == viewId) {
            if (Math.abs(time - lastClickTime) < durTime) {
                return true;
            }
        }
        lastClickTime = time;
        lastClickViewId = viewId;
        return false;
    }

    public BottomDateAndTimeSelectDialog.TimeNotifyListener getTimeNotifyListener() {
        return timeNotifyListener;
    }

    public void setTimeNotifyListener(BottomDateAndTimeSelectDialog.TimeNotifyListener timeNotifyListener) {
        this.timeNotifyListener = timeNotifyListener;
    }

    public interface TimeNotifyListener {
        void onSelected(Calendar calendar, String text);
    }

    private String formatDate(Calendar calendar) {
        int month = calendar.get(Calendar.MONTH) + 1;
        int date = calendar.get(Calendar.DAY_OF_MONTH);
        return String.format("%02d月%02d日", month, date);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
