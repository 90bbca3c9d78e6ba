/*
 * Runs a full-screen camera for taking a profile photo. On create it starts the shared CameraXView
 * preview. The shutter button asks it for a photo, and the saved image comes back through the
 * CameraXViewListener callbacks. A loaded capture replaces the live preview with a still image and
 * retake/use buttons, and retake switches back. Using the photo either returns its Uri straight to
 * the caller when the "withOutCircle" extra is true, or opens UserAvatarClipActivity with request
 * code 10010 and passes that screen's cropped result on as this activity's own. The shared camera
 * instance is released in onDestroy.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.me.camera.CameraXView;
import cn.rongcloud.rce.kit.ui.me.camera.CameraXViewListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.gyf.immersionbar.ImmersionBar;

public class UserAvatarCameraActivity extends BaseNoActionbarActivity implements View.OnClickListener, CameraXViewListener {

    private ImageView userinfoAvatarClose;
    private ImageView userinfoAvatarPhotoCamera;
    private ImageView userinfoAvatarPhotoCameraReverse;
    private PreviewView mPreviewView;
    private FrameLayout mPreviewLayout;
    private TextView userinfoAvatarPhotoPhotoAgain;
    private TextView userinfoAvatarPhotoUsePhoto;
    private ImageView userinfoAvatarPhotoCameraFinderImage;
    /**
     * Uri of the most recent saved capture, set in onTakePictureSaved. The use-photo button
     * becomes visible only after that capture's bitmap has loaded, so a pressed use-photo sends a
     * Uri that has already been shown to the user.
     */
    private Uri photoUri;
    private ConstraintLayout takePictureRoot;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_avatar_camera);
        // initView must run after setContentView, because it looks up the preview surface that
        // initCamera hands to the camera.
        initView();
    }

    private void initView() {
        takePictureRoot = findViewById(R.id.take_picture_root);
        initStatusBarStyle(takePictureRoot);
        userinfoAvatarPhotoCamera = findViewById(R.id.userinfo_avatar_photo_camera);
        userinfoAvatarPhotoCamera.setOnClickListener(this);
        userinfoAvatarClose = findViewById(R.id.avatar_photo_close);
        userinfoAvatarClose.setOnClickListener(this);
        userinfoAvatarPhotoCameraReverse = findViewById(R.id.userinfo_avatar_photo_camera_reverse);
        userinfoAvatarPhotoCameraReverse.setOnClickListener(this);
        mPreviewView = findViewById(R.id.userinfo_avatar_photo_camera_finder);
        mPreviewLayout = findViewById(R.id.userinfo_avatar_photo_camera_finder_layout);
        userinfoAvatarPhotoPhotoAgain = findViewById(R.id.userinfo_avatar_photo_photo_again);
        userinfoAvatarPhotoPhotoAgain.setOnClickListener(this);
        userinfoAvatarPhotoUsePhoto = findViewById(R.id.userinfo_avatar_photo_use_photo);
        userinfoAvatarPhotoUsePhoto.setOnClickListener(this);
        userinfoAvatarPhotoCameraFinderImage = findViewById(R.id.userinfo_avatar_photo_camera_finder_image);
        // Starts in capture mode: shutter, close and switch-camera are shown, and retake/use are
        // INVISIBLE. INVISIBLE rather than GONE keeps their layout space, so the screen does not
        // shift between modes.
        userinfoAvatarPhotoCamera.setVisibility(View.VISIBLE);
        userinfoAvatarClose.setVisibility(View.VISIBLE);
        userinfoAvatarPhotoCameraReverse.setVisibility(View.VISIBLE);
        userinfoAvatarPhotoPhotoAgain.setVisibility(View.INVISIBLE);
        userinfoAvatarPhotoUsePhoto.setVisibility(View.INVISIBLE);
        initCamera();
    }

    @Override
    protected void initStatusBarStyle(View view) {
        // Paints both system bars black. titleBar(view) offsets the given root so the content sits
        // below the status bar.
        ImmersionBar.with(this).statusBarColor(cn.rongcloud.common.R.color.black).navigationBarColor(cn.rongcloud.common.R.color.black).autoDarkModeEnable(true).titleBar(view).init();
    }

    private void initCamera() {
        // Hands this activity as the listener, plus the preview surface, to the shared CameraXView
        // instance.
        CameraXView.getInstance().startUpCamera(this, mPreviewView);
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.userinfo_avatar_photo_camera) {
            onCaptureClick();
        } else if (v.getId() == R.id.avatar_photo_close) {
            finish();
        } else if (v.getId() == R.id.userinfo_avatar_photo_camera_reverse) {
            CameraXView.getInstance().changeCamera();
        } else if (v.getId() == R.id.userinfo_avatar_photo_photo_again) {
            // 重拍
            userinfoAvatarPhotoCameraFinderImage.setVisibility(View.INVISIBLE);
            mPreviewLayout.setVisibility(View.VISIBLE);
            userinfoAvatarPhotoCamera.setVisibility(View.VISIBLE);
            userinfoAvatarClose.setVisibility(View.VISIBLE);
            userinfoAvatarPhotoCameraReverse.setVisibility(View.VISIBLE);
            userinfoAvatarPhotoPhotoAgain.setVisibility(View.INVISIBLE);
            userinfoAvatarPhotoUsePhoto.setVisibility(View.INVISIBLE);
        } else if (v.getId() == R.id.userinfo_avatar_photo_use_photo) {
            // 使用照片
            if (getIntent().getBooleanExtra("withOutCircle", false)) {
                Intent intent = new Intent();
                intent.setData(photoUri);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                // Otherwise the crop screen is opened. The "className" extra carries
                // "UserAvatarCameraActivity", and request code 10010 is matched in
                // onActivityResult below.
                Intent intent = new Intent();
                intent.setClass(this, UserAvatarClipActivity.class);
                intent.putExtra("className", getClass().getSimpleName());
                intent.setData(photoUri);
                startActivityForResult(intent, 10010);
            }
        }
    }

    @Override
    public void onTakePictureSaved(final Uri uri) {
        // The save callback can arrive after the user has left the screen. In that case it is
        // dropped, so views are not touched on a finishing activity.
        if (isFinishing() || userinfoAvatarPhotoCameraFinderImage == null) {
            return;
        }
        // A Uri whose path is null or empty is ignored, and the screen stays in capture mode.
        if (TextUtils.isEmpty(uri.getPath())) {
            return;
        }
        photoUri = uri;
        // Glide decodes the image into a bitmap and delivers it to onResourceReady, which then
        // switches the screen into review mode.
        Glide.with(this).asBitmap().load(uri).apply(new RequestOptions()).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // Any exception while changing the views is only printed. The screen may be left
                // partly switched between modes.
                try {
                    userinfoAvatarPhotoCameraFinderImage.setVisibility(View.VISIBLE);
                    userinfoAvatarPhotoCameraFinderImage.setImageBitmap(resource);
                    mPreviewLayout.setVisibility(View.INVISIBLE);
                    userinfoAvatarPhotoCamera.setVisibility(View.INVISIBLE);
                    userinfoAvatarClose.setVisibility(View.INVISIBLE);
                    userinfoAvatarPhotoCameraReverse.setVisibility(View.INVISIBLE);
                    userinfoAvatarPhotoPhotoAgain.setVisibility(View.VISIBLE);
                    userinfoAvatarPhotoUsePhoto.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // If the decode fails the screen stays in capture mode, even though photoUri
                // already holds the new Uri.
                super.onLoadFailed(errorDrawable);
            }
        });
    }

    @Override
    public void onTakePictureError(ImageCaptureException exception) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful crop is handled. On a cancel, this screen stays open in review mode.
        if (requestCode == 10010 && resultCode == Activity.RESULT_OK) {
            Uri clip = data.getData();
            // The crop screen's close button returns RESULT_OK with an empty Intent. That yields a
            // null Uri here, so this screen finishes without setting a result and the caller gets
            // the default canceled result.
            if(clip == null) {
                finish();
                return;
            }
            Intent intent = new Intent();
            intent.setData(clip);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    public void onCaptureClick() {
        // Capture is requested first. The white flash below is purely visual and does not wait for
        // the save to complete.
        CameraXView.getInstance().takePhoto(getIntent().getBooleanExtra("withOutCircle", false), this);
        if (mPreviewLayout != null) {
            // Fakes a shutter flash: 100 ms after the tap the preview is covered white, and 50 ms
            // later the cover is removed. The null checks protect the delayed runnables.
            mPreviewLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mPreviewLayout != null) {
                        mPreviewLayout.setForeground(new ColorDrawable(Color.WHITE));
                        mPreviewLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(mPreviewLayout != null) {
                                    mPreviewLayout.setForeground(null);
                                }
                            }
                        }, 50);
                    }
                }
            }, 100);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the shared camera before the base class tears the activity down.
        CameraXView.getInstance().onDestroy();
        super.onDestroy();
    }
}
