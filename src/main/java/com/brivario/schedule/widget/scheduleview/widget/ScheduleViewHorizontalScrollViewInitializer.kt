/*
 * Builds a fresh non-clickable HorizontalScrollView on the schedule view's context; each
 * invocation returns a separate instance.
 */
package com.brivario.schedule.widget.scheduleview.widget

import android.widget.HorizontalScrollView

class ScheduleViewHorizontalScrollViewInitializer(private val scheduleView: ScheduleView) :
    (() -> HorizontalScrollView) {
    override fun invoke(): HorizontalScrollView {
        return HorizontalScrollView(scheduleView.context).apply {
            isClickable = false
        }
    }
}
