/*
 * Returns the ViewConfiguration for the schedule view's context, which supplies platform touch and
 * scroll thresholds.
 */
package com.brivario.schedule.widget.scheduleview.widget

import android.view.ViewConfiguration

class ScheduleViewViewConfigurationInitializer(private val scheduleView: ScheduleView) :
    (() -> ViewConfiguration) {
    override fun invoke(): ViewConfiguration {
        return ViewConfiguration.get(scheduleView.context)
    }
}
