/*
 * Turns text into a barcode bitmap with ZXing's MultiFormatWriter. encode produces a BitMatrix of
 * modules, and createBitmap paints set cells BLACK and others WHITE into an ARGB_8888 bitmap at
 * one pixel per cell. The encodeBitmap overloads chain the two steps, with or without encoding
 * hints.
 */
package com.brivario.teams.qrcode.barcodescanner;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

public class BarcodeEncoder {
    private static final int WHITE = -1;
    private static final int BLACK = -16777216;

    public BarcodeEncoder() {
    }

    public Bitmap createBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // The whole image is buffered as ints first; for example, a 500x500 matrix needs 250,000
        // ints, about 1 MB.
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; ++y) {
            // Row-major layout: cell (x, y) goes to index y*width + x, which matches setPixels
            // with a stride of width.
            int offset = y * width;

            for (int x = 0; x < width; ++x) {
                pixels[offset + x] = matrix.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        try {
            return (new MultiFormatWriter()).encode(contents, format, width, height);
        } catch (WriterException e) {
            throw e;
        } catch (Exception e) {
            throw new WriterException(e);
        }
    }

    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        try {
            return (new MultiFormatWriter()).encode(contents, format, width, height, hints);
        } catch (WriterException e) {
            throw e;
        } catch (Exception e) {
            throw new WriterException(e);
        }
    }

    public Bitmap encodeBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        BitMatrix result = this.encode(contents, format, width, height);
        return this.createBitmap(result);
    }

    public Bitmap encodeBitmap(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        BitMatrix result = this.encode(contents, format, width, height, hints);
        return this.createBitmap(result);
    }
}
