/*
 * Returns the LayoutInflater for the schedule view's context, so inflated views use that context's
 * theme and resources.
 */
package com.brivario.schedule.widget.scheduleview.widget

import android.view.LayoutInflater

class ScheduleViewLayoutInflaterInitializer(private val scheduleView: ScheduleView) :
    (() -> LayoutInflater) {
    override fun invoke(): LayoutInflater {
        return LayoutInflater.from(scheduleView.context)
    }
}
