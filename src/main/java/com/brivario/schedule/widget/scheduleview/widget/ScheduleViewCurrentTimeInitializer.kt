/*
 * Inflates the current-time layout with the schedule view as parent but not attached, so it gets
 * suitable layout params while the caller decides where to add it.
 */
package com.brivario.schedule.widget.scheduleview.widget

import com.brivario.schedule.R

class ScheduleViewCurrentTimeInitializer(private val scheduleView: ScheduleView) :
    (() -> ScheduleCurrentTime) {
    override fun invoke(): ScheduleCurrentTime {
        return scheduleView.layoutInflater
            .inflate(R.layout.rce_layout_schedule_current_time, scheduleView, false) as ScheduleCurrentTime
    }
}
