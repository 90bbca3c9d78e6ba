/*
 * Shows one image full screen in a zoomable view, loaded through the shared Glide engine from the
 * URL extra of the starting intent. The activity closes at once when that extra is missing or
 * empty.
 */
package cn.rongcloud.rce.kit.ui.chat.ps;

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
        SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(this);
        imageView.setZoomEnabled(true);
        String url = getIntent().getStringExtra(CommonConstant.ConversationConst.URL);
        // finish() alone does not end this method, so the return keeps the load and setContentView
        // from running.
        if(TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        GlideKitImageEngine.getInstance().loadImage(this, url, imageView);
        setContentView(imageView);
    }
}
