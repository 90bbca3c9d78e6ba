/*
 * Callback that receives a single day pick or an out-of-range pick.
 */
package com.brivario.teamslib.widget.calendarpicker;

import com.haibin.calendarview.Calendar;

public interface OnCalendarSelectListener {
    void onCalendarOutOfRange(Calendar calendar);
    void onCalendarSelect(Calendar calendar);
}
