/*
 * Shows one image whose URL arrives as an intent extra and lets the user save it to the device's
 * public storage. createApp reads the URL, finishing at once when it is empty, loads the image
 * through Glide, and wires the download button. Saving goes through saveImage, which asks for
 * storage permission only below Android 11. It then calls downloadImage, which fetches the file to
 * a local path with SingleIMageDownTask behind a modal spinner, copies it into public storage and
 * reports the outcome by toast.
 */
package cn.rongcloud.web;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.R;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.CommStorageUtils;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.web.image.down.ImageDownCallback;
import cn.rongcloud.web.image.down.PermissionCheckUtil;
import cn.rongcloud.web.image.down.SingleIMageDownTask;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.xuexiang.xaop.util.PermissionUtils;
import com.xuexiang.xui.widget.imageview.photoview.PhotoView;

import java.io.File;

/**
 * 单张图片预览页
 */
public class SingleImagePreviewByUrlActivity extends BaseActivity {

    private static final String TAG = "SingleImagePreviewByUrlActivity";
    private PhotoView imageView;
    /**
     * When non-null, it is stopped and its animation callbacks are cleared in onDestroy.
     */
    private GifDrawable gifDrawable;
    private ImageButton mDownLoad;
    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.comm_web_preview_single_image);
        imageView = findViewById(R.id.rc_photoView);
        imageView.setZoomable(true);
        mDownLoad = findViewById(R.id.image_download);
        // 获取图片url
        String picUrl = getIntent().getStringExtra(CommonConstant.ConversationConst.URL);
        // An empty or absent URL ends the screen, and the return keeps showImage and the click
        // listener from running on it.
        if (TextUtils.isEmpty(picUrl)) {
            this.finish();
            return;
        }
        showImage(picUrl);
        // The download button saves the same URL that was displayed, captured from the intent.
        mDownLoad.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                saveImage(SingleImagePreviewByUrlActivity.this, picUrl);
            }
        });
    }

    /**
     * 图片显示
     */
    private void showImage(String url) {
        // The gif test is a case-sensitive suffix check on the whole URL, so "a.GIF" or
        // "a.gif?x=1" take the listener path below.
        if (url.endsWith(".gif")) {
            Glide.with(this).asGif().load(url).into(imageView);
        } else {
            Glide.with(this).load(url).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                    // Returning false lets Glide carry on with its own failure handling for the
                    // target.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (
                            !isFinishing()
                                    && !isDestroyed()
                                    && (imageView != null)
                    ) {
                        imageView.setImageDrawable(drawable);
                    }
                    return true;
                }
            }).into(imageView);
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.qf_txt_preview_single_image_title);
        actionBar.setOptionVisible(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gifDrawable != null) {
            gifDrawable.stop();
            gifDrawable.clearAnimationCallbacks();
            gifDrawable = null;
        }
    }

    private void saveImage(Context context, String urlImage) {
        // From Android 11 (API 30) the download starts with no runtime storage request; older
        // versions ask for read and write storage first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            downloadImage(urlImage);
            return;
        }
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PermissionUtils.permission(permissions)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        // 下载图片
                        downloadImage(urlImage);
                    }

                    @Override
                    public void onDenied() {
                        PermissionDialogUtil.showStorageDialog(SingleImagePreviewByUrlActivity.this, null);
                    }
                })
                .request();
        // This is checked right after the request is issued, and while the grant is still missing
        // a storage tip is shown in addition to the request's own callbacks.
        if (!PermissionCheckUtil.checkPermissions(context, permissions)) {
            PermissionDialogUtil.showStorageTips(this);
            return;
        }
    }

    /**
     * A blank URL does nothing. The spinner dialog cannot be dismissed by an outside touch, and
     * either callback closes it, but only when the activity is not destroyed.
     */
    private void downloadImage(String urlImage) {
        if (!TextUtils.isEmpty(urlImage)) {
            ProgressBar progressBar = new ProgressBar(this);
            progressBar.setBackgroundColor(Color.TRANSPARENT);
            final Dialog progressDialog = new Dialog(this, R.style.RcDialog);
            progressDialog.setContentView(progressBar);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // 将文件保存到本地，结果是文件本地路径
            SingleIMageDownTask.getInstance().saveRemoteUrlToLocalPathAsync(urlImage, new ImageDownCallback<String>() {
                @Override
                public void onSuccess(String filePath) {
                    if (!isDestroyed()) {
                        progressDialog.dismiss();
                    }
                    // 再由本地文件保存到文件夹
                    final boolean result;
                    // Android 11 and later copy the file with savePicToPublicDir and this
                    // activity; older versions use saveMediaToPublicDir with the application
                    // context, the downloaded file and the "image" media type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        result = CommStorageUtils.savePicToPublicDir(SingleImagePreviewByUrlActivity.this, filePath);
                    } else {
                        result = CommStorageUtils.saveMediaToPublicDir(SingleImagePreviewByUrlActivity.this.getApplicationContext(), new File(filePath), "image");
                    }
                    // The toast is posted through runOnUIThread so that it shows on the main
                    // thread, whichever thread delivered onSuccess.
                    ThreadManager.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result) {
                                ToastUtil.showToast(getString(R.string.comm_text_save_success));
                            } else {
                                ToastUtil.showToast(getString(R.string.comm_text_save_failure));
                            }
                        }
                    });
                }

                @Override
                public void onFail() {
                    if (!isDestroyed()) {
                        progressDialog.dismiss();
                    }
                    ToastUtil.showToast(getString(R.string.qf_txt_download_failed));
                }
            });
        }
    }

    /**
     * Drops the first seven characters of filePath before building the File, so the argument must
     * carry a seven-character prefix ahead of the real path; only success is reported.
     */
    private void copyFile(String filePath, String fileType) {
        filePath = filePath.substring(7);
        File file = new File(filePath);
        boolean result = CommStorageUtils.saveMediaToPublicDir(BaseApplication.application, file, fileType);
        if (result) {
            ToastUtil.showToast(getString(R.string.comm_text_save_success));
        }
    }
}
