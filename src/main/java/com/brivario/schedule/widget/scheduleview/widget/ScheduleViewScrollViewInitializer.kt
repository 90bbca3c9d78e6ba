/*
 * Returns the schedule view's parent as a NestedScrollView; the view must already sit inside one,
 * or the cast fails.
 */
package com.brivario.schedule.widget.scheduleview.widget

import androidx.core.widget.NestedScrollView

class ScheduleViewScrollViewInitializer(private val scheduleView: ScheduleView) :
    (() -> NestedScrollView) {
    override fun invoke(): NestedScrollView {
        return scheduleView.parent as NestedScrollView
    }
}
