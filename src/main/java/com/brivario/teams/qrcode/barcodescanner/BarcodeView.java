/*
 * Shows the back camera's preview on this surface and decodes barcodes from its frames with zxing.
 * resume starts a decode thread and opens the camera, and surfaceCreated marks the surface ready.
 * startPreviewIfReady starts the preview once both have happened, in either order. While a decode
 * mode is set and no decode is running, each frame goes to the decode thread. A result is posted
 * back to the main thread, where deliver hands it to the callback and, in single mode, stops
 * decoding. pause releases the camera and ends the thread, so frames flow again only after resume.
 */
package com.brivario.teams.qrcode.barcodescanner;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import com.brivario.teams.qrcode.client.DecodeFormatManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Camera picture (back camera) that decodes barcodes from its preview frames with zxing while a
 * decode is asked for. The camera is opened on resume and released on pause.
 */
public class BarcodeView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "BarcodeView";

    /**
     * NONE ignores frames, SINGLE stops after the first result and CONTINUOUS keeps reporting.
     */
    private enum DecodeMode {NONE, SINGLE, CONTINUOUS}

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One reader is shared by all frames. The decoding flag keeps it to one frame at a time on the
     * decode thread.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private boolean surfaceReady;
    private boolean previewing;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    /**
     * Read on the thread that receives preview frames and cleared on the decode thread.
     */
    private volatile boolean decoding;
    private DecodeMode decodeMode = DecodeMode.NONE;
    private BarcodeCallback callback;
    private boolean torchOn;

    public BarcodeView(Context context) {
        this(context, null);
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        // Limits decoding to QR, one-dimensional and Data Matrix codes, and reads their text as
        // UTF-8.
        Set<com.google.zxing.BarcodeFormat> formats = EnumSet.noneOf(com.google.zxing.BarcodeFormat.class);
        formats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
        formats.addAll(DecodeFormatManager.ONE_D_FORMATS);
        formats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        reader.setHints(hints);
    }

    /** Decodes until one barcode is found, then stops. */
    public void decodeSingle(BarcodeCallback callback) {
        // Only sets the mode and callback. Frames already arriving pick them up, and nothing
        // starts the camera.
        this.callback = callback;
        decodeMode = DecodeMode.SINGLE;
    }

    /** Reports every barcode found until stopped. */
    public void decodeContinuous(BarcodeCallback callback) {
        this.callback = callback;
        decodeMode = DecodeMode.CONTINUOUS;
    }

    public void stopDecoding() {
        // Clearing the callback also drops a result that was already posted, because deliver
        // checks for it.
        decodeMode = DecodeMode.NONE;
        callback = null;
    }

    public void resume() {
        // A new thread is created on the first resume after each pause.
        if (decodeThread == null) {
            decodeThread = new HandlerThread("qr-decode");
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
        }
        if (camera == null) {
            try {
                // Opens the first back-facing camera, or returns null when there is none. A
                // failure, such as the camera being in use, throws and is logged, and isCameraOpen
                // then reports false.
                camera = Camera.open();
            } catch (RuntimeException e) {
                Log.e(TAG, "camera cannot be opened", e);
                camera = null;
            }
        }
        startPreviewIfReady();
    }

    public void pause() {
        if (camera != null) {
            // The frame callback is removed before stopping and releasing, so no frame reaches a
            // released camera.
            camera.setPreviewCallback(null);
            if (previewing) {
                camera.stopPreview();
            }
            camera.release();
            camera = null;
        }
        previewing = false;
        // The flag is reset because the camera it described is gone.
        torchOn = false;
        if (decodeThread != null) {
            // quitSafely lets a decode that was already posted finish. Dropping the handler makes
            // onPreviewFrame skip every frame until resume.
            decodeThread.quitSafely();
            decodeThread = null;
            decodeHandler = null;
        }
    }

    public boolean isCameraOpen() {
        return camera != null;
    }

    public void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        // Does nothing without a camera. If the device rejects the flash mode, the exception is
        // logged and torchOn keeps its old value.
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            torchOn = on;
        } catch (RuntimeException e) {
            Log.e(TAG, "torch not supported", e);
        }
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreviewIfReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open. Clearing previewing lets the next surfaceCreated start the
        // preview again.
        surfaceReady = false;
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    private void startPreviewIfReady() {
        // Called from both resume and surfaceCreated. It needs both to have happened, and the
        // previewing guard stops a second start.
        if (camera == null || !surfaceReady || previewing) {
            return;
        }
        try {
            // This rotates only the on-screen picture. The frame bytes stay in sensor orientation,
            // and that is what the decoder gets.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(getHolder());
            camera.setPreviewCallback((data, cam) -> onPreviewFrame(data, cam));
            camera.startPreview();
            // Set only after startPreview succeeds. On an exception it stays false, so a later
            // resume or surfaceCreated tries again.
            previewing = true;
        } catch (Exception e) {
            Log.e(TAG, "preview cannot start", e);
        }
    }

    private void onPreviewFrame(byte[] data, Camera cam) {
        // Frames are dropped while no decode is asked for, while one frame is still decoding, or
        // after pause.
        if (decodeMode == DecodeMode.NONE || decoding || decodeHandler == null || data == null) {
            return;
        }
        Camera.Size size;
        try {
            size = cam.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            return;
        }
        // The default preview format starts with a width × height luminance plane, which is all
        // the decoder reads. For example, 1280 × 720 needs 921,600 bytes.
        if (size == null || data.length < size.width * size.height) {
            return;
        }
        // Set before posting, so later frames are skipped until this decode finishes.
        decoding = true;
        final int width = size.width;
        final int height = size.height;
        decodeHandler.post(() -> {
            Result result = null;
            try {
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException | IllegalArgumentException ignored) {
                // nothing readable in this frame
            } finally {
                // Runs on every outcome. It clears the state decodeWithState keeps and lets the
                // next frame in.
                reader.reset();
                decoding = false;
            }
            if (result != null) {
                final Result found = result;
                // The callback runs on the main thread.
                mainHandler.post(() -> deliver(found));
            }
        });
    }

    private void deliver(Result result) {
        BarcodeCallback target = callback;
        // Checked again on the main thread because stopDecoding may have run after the frame was
        // decoded.
        if (target == null || decodeMode == DecodeMode.NONE) {
            return;
        }
        if (decodeMode == DecodeMode.SINGLE) {
            // Stopping before the callback runs means a later result posted meanwhile is dropped,
            // so single mode reports one code.
            stopDecoding();
        }
        // Null result points are passed as an empty list.
        target.possibleResultPoints(result.getResultPoints() == null
                ? new ArrayList<>() : java.util.Arrays.asList(result.getResultPoints()));
        target.barcodeResult(new BarcodeResult(result));
    }
}
