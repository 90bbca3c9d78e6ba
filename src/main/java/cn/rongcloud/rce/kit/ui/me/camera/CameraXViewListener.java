/*
 * Result callback for takePhoto, called on the camera executor thread rather than the main thread.
 */
package cn.rongcloud.rce.kit.ui.me.camera;

import android.net.Uri;

import androidx.camera.core.ImageCaptureException;

public interface CameraXViewListener {
    void onTakePictureSaved(Uri uri);
    void onTakePictureError(ImageCaptureException e);
}
