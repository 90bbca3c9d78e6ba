// Stand-in for XUI's com.xuexiang.xui.widget.picker.wheelview.listener.OnItemSelectedListener.
package com.xuexiang.xui.widget.picker.wheelview.listener;

public interface OnItemSelectedListener {
    /**
     * The wheel came to rest on the item at this index.
     */
    void onItemSelected(int index);
}
