// Stand-in for XUI's com.xuexiang.xui.widget.guidview.OnViewInflateListener.
package com.xuexiang.xui.widget.guidview;

import android.view.View;

public interface OnViewInflateListener {
    /**
     * The guide's custom layout was inflated into this view.
     */
    void onViewInflated(View view);
}
