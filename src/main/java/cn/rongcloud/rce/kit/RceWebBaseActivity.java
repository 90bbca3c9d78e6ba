/*
 * Shows one web page full screen. createApp builds a WebView with JavaScript and DOM storage on
 * and loads the Intent's "url" extra, onCreateActionBar puts the "title" extra in the bar, and
 * onDestroy releases the view.
 */
package cn.rongcloud.rce.kit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import cn.rongcloud.BaseActivity;

/**
 * 简单网页页面：标题栏显示 Intent 的 "title"，内容区的 WebView 打开 "url"。
 */
public class RceWebBaseActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void createApp(@Nullable Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing the
        // link to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        // With no url extra, nothing is loaded and the view stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            actionBar.setTitle(title);
        }
    }

    @Override
    protected void onDestroy() {
        // The view is destroyed before super.onDestroy and the field is cleared, so a second call
        // does nothing.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
