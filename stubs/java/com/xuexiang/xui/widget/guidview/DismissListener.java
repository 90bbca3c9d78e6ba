// Stand-in for XUI's com.xuexiang.xui.widget.guidview.DismissListener.
package com.xuexiang.xui.widget.guidview;

public interface DismissListener {
    /**
     * The guide with this tag was shown and then hidden.
     */
    void onDismiss(String tag);

    /**
     * The guide with this tag was not shown.
     */
    void onSkipped(String tag);
}
