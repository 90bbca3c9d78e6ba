/*
 * Callback that receives a chosen start calendar and end calendar together.
 */
package com.brivario.teamslib.widget.calendarpicker;

import com.haibin.calendarview.Calendar;

public interface CalendarListener {
    void onCalendarSelect(Calendar mCalendar,Calendar endCalendar);
}
