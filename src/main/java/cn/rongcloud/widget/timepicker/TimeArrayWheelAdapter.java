/*
 * Wheel adapter for the hour and minute labels, passing the list straight to ArrayWheelAdapter.
 */
package cn.rongcloud.widget.timepicker;

import com.xuexiang.xui.widget.picker.widget.adapter.ArrayWheelAdapter;

import java.util.List;

/**
 * 时分 适配器
 */
public class TimeArrayWheelAdapter extends ArrayWheelAdapter<String> {

    public TimeArrayWheelAdapter(List<String> items) {
        super(items);
    }
}
