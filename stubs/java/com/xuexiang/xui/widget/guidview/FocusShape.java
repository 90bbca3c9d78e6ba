// Stand-in for XUI's com.xuexiang.xui.widget.guidview.FocusShape: the shape of the hole around the focused view.
package com.xuexiang.xui.widget.guidview;

public enum FocusShape {
    CIRCLE,
    ROUNDED_RECTANGLE
}
