// Stand-in for XUI's com.xuexiang.xui.widget.guidview.OnCompleteListener.
package com.xuexiang.xui.widget.guidview;

public interface OnCompleteListener {
    /**
     * Every guide of a queue has been dismissed or skipped.
     */
    void onComplete();
}
