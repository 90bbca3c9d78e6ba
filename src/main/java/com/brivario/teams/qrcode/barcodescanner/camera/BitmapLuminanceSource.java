/*
 * Converts the whole bitmap to grey levels once, in the constructor, into a row-major byte array.
 * getRow copies one row out of that array. getMatrix returns the array itself.
 */
package com.brivario.teams.qrcode.barcodescanner.camera;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * zxing luminance source of an Android bitmap: each pixel's luminance (0.299 R + 0.587 G + 0.114 B),
 * with fully transparent pixels read as white.
 */
public class BitmapLuminanceSource extends LuminanceSource {

    private final byte[] luminances;

    public BitmapLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Holds width x height pixels in row-major order, with the stride equal to the width.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        luminances = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // The top byte is alpha; zero alpha is stored as 0xff.
            if ((pixel >>> 24) == 0) {
                luminances[i] = (byte) 0xff;
                continue;
            }
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = pixel & 0xff;
            // The weights sum to 1000, so the result stays between 0 and 255; pure red (255, 0, 0)
            // gives 76245 / 1000 = 76.
            luminances[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
        }
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
        int width = getWidth();
        // Reuses the caller's buffer when it is long enough; otherwise a new array is returned.
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        System.arraycopy(luminances, y * width, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        // This is the internal array, not a copy, so changes made by a caller change this source's
        // data.
        return luminances;
    }
}
