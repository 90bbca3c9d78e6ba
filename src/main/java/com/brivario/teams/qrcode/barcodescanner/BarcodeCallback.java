/*
 * Callbacks for the scanner: a decoded result, and candidate result points seen while decoding.
 */
package com.brivario.teams.qrcode.barcodescanner;

import com.google.zxing.ResultPoint;

import java.util.List;

public interface BarcodeCallback {
    void barcodeResult(BarcodeResult result);

    void possibleResultPoints(List<ResultPoint> resultPoints);
}
