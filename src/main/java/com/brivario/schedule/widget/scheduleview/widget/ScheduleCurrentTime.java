package com.brivario.schedule.widget.scheduleview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The line that marks the current time across the schedule (inflated from
 * rce_layout_schedule_current_time); ScheduleView places it and moves it every minute.
 */
public class ScheduleCurrentTime extends FrameLayout {

    public ScheduleCurrentTime(Context context) {
        super(context);
    }

    public ScheduleCurrentTime(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduleCurrentTime(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
