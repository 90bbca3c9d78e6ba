/*
 * Process-wide CameraX helper that drives a PreviewView and still capture for a FragmentActivity.
 * startUpCamera stores the activity and view, creates a single-thread executor, and registers a
 * display listener. It then waits for the ProcessCameraProvider, picks the back lens if present
 * (otherwise the front), and binds a Preview and an ImageCapture to the activity's lifecycle.
 * changeCamera flips the lens and rebinds; takePhoto saves a JPEG on the executor and reports
 * through CameraXViewListener; openFlashlight toggles the torch. Because the instance is shared,
 * onDestroy clears the activity, view and provider, and startUpCamera must run again before the
 * camera works.
 */
package cn.rongcloud.rce.kit.ui.me.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.ContextManager;
import cn.rongcloud.common.util.ToastUtil;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraXView {
    private final String TAG = getClass().getSimpleName();
    private FragmentActivity mActivity;
    private PreviewView mFinder;
    private ExecutorService cameraExecutor;
    /**
     * When true, preview and capture request a fixed resolution of screen width by screen height
     * minus ScreenUtil.dip2px(260) and the status bar height, instead of the screen's aspect
     * ratio.
     */
    private boolean isEva;
    /**
     * 4:3 宽高比
     */
    private final double RATIO_4_3_VALUE = 4.0 / 3.0;
    /**
     * 16:9 宽高比
     */
    private final double RATIO_16_9_VALUE = 16.0 / 9.0;

    private ProcessCameraProvider cameraProvider;

    private Camera camera;
    private CameraControl controller;

    private ImageCapture imageCapture;

    private File outputDirectory;
    private DisplayManager displayManager;
    /**
     * Holds -1 until startUpCamera records the default display id; the display listener reacts
     * only to that id.
     */
    private int mDisplayId = -1;
    /**
     * Only checkStartCamera sets this to -1, when neither lens is reported.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    private Preview.SurfaceProvider surfaceProvider;
    private CameraInfo mCameraInfo;
    private Preview preview;

    /**
     * The holder class is initialized by the JVM once, on the first call, so every caller shares
     * one instance.
     */
    public static CameraXView getInstance() {
        return CameraXViewHolder._instance;
    }

    private CameraXView() {

    }

    private static class CameraXViewHolder {
        public static final CameraXView _instance = new CameraXView();
    }

    /**
     * If the activity is null or finishing, or the view is null, it returns and leaves the earlier
     * state in place.
     */
    public void startUpCamera(FragmentActivity mActivity, PreviewView mFinder) {
        if (!isHasActivity(mActivity) || mFinder == null) {
            return;
        }
        this.mActivity = mActivity;
        this.mFinder = mFinder;

        // Initialize our background executor
        cameraExecutor = Executors.newSingleThreadExecutor();
        // Every time the orientation of device changes, update rotation for use cases
        displayManager = (DisplayManager) mActivity.getSystemService(Context.DISPLAY_SERVICE);
        mDisplayId = mActivity.getWindowManager().getDefaultDisplay().getDisplayId();
        // A null handler means display callbacks arrive on the looper of the thread that calls
        // this method.
        displayManager.registerDisplayListener(displayListener, null);
        // The output directory is resolved before binding so that takePhoto has a target as soon
        // as capture is ready.
        outputDirectory = CameraFileUtil.getOutputDirectoryFile();
        setUpCamera();
    }

    public void startUpCamera(FragmentActivity mActivity, PreviewView mFinder, boolean isEva) {
        // The flag stays on the shared instance, so a later call to the two-argument overload
        // reuses the last value set here.
        this.isEva = isEva;
        startUpCamera(mActivity, mFinder);
    }

    /**
     * Depends on cameraProvider being set; before that both checks return false and lensFacing
     * becomes -1.
     */
    private void checkStartCamera() {
        if (hasBackCamera()) {
            lensFacing = CameraSelector.LENS_FACING_BACK;
        } else if (hasFrontCamera()) {
            lensFacing = CameraSelector.LENS_FACING_FRONT;
        } else {
            lensFacing = -1;
        }
    }

    /**
     * 切换摄像头
     */
    public void changeCamera() {
        if (!isHasActivity(mActivity)) {
            return;
        }
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(mActivity);

        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                // Used to bind the lifecycle of cameras to the lifecycle owner
                try {
                    // The listener runs on the main executor, so lensFacing and the rebinding
                    // change on the UI thread.
                    cameraProvider = cameraProviderFuture.get();
                    // Front switches to back and back switches to front when the other lens
                    // exists. Otherwise, for example back on a device with no front camera, it
                    // re-picks back, then front, so the lens stays the same and the use cases are
                    // rebound.
                    if (lensFacing == CameraSelector.LENS_FACING_FRONT && hasBackCamera()) {
                        lensFacing = CameraSelector.LENS_FACING_BACK;
                    } else if (lensFacing == CameraSelector.LENS_FACING_BACK && hasFrontCamera()) {
                        lensFacing = CameraSelector.LENS_FACING_FRONT;
                    } else {
                        if (hasBackCamera()) {
                            lensFacing = CameraSelector.LENS_FACING_BACK;
                        } else if (hasFrontCamera()) {
                            lensFacing = CameraSelector.LENS_FACING_FRONT;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Build and bind the camera use cases
                bindCameraUseCases();
            }
        }, ContextCompat.getMainExecutor(mActivity));
    }

    /**
     * Initialize CameraX, and prepare to bind the camera use cases
     */
    private void setUpCamera() {
        if (!isHasActivity(mActivity)) {
            return;
        }
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(mActivity);

        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                // Select lensFacing depending on the available cameras
                try {
                    cameraProvider = cameraProviderFuture.get();
                    // When neither lens is reported, lensFacing keeps its earlier value, and
                    // binding later fails into the catch in bindCameraUseCases.
                    if (hasBackCamera()) {
                        lensFacing = CameraSelector.LENS_FACING_BACK;
                    } else if (hasFrontCamera()) {
                        lensFacing = CameraSelector.LENS_FACING_FRONT;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Build and bind the camera use cases
                bindCameraUseCases();
            }
        }, ContextCompat.getMainExecutor(mActivity));
    }

    public CameraControl getController() {
        return controller;
    }

    /**
     * Declare and bind preview and capture use cases
     */
    public void bindCameraUseCases() {
        // cameraProvider is null until the provider future resolves, and again after stopCamera,
        // so early calls do nothing.
        if (!isHasActivity(mActivity) || cameraProvider == null || mFinder == null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int mWidthPixels = metrics.widthPixels;
        int mHeightPixels = metrics.heightPixels;
        // For a 1080x2340 screen the ratio is about 2.167; it lies 0.389 from 16:9 and 0.833 from
        // 4:3, so 16:9 is chosen.
        int screenAspectRatio = aspectRatio(mWidthPixels, mHeightPixels);
        // Falls back to ROTATION_0 while the view is not yet attached to a display.
        int rotation = mFinder.getDisplay() != null ? mFinder.getDisplay().getRotation() : Surface.ROTATION_0;

        ProcessCameraProvider cameraProvider = this.cameraProvider;
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();
        if (!isEva) {
            preview = new Preview.Builder()
                    .setTargetAspectRatio(screenAspectRatio)
                    .setTargetRotation(rotation)
                    .build();
        } else {
            // For example, on a 1080x2340 screen where dip2px(260) returns 780 and the status bar
            // is 80 px, the target becomes 1080x1480; CameraX treats it as a target and may pick
            // the nearest supported size.
            preview = new Preview.Builder()
                    .setTargetRotation(rotation)
                    .setTargetResolution(new Size(mWidthPixels, mHeightPixels - ScreenUtil.dip2px(260) - ScreenUtil.getStatusBarHeight(mActivity)))
                    .build();

        }


        try {
            if (!isEva) {
                imageCapture =
                        new ImageCapture.Builder()
                                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                                .setTargetAspectRatio(screenAspectRatio)
                                .setTargetRotation(rotation)
                                .build();
            } else {
                imageCapture =
                        new ImageCapture.Builder()
                                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                                .setTargetRotation(rotation)
                                .setTargetResolution(new Size(mWidthPixels, mHeightPixels - ScreenUtil.dip2px(260) - ScreenUtil.getStatusBarHeight(mActivity)))
                                .build();
            }
            // Must unbind the use-cases before rebinding them
            cameraProvider.unbindAll();
            // The same selector, preview and capture are bound together; if no camera matches
            // lensFacing, this throws and the catch shows the toast.
            camera = cameraProvider.bindToLifecycle(mActivity, cameraSelector, preview, imageCapture);
            mCameraInfo = camera.getCameraInfo();
            // 获得CameraControl对象，提供一些相机的操作方法，比如设置聚焦，闪光灯，
            controller = camera.getCameraControl();
            // Attach the viewfinder's surface provider to preview use case
            if (preview != null) {
                // The surface provider is attached after binding so the preview feeds the current
                // PreviewView.
                surfaceProvider = mFinder.getSurfaceProvider();
                if (surfaceProvider != null) {
                    preview.setSurfaceProvider(surfaceProvider);
                }
            }
            initCameraListener();
        } catch (Exception e) {
            // Any failure while building or binding is printed and reported by toast; the previous
            // camera and controller references are not cleared.
            e.printStackTrace();
            ToastUtil.showToast("未检测到可用摄像机，可能摄像机损坏或被其他应用占用");
            return;
        }
    }

    /**
     * Does nothing before binding has produced an imageCapture, or once the activity is gone.
     */
    public void takePhoto(boolean isSaveMedia, CameraXViewListener cameraXViewListener) {
        if (!isHasActivity(mActivity) || imageCapture == null) {
            return;
        }
        // 第一步:生成照片的输出文件
        final File photoFile = CameraFileUtil.newFile(outputDirectory);

        // 第二步:生成上面照片输出格式的配置对象。
        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        // Front-lens shots are flagged as horizontally mirrored, so the saved image matches the
        // mirrored preview.
        metadata.setReversedHorizontal(lensFacing == CameraSelector.LENS_FACING_FRONT);
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile)
                .setMetadata(metadata) // 设置你的输出文件元数据 与你的需求有关
                .build();
        // 第三步:调用takePicture方法拍摄成照片
        try {
            imageCapture.takePicture(
                    outputOptions, cameraExecutor, new ImageCapture.OnImageSavedCallback() {
                        @Override
                        public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                            Uri uri;
                            // When CameraX reports no saved URI, a file URI is built from
                            // photoFile instead; that file URI is what saveImgToMedia can scan.
                            if (outputFileResults.getSavedUri() != null) {
                                uri = outputFileResults.getSavedUri();
                            } else {
                                uri = Uri.fromFile(photoFile);
                            }
                            // 保存拍摄的图片到系统相册
                            if (isSaveMedia) {
                                saveImgToMedia(uri);
                            }
                            // 返回给调用的地方
                            if (cameraXViewListener != null) {
                                cameraXViewListener.onTakePictureSaved(uri);
                            }
                        }

                        @Override
                        public void onError(@NonNull ImageCaptureException exception) {
                            if (cameraXViewListener != null) {
                                cameraXViewListener.onTakePictureError(exception);
                            }
                        }
                    });
        } catch (Exception e) {
            // An exception thrown by takePicture itself is only printed, and neither listener
            // method is called.
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no camera is bound. The callback runs on the main thread after the torch
     * future completes, and it reports the requested isOpen value rather than a state read back
     * from the camera.
     */
    public void openFlashlight(boolean isOpen, CameraXViewFlashlightListener cameraXViewFlashlightListener) {
        if (camera != null && isHasActivity(mActivity)) {
            // 开启或关闭闪光灯，完成后回调当前状态
            camera.getCameraControl().enableTorch(isOpen).addListener(new Runnable() {
                @Override
                public void run() {
                    if (cameraXViewFlashlightListener != null) {
                        cameraXViewFlashlightListener.onIsOpen(isOpen);
                    }
                }
            }, ContextCompat.getMainExecutor(mActivity));
        }
    }

    /**
     * [androidx.camera.core.ImageAnalyzer] requires enum value of
     * [androidx.camera.core.AspectRatio]. Currently it has values of 4:3 &amp; 16:9.
     * <p>
     * Detecting the most suitable ratio for dimensions provided in @params by counting absolute
     * of preview ratio to one of the provided values.
     *
     * @param width  - preview width
     * @param height - preview height
     * @return suitable aspect ratio
     */
    private int aspectRatio(int width, int height) {
        double previewRatio = ((double) Math.max(width, height)) / Math.min(width, height);
        // An exact tie goes to 4:3 because the comparison uses <=.
        if (Math.abs(previewRatio - RATIO_4_3_VALUE) <= Math.abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3;
        }
        return AspectRatio.RATIO_16_9;
    }

    /**
     * Returns true if the device has an available back camera. False otherwise
     */
    private boolean hasBackCamera() {
        // Returns false before the provider is available; hasCamera can throw when camera info is
        // unavailable, and that is treated as no camera.
        if (cameraProvider != null) {
            try {
                return cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Returns true if the device has an available front camera. False otherwise
     */
    private boolean hasFrontCamera() {
        if (cameraProvider != null) {
            try {
                return cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Our listener for handling events on orientation changes
     */
    private DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {

        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // Only the capture rotation is updated, taken from the decor view's display; the
            // preview keeps the rotation it was built with.
            if (isHasActivity(mActivity)) {
                if (displayId == mDisplayId) {
                    View view = mActivity.getWindow().getDecorView();
                    if (view.getDisplay() != null && imageCapture != null) {
                        imageCapture.setTargetRotation(view.getDisplay().getRotation());
                    }
                }
            }
        }
    };

    /**
     * 保存图片到系统相册
     */
    private void saveImgToMedia(Uri uri) {
        // Only file-scheme URIs are scanned; a content URI is skipped. The MIME type comes from
        // the URL's extension, so ".../x.jpg" yields "jpg" and then "image/jpeg".
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            File fileUseThis = new File(uri.getPath());
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            MediaScannerConnection.scanFile(ContextManager.getApplication(), new String[]{fileUseThis.getAbsolutePath()}, new String[]{MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)},
                    new MediaScannerConnection.MediaScannerConnectionClient() {


                        @Override
                        public void onMediaScannerConnected() {

                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // The scanner passes a null uri when the file could not be added, and
                            // then nothing is logged.
                            if (uri != null) {
                                Log.d(TAG, "图片推送到了相册媒体库--uri== " + uri.toString());
                            }
                        }
                    });
        }
    }

    /**
     * A finishing activity counts as absent, so every public entry point stops once the screen is
     * closing.
     */
    private boolean isHasActivity(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * 初始化监听
     */
    private void initCameraListener() {
    }

    /**
     * shutdown lets an already queued capture task finish. Clearing mActivity makes later
     * takePhoto, openFlashlight and bind calls return early. Any exception during cleanup is
     * swallowed, so stopCamera may not run if an earlier step throws.
     */
    public void onDestroy() {
        try {
            if (cameraExecutor != null) {
                cameraExecutor.shutdown();
            }
            if (displayManager != null) {
                displayManager.unregisterDisplayListener(displayListener);
                displayManager = null;
            }
            if (mActivity != null) {
                mActivity = null;
            }
            if (mFinder != null) {
                mFinder = null;
            }
            stopCamera();
        } catch (Exception exception) {

        }

    }

    /**
     * The surface provider is detached before unbindAll. Nulling cameraProvider means nothing
     * rebinds until setUpCamera or changeCamera fetches the provider again.
     */
    private void stopCamera() {
        if (preview != null) {
            preview.setSurfaceProvider(null);
            surfaceProvider = null;
            preview = null;
        }
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            cameraProvider = null;
        }
        camera = null;
    }
}
