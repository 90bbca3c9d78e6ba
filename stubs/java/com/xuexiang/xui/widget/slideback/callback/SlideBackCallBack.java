// Stand-in for XUI's com.xuexiang.xui.widget.slideback.callback.SlideBackCallBack: told when an edge swipe goes back.
package com.xuexiang.xui.widget.slideback.callback;

public interface SlideBackCallBack {
    void onSlideBack();
}
