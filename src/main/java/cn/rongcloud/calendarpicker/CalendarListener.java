/*
 * Callback that receives the chosen start and end dates together.
 */
package cn.rongcloud.calendarpicker;

import com.haibin.calendarview.Calendar;

public interface CalendarListener {
    void onCalendarSelect(Calendar startCal, Calendar endCal);
}
