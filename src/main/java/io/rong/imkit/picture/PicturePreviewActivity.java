package io.rong.imkit.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.gyf.immersionbar.ImmersionBar;

import io.rong.imkit.picture.entity.LocalMedia;
import io.rong.imkit.picture.photoview.PhotoView;

/**
 * Base of the picture preview screens; started with one picked item, it shows that picture full screen and
 * zoomable (a tap closes it).
 */
public class PicturePreviewActivity extends FragmentActivity {

    static final String EXTRA_PREVIEW_MEDIA = "extra_preview_media";

    static void start(Context context, LocalMedia media) {
        Intent intent = new Intent(context, PicturePreviewActivity.class);
        intent.putExtra(EXTRA_PREVIEW_MEDIA, media);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object media = getIntent().getSerializableExtra(EXTRA_PREVIEW_MEDIA);
        if (media instanceof LocalMedia) {
            PhotoView photoView = new PhotoView(this);
            photoView.setBackgroundColor(Color.BLACK);
            photoView.setOnPhotoTapListener((ImageView view, float x, float y) -> finish());
            PictureSelectionModel.imageEngine.loadImage(this, Uri.parse(((LocalMedia) media).getPath()), photoView);
            setContentView(photoView);
        }
    }

    /** Lays the screen under the status bar, keeping the top bar clear of it. */
    protected void initStatusBarStyle(View topBar) {
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(false)
                .titleBar(topBar)
                .init();
    }
}
