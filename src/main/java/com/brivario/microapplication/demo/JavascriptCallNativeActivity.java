/*
 * Demo screen that loads a test page into a bridge web view and has buttons that call into the
 * page from native code. onCreate inflates the layout, sets up the view through MicroApp, wraps it
 * in a SubscribeMethod and then loads the page. Activity results are passed on to the view.
 */
package com.brivario.microapplication.demo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brivario.microapplication.R;
import com.brivario.microapplication.sdk.MicroApp;
import com.brivario.microapplication.sdk.openapi.calljs.SubscribeMethod;
import com.brivario.microapplication.sdk.web.BaseBridgeWebActivity;

public class JavascriptCallNativeActivity extends BaseBridgeWebActivity {
    private DemoBridgeWebView dwebView;


    private SubscribeMethod subscribeMethod;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_js_call_native);
        dwebView = findViewById(R.id.webview);
        // Sets up the view before SubscribeMethod wraps it and before any URL loads, so the page
        // starts in a view that is already configured.
        MicroApp.buildWebView(this, dwebView);

        subscribeMethod =new SubscribeMethod(dwebView);

        dwebView.loadUrl("https://sit-im.sample.example/test-jsapi");

        findViewById(R.id.receiveMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.appPermission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission call is made with null as its argument.
                subscribeMethod.appPermission(null);

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The web view gets the request code, result code and intent before the base class handles
        // the result.
        dwebView.dispatchActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }
}
