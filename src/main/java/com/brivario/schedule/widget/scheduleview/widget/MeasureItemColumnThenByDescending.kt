/*
 * Wraps another comparator and breaks its ties by duration, longest first.
 */
package com.brivario.schedule.widget.scheduleview.widget

import java.util.Comparator
import kotlin.comparisons.compareValues

class MeasureItemColumnThenByDescending (private val comparator: Comparator<ScheduleItem?>) :
    Comparator<ScheduleItem?> {
    override fun compare(a: ScheduleItem?, b: ScheduleItem?): Int {
        val previousCompare = comparator.compare(a, b)
        // The arguments are swapped, so the comparison runs in descending order: if a lasts one
        // hour and b two hours, compareValues(2h, 1h) is positive and b sorts ahead.
        return if (previousCompare != 0) previousCompare else compareValues((b!!.endPeriod.minus(b.startPeriod)).toStandardDuration(), (a!!.endPeriod.minus(a.startPeriod)).toStandardDuration())
    }
}
