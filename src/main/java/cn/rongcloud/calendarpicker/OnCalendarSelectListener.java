/*
 * Callback for a single picked day or a day out of range.
 */
package cn.rongcloud.calendarpicker;

import com.haibin.calendarview.Calendar;

public interface OnCalendarSelectListener {
    void onCalendarOutOfRange(Calendar calendar);
    void onCalendarSelect(Calendar calendar);
}
