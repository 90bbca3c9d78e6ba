/*
 * Wraps ArrayWheelAdapter for wheel pickers and keeps its own typed reference to the same list
 * passed to super.
 */
package com.brivario.schedule.adapter;

import com.xuexiang.xui.widget.picker.widget.adapter.ArrayWheelAdapter;

import java.util.List;

public class ScheduleTimeArrayWheelAdapter<T> extends ArrayWheelAdapter {
    private final List<T> items;
    public ScheduleTimeArrayWheelAdapter(List items) {
        super(items);
        this.items = items;
    }
}
