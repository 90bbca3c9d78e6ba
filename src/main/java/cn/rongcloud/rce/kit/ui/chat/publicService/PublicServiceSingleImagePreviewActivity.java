/*
 * Shows the single image from the intent's URL extra in a zoomable view set as the whole content,
 * and finishes at once when the URL is null or empty.
 */
package cn.rongcloud.rce.kit.ui.chat.publicService;

import android.os.Bundle;
import android.text.TextUtils;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.picture.widget.longimage.SubsamplingScaleImageView;

public class PublicServiceSingleImagePreviewActivity extends BaseActivity {
    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // The view is created in code rather than inflated; it is set as the content only after
        // the URL has been checked.
        SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(this);
        imageView.setZoomEnabled(true);
        String url = getIntent().getStringExtra(CommonConstant.ConversationConst.URL);
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        GlideKitImageEngine.getInstance().loadImage(this, url, imageView);
        setContentView(imageView);
    }
}
