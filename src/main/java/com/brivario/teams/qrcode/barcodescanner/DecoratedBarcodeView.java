/*
 * Stacks a full-size camera view, the viewfinder overlay and a bottom-centred text button in one
 * FrameLayout, and turns a tap on the button into a call to the click listener. Decoding, camera
 * lifecycle and torch calls go straight through to the inner BarcodeView. This wrapper adds only
 * the layout, the button and the key handling.
 */
package com.brivario.teams.qrcode.barcodescanner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The scanner: camera picture, the viewfinder over it and a "相册" (photo album) button that hands
 * the tap to the BarcodeViewClickListener. The volume keys switch the torch off (down) and on (up).
 */
public class DecoratedBarcodeView extends FrameLayout {

    /**
     * Owns the camera picture; decodeSingle, decodeContinuous, stopDecoding, resume, pause and the
     * torch setters all forward to it.
     */
    private BarcodeView barcodeView;
    private ViewfinderView viewFinder;
    private TextView albumButton;
    /**
     * Null until setBarcodeViewClickListener is called; a tap before then does nothing.
     */
    private BarcodeViewClickListener barcodeViewClickListener;

    public DecoratedBarcodeView(Context context) {
        this(context, null);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        barcodeView = new BarcodeView(context);
        // FrameLayout draws its children in the order they are added, so the camera view must be
        // added first; otherwise it would cover the overlay and the button.
        addView(barcodeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewFinder = new ViewfinderView(context);
        // Added after the camera view, so the dimming and corner marks are drawn over the picture.
        addView(viewFinder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        albumButton = new TextView(context);
        albumButton.setText("相册");
        albumButton.setTextColor(Color.WHITE);
        albumButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Converts 16 dp to pixels; for example, density 3 gives 48 px. The same value is used for
        // the button padding and its bottom margin.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        albumButton.setPadding(padding, padding, padding, padding);
        // The listener field is read at tap time, so setting it after construction still takes
        // effect.
        albumButton.setOnClickListener(v -> {
            if (barcodeViewClickListener != null) {
                barcodeViewClickListener.onClickPhotoAlbum();
            }
        });
        LayoutParams albumParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Three times the padding, 48 dp; at density 2 that is 96 px above the bottom edge.
        albumParams.bottomMargin = padding * 3;
        addView(albumButton, albumParams);
    }

    public BarcodeView getBarcodeView() {
        return barcodeView;
    }

    public ViewfinderView getViewFinder() {
        return viewFinder;
    }

    public void setBarcodeViewClickListener(BarcodeViewClickListener listener) {
        this.barcodeViewClickListener = listener;
    }

    public void decodeSingle(BarcodeCallback callback) {
        barcodeView.decodeSingle(callback);
    }

    public void decodeContinuous(BarcodeCallback callback) {
        barcodeView.decodeContinuous(callback);
    }

    public void stopDecoding() {
        barcodeView.stopDecoding();
    }

    public void resume() {
        barcodeView.resume();
    }

    public void pause() {
        barcodeView.pause();
    }

    public void setTorchOn() {
        barcodeView.setTorch(true);
    }

    public void setTorchOff() {
        barcodeView.setTorch(false);
    }

    /**
     * Returning true marks the key as handled, so the volume keys switch the torch instead of
     * being passed on for their usual handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                setTorchOff();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                setTorchOn();
                return true;
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                // consumed so the system camera app is not started over the scanner
                return true;
            default:
                // Keys not listed here get FrameLayout's default handling.
                return super.onKeyDown(keyCode, event);
        }
    }
}
