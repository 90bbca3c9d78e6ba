/*
 * Inflates the item edit view against the schedule view without attaching it, then lines it up
 * with schedule items.
 */
package com.brivario.schedule.widget.scheduleview.widget

import android.view.ViewGroup
import com.brivario.schedule.R

class ScheduleViewEditViewInitializer(private val scheduleView: ScheduleView) :
    (() -> ScheduleEdit) {
    override fun invoke(): ScheduleEdit {
        // The bottom margin takes the view's bottom space, and the touch area takes the item start
        // and end margins; both casts require the inflated layout params to be MarginLayoutParams.
        return (scheduleView.layoutInflater
            .inflate(R.layout.rce_layout_schedule_item_edit, scheduleView, false) as ScheduleEdit)
            .apply {
                (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = scheduleView.bottomSpace
                (editTouchView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    marginStart = scheduleView.itemMarginStart
                    marginEnd = scheduleView.itemMarginEnd
                }
            }
    }
}
