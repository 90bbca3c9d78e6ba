/*
 * Orders schedule items by start period, converted to a standard duration; both items must be
 * non-null, since each is force-unwrapped.
 */
package com.brivario.schedule.widget.scheduleview.widget

import java.util.Comparator
import kotlin.comparisons.compareValues

class MeasureItemColumnCompareBy :
    Comparator<ScheduleItem?> {
    override fun compare(a: ScheduleItem?, b: ScheduleItem?): Int = compareValues(a!!.startPeriod.toStandardDuration(), (b!!).startPeriod.toStandardDuration())
}
