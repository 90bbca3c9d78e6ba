package io.rong.file.preview;

import android.os.Bundle;
import android.webkit.WebView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;

import io.rong.message.FileMessage;

/**
 * A message's file shown online: its url opened in a web view, titled with the file's name.
 */
public class WebFilePreviewActivity extends BaseActivity {

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        FileMessage fileMessage = getIntent().getParcelableExtra(CommonConstant.ConversationConst.FILE_MESSAGE);
        if (fileMessage == null || fileMessage.getFileUrl() == null) {
            finish();
            return;
        }
        actionBar.setTitle(fileMessage.getName());
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(fileMessage.getFileUrl().toString());
    }
}
