/*
 * Adds no behavior of its own. Its three constructors pass context, attributes and default style
 * straight to JSBridgeWebView, so it can be declared in layouts or built in code.
 */
package cn.rongcloud.rce.kit.ui.task;

import android.content.Context;
import android.util.AttributeSet;

import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

/**
 * 任务页面使用的 jsbridge WebView
 */
public class TaskBridgeWebView extends JSBridgeWebView {

    public TaskBridgeWebView(Context context) {
        super(context);
    }

    public TaskBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TaskBridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
