// Stand-in for XUI's com.xuexiang.xui.widget.picker.widget.adapter.ArrayWheelAdapter: wheel items from a list.
package com.xuexiang.xui.widget.picker.widget.adapter;

import com.xuexiang.xui.widget.picker.wheelview.adapter.WheelAdapter;

import java.util.List;

public class ArrayWheelAdapter<T> implements WheelAdapter<T> {

    private final List<T> mItems;

    /**
     * Keeps the given list itself, so later changes to it show in the wheel.
     */
    public ArrayWheelAdapter(List<T> items) {
        mItems = items;
    }

    @Override
    public T getItem(int index) {
        return index >= 0 && index < mItems.size() ? mItems.get(index) : null;
    }

    @Override
    public int getItemsCount() {
        return mItems.size();
    }

    @Override
    public int indexOf(T o) {
        return mItems.indexOf(o);
    }
}
