/*
 * Bridge web view that adds one behavior: it registers the business task API on itself when the
 * parent asks for business APIs. All three constructors pass straight through to the parent.
 */
package com.brivario.microapplication.demo;

import android.content.Context;
import android.util.AttributeSet;

import com.brivario.microapplication.business.api.biz.TaskApi;
import com.brivario.microapplication.sdk.MicroApp;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

public class DemoBridgeWebView extends JSBridgeWebView {


    public DemoBridgeWebView(Context context) {
        super(context);
    }

    public DemoBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DemoBridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This view is passed both to addOpenAPI as the target and to the TaskApi constructor, which
     * ties the API to this instance.
     */
    @Override
    public void addBusinessAPI() {
        ///添加业务方API

        MicroApp.addOpenAPI(this,new TaskApi(this));
    }
}
