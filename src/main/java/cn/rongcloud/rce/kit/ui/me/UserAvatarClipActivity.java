/*
 * Shows an image in ClipViewLayout for cropping, then writes the cropped bitmap as a JPEG into the
 * app cache directory and returns that file's Uri with RESULT_OK. The image comes from the
 * launching intent's data, or is replaced later by a request-10011 result, which also records the
 * source "way". Close returns RESULT_OK with an empty intent. Cancel sets RESULT_CANCELED only
 * when the source was "album", and otherwise just finishes. The top and bottom shade views are
 * sized on window focus so that the uncovered band is a square as wide as the clip view.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.ScreenUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.me.camera.ClipViewLayout;

import com.gyf.immersionbar.ImmersionBar;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class UserAvatarClipActivity extends BaseNoActionbarActivity implements View.OnClickListener {
    private ClipViewLayout mClipViewLayout;
    private ImageView userinfoAvatarClose;
    private TextView userinfoAvatarClipCanale;
    private TextView userinfoAvatarClipUse;
    private View userinfoAvatarClipTop;
    private View userinfoAvatarClipBottom;
    /**
     * Height of each shade in pixels, recomputed on every focus change.
     */
    private int ShadowHeight = 0;
    private ConstraintLayout clipPictureRoot;
    /**
     * Set only by a successful request-10011 result; null until then.
     */
    Uri uri;
    private String sourceWay;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_avatar_clip);
        initView();
    }

    private void initView() {
        clipPictureRoot = findViewById(R.id.clip_picture_root);
        initStatusBarStyle(clipPictureRoot);
        mClipViewLayout = findViewById(R.id.userinfo_avatar_clip_clipview);
        userinfoAvatarClose = findViewById(R.id.userinfo_avatar_clip_close);
        userinfoAvatarClose.setOnClickListener(this);
        userinfoAvatarClipCanale = findViewById(R.id.userinfo_avatar_clip_cancle);
        userinfoAvatarClipCanale.setOnClickListener(this);
        userinfoAvatarClipUse = findViewById(R.id.userinfo_avatar_clip_use);
        userinfoAvatarClipUse.setOnClickListener(this);
        userinfoAvatarClipTop = findViewById(R.id.userinfo_avatar_clip_top);
        userinfoAvatarClipBottom = findViewById(R.id.userinfo_avatar_clip_bottom);
        // Prefers the image from a 10011 result and otherwise uses the Uri the activity was
        // started with.
        if (uri != null) {
            mClipViewLayout.setImageSrc(uri);
        } else {
            mClipViewLayout.setImageSrc(getIntent().getData());
        }
    }

    @Override
    protected void initStatusBarStyle(View view) {
        ImmersionBar.with(this).statusBarColor(cn.rongcloud.common.R.color.black).navigationBarColor(cn.rongcloud.common.R.color.black).autoDarkModeEnable(true).titleBar(view).init();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.userinfo_avatar_clip_use) {
            generateUriAndReturn();
        } else if (view.getId() == R.id.userinfo_avatar_clip_close) {
            // Close reports RESULT_OK with no data. The camera screen treats that null Uri by
            // finishing without a result.
            setResult(RESULT_OK,new Intent());
            finish();
        } else if (view.getId() == R.id.userinfo_avatar_clip_cancle) {
            // When sourceWay is "album" the result is explicitly RESULT_CANCELED. For any other
            // value or an empty one, the activity finishes without setting a result.
            if (!TextUtils.isEmpty(sourceWay)) {
                if (sourceWay.equals("album")) {
                    setResult(RESULT_CANCELED,new Intent());
                }
            }
            finish();
        }
    }

    private void generateUriAndReturn() {
        // If clip() returns null, nothing happens and the user stays on this screen.
        Bitmap resultBmp = mClipViewLayout.clip();
        if (resultBmp != null) {
            // 用时间戳生成缓存文件名
            Uri targetUri = null;
            File cacheDir = getCacheDir();
            // Each crop gets a file name with a millisecond timestamp, so repeated crops write
            // separate files. Nothing here deletes them.
            File tempFile = new File(cacheDir, "cropped_" + System.currentTimeMillis() + ".jpg");
            targetUri = Uri.fromFile(tempFile);

            if (targetUri != null) {
                OutputStream outputStream = null;
                boolean saved = false;
                try {
                    outputStream = getContentResolver().openOutputStream(targetUri);
                    if (outputStream != null) {
                        // Quality 100 keeps the JPEG as close to the cropped bitmap as JPEG
                        // allows. saved is true only if compress reports success.
                        saved = resultBmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    }
                } catch (IOException e) {
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            saved = false;
                            e.printStackTrace();
                        }
                    }
                }
                // A failure at any step (opening the stream, compressing, or closing) leaves saved
                // false. The screen then stays open and no result is set.
                if (!saved) return;
                Intent intent = new Intent();
                intent.setData(targetUri);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each shade covers half of the height left over after a square of the view's width. For
        // example, a 1000 px tall, 600 px wide clip view gives 200 px shades. The bottom shade
        // gets an extra 80 dp.
        ShadowHeight = (mClipViewLayout.getHeight() - mClipViewLayout.getWidth()) / 2;
        ViewGroup.LayoutParams params1 = userinfoAvatarClipTop.getLayoutParams();
        params1.height = ShadowHeight;
        userinfoAvatarClipTop.setLayoutParams(params1);

        ViewGroup.LayoutParams params2 = userinfoAvatarClipBottom.getLayoutParams();
        params2.height = ShadowHeight + ScreenUtil.dip2px(this, 80);
        userinfoAvatarClipBottom.setLayoutParams(params2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A later pick on request 10011 replaces the shown image. Its "way" extra decides how
        // cancel reports back.
        if (requestCode == 10011 && resultCode == Activity.RESULT_OK) {
            uri = data.getData();
            if(uri == null) return;
            sourceWay = data.getStringExtra("way");
            mClipViewLayout.setImageSrc(uri);
        }
    }
}
