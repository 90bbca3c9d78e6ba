// Stand-in for com.haibin.calendarview.CalendarView (CalendarView library): a month calendar. It shows the week
// bar and one month, starts on today selected, selects a tapped day and reports it, turns months (arrows in code,
// or a sideways fling) and reports the shown month, and marks the days given as schemes. Days run from 1971-01-01
// to 2055-12-31. The month view class can be named in the layout with app:month_view.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarView extends LinearLayout {

    private static final String TAG = "CalendarView";
    private static final int MIN_YEAR = 1971;
    private static final int MAX_YEAR = 2055;

    public interface OnCalendarSelectListener {
        /**
         * A day outside the range was chosen; it is not selected.
         */
        void onCalendarOutOfRange(Calendar calendar);

        /**
         * @param isClick true when the user tapped the day, false when code selected it
         */
        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        /**
         * The calendar now shows this month (1 to 12).
         */
        void onMonthChange(int year, int month);
    }

    private final WeekBar mWeekBar;
    private final MonthView mMonthView;
    private final Map<String, Calendar> mSchemes = new HashMap<>();
    private OnCalendarSelectListener mSelectListener;
    private OnMonthChangeListener mMonthChangeListener;
    private Calendar mToday;
    private Calendar mSelected;
    private int mShownYear;
    private int mShownMonth;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mWeekBar = new WeekBar(context);
        addView(mWeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mMonthView = createMonthView(context, attrs);
        mMonthView.attach(this);
        addView(mMonthView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mToday = today();
        mSelected = copyOf(mToday);
        showMonth(mToday.getYear(), mToday.getMonth(), false);
    }

    private static MonthView createMonthView(Context context, AttributeSet attrs) {
        String className = null;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("month_view".equals(attrs.getAttributeName(i))) {
                    className = attrs.getAttributeValue(i);
                }
            }
        }
        if (className != null && !className.isEmpty()) {
            try {
                return (MonthView) Class.forName(className).getConstructor(Context.class).newInstance(context);
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.e(TAG, "month_view " + className + " cannot be created", e);
            }
        }
        return new DefaultMonthView(context);
    }

    private static Calendar today() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        Calendar today = new Calendar();
        today.setYear(now.get(java.util.Calendar.YEAR));
        today.setMonth(now.get(java.util.Calendar.MONTH) + 1);
        today.setDay(now.get(java.util.Calendar.DAY_OF_MONTH));
        today.setCurrentDay(true);
        today.setCurrentMonth(true);
        return today;
    }

    private static Calendar copyOf(Calendar source) {
        Calendar copy = new Calendar();
        copy.setYear(source.getYear());
        copy.setMonth(source.getMonth());
        copy.setDay(source.getDay());
        return copy;
    }

    /**
     * Sets the listener and reports the selected day to it at once (not as a click).
     */
    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        mSelectListener = listener;
        if (listener != null && mSelected != null) {
            listener.onCalendarSelect(mSelected, false);
        }
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        mMonthChangeListener = listener;
    }

    public int getCurYear() {
        return mToday.getYear();
    }

    public int getCurMonth() {
        return mToday.getMonth();
    }

    public int getCurDay() {
        return mToday.getDay();
    }

    public Calendar getSelectedCalendar() {
        return mSelected;
    }

    public Calendar getMinRangeCalendar() {
        Calendar min = new Calendar();
        min.setYear(MIN_YEAR);
        min.setMonth(1);
        min.setDay(1);
        return min;
    }

    public Calendar getMaxRangeCalendar() {
        Calendar max = new Calendar();
        max.setYear(MAX_YEAR);
        max.setMonth(12);
        max.setDay(31);
        return max;
    }

    /**
     * Marks the days whose "yyyyMMdd" key is in the map with the scheme and colour of the map's entry, replacing
     * earlier marks.
     */
    public void setSchemeDate(Map<String, Calendar> schemes) {
        mSchemes.clear();
        if (schemes != null) {
            mSchemes.putAll(schemes);
        }
        showMonth(mShownYear, mShownMonth, false);
    }

    /**
     * Re-reads today's date, e.g. after midnight.
     */
    public void updateCurrentDate() {
        mToday = today();
        showMonth(mShownYear, mShownMonth, false);
    }

    /**
     * Selects today and shows its month.
     */
    public void scrollToCurrent(boolean smoothScroll) {
        scrollToCalendar(mToday.getYear(), mToday.getMonth(), mToday.getDay());
    }

    /**
     * Selects the given day (month 1 to 12) and shows its month.
     */
    public void scrollToCalendar(int year, int month, int day) {
        Calendar target = new Calendar();
        target.setYear(year);
        target.setMonth(month);
        target.setDay(day);
        select(target, false);
    }

    public void scrollToNext(boolean smoothScroll) {
        int year = mShownMonth == 12 ? mShownYear + 1 : mShownYear;
        int month = mShownMonth == 12 ? 1 : mShownMonth + 1;
        if (year <= MAX_YEAR) {
            showMonth(year, month, true);
        }
    }

    public void scrollToPre(boolean smoothScroll) {
        int year = mShownMonth == 1 ? mShownYear - 1 : mShownYear;
        int month = mShownMonth == 1 ? 12 : mShownMonth - 1;
        if (year >= MIN_YEAR) {
            showMonth(year, month, true);
        }
    }

    void onDayTapped(Calendar day) {
        select(day, true);
    }

    private void select(Calendar day, boolean isClick) {
        Calendar target = copyOf(day);
        if (target.compareTo(getMinRangeCalendar()) < 0 || target.compareTo(getMaxRangeCalendar()) > 0
                || !isValidDay(target)) {
            if (mSelectListener != null) {
                mSelectListener.onCalendarOutOfRange(target);
            }
            return;
        }
        mSelected = target;
        target.setCurrentDay(target.equals(mToday));
        target.setCurrentMonth(true);
        Calendar scheme = mSchemes.get(target.toString());
        if (scheme != null) {
            target.setScheme(scheme.getScheme());
            target.setSchemeColor(scheme.getSchemeColor());
        }
        showMonth(target.getYear(), target.getMonth(), true);
        if (mSelectListener != null) {
            mSelectListener.onCalendarSelect(target, isClick);
        }
    }

    private static boolean isValidDay(Calendar day) {
        if (day.getMonth() < 1 || day.getMonth() > 12 || day.getDay() < 1) {
            return false;
        }
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(day.getYear(), day.getMonth() - 1, 1);
        return day.getDay() <= c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    /**
     * Fills the month view with the six weeks that hold the month, Sunday first, and reports a changed month.
     */
    private void showMonth(int year, int month, boolean notify) {
        boolean changed = year != mShownYear || month != mShownMonth;
        mShownYear = year;
        mShownMonth = month;
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        int lead = c.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
        c.add(java.util.Calendar.DAY_OF_MONTH, -lead);
        List<Calendar> items = new ArrayList<>(42);
        for (int i = 0; i < 42; i++) {
            Calendar day = new Calendar();
            day.setYear(c.get(java.util.Calendar.YEAR));
            day.setMonth(c.get(java.util.Calendar.MONTH) + 1);
            day.setDay(c.get(java.util.Calendar.DAY_OF_MONTH));
            day.setCurrentMonth(day.getYear() == year && day.getMonth() == month);
            day.setCurrentDay(day.equals(mToday));
            Calendar scheme = mSchemes.get(day.toString());
            if (scheme != null) {
                day.setScheme(scheme.getScheme());
                day.setSchemeColor(scheme.getSchemeColor());
            }
            items.add(day);
            c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        mMonthView.setItems(items);
        if (notify && changed && mMonthChangeListener != null) {
            mMonthChangeListener.onMonthChange(year, month);
        }
    }
}
