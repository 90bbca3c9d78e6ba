package com.brivario.teams.qrcode.barcodescanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

/**
 * A barcode decoded from the camera: the zxing result with its text and format.
 */
public class BarcodeResult {

    private final Result result;

    public BarcodeResult(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }

    public String getText() {
        return result.getText();
    }

    public BarcodeFormat getBarcodeFormat() {
        return result.getBarcodeFormat();
    }

    @Override
    public String toString() {
        return result.getText();
    }
}
