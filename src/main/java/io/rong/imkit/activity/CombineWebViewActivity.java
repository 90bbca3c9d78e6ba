package io.rong.imkit.activity;

import android.os.Bundle;
import android.text.TextUtils;

import cn.rongcloud.common.CommonConstant;

/**
 * Shows a combined chat record: the HTML page of a merged-forward message (a local file or a web address)
 * under a top bar with the record's title.
 */
public class CombineWebViewActivity extends RongWebviewActivity {

    public static final String COMBINE_URL = "combineUrl";

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        mWebView.getSettings().setAllowFileAccess(true);
        String title = getIntent().getStringExtra(CommonConstant.ConversationConst.TITLE);
        if (!TextUtils.isEmpty(title)) {
            mTitleBar.setTitle(title);
            setOnTitleReceivedListener(new OnTitleReceivedListener() {
                @Override
                public void onTitleReceived(String pageTitle) {
                }
            });
        }
        String url = getIntent().getStringExtra(COMBINE_URL);
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }
}
