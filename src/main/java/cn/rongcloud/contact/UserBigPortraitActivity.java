/*
 * Shows a portrait full screen. The image URI comes from the intent's
 * CommonConstant.ContactConst.PORTRAIT extra and is loaded through GlideKitImageEngine into a
 * zoomable PhotoView. A tap on the photo closes the screen.
 */
package cn.rongcloud.contact;

import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.CommonConstant;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.picture.photoview.OnPhotoTapListener;
import io.rong.imkit.picture.photoview.PhotoView;

public class UserBigPortraitActivity extends BaseNoActionbarActivity {
    private static final String TAG = "UserBigPortraitActivity";
    private String portraitUri;
    private PhotoView portraitView;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // Android requires requestWindowFeature before content is added, so it must stay ahead of
        // setContentView or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rce_activity_user_big_portrait);
        portraitUri = getIntent().getStringExtra(CommonConstant.ContactConst.PORTRAIT);
        portraitView = findViewById(R.id.userPortrait);
        displayPortraitView();
        portraitView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                finish();
            }
        });
    }

    private void displayPortraitView() {
        // Runs once in createApp, after portraitUri is read and the view is found.
        GlideKitImageEngine.getInstance().loadImage(portraitView.getContext(), portraitUri, portraitView);
    }
}
