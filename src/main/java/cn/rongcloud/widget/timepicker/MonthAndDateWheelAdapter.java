/*
 * Wheel adapter for the month-day labels, adding nothing to the library's ArrayWheelAdapter.
 */
package cn.rongcloud.widget.timepicker;

import com.xuexiang.xui.widget.picker.widget.adapter.ArrayWheelAdapter;

import java.util.List;

/**
 * 月日 适配器
 */
public class MonthAndDateWheelAdapter extends ArrayWheelAdapter<String> {


    public MonthAndDateWheelAdapter(List<String> items) {
    	super(items);
    }
}
