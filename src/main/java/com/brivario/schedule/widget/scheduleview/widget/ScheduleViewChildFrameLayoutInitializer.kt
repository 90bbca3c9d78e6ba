/*
 * Builds a fresh non-clickable FrameLayout on the schedule view's context each time it is invoked.
 */
package com.brivario.schedule.widget.scheduleview.widget

import android.widget.FrameLayout

class ScheduleViewChildFrameLayoutInitializer(private val scheduleView: ScheduleView) : (() -> FrameLayout) {
    override fun invoke(): FrameLayout {
        return FrameLayout(scheduleView.context).apply {
            isClickable = false
        }
    }
}
