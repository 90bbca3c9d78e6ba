// Stand-in for XUI's com.xuexiang.xui.widget.picker.wheelview.adapter.WheelAdapter: the items a WheelView shows.
package com.xuexiang.xui.widget.picker.wheelview.adapter;

public interface WheelAdapter<T> {

    int getItemsCount();

    T getItem(int index);

    int indexOf(T o);
}
