/*
 * Holds fixed, read-only groups of zxing formats that a scan can be limited to. ONE_D_FORMATS is
 * built in the static block as the union of the product and industrial groups. The sets are
 * wrapped as unmodifiable, so add or remove calls on them throw.
 */
package com.brivario.teams.qrcode.client;

import com.google.zxing.BarcodeFormat;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Groups of barcode formats a scan can be limited to.
 */
public final class DecodeFormatManager {

    public static final Set<BarcodeFormat> PRODUCT_FORMATS = Collections.unmodifiableSet(EnumSet.of(
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED));

    public static final Set<BarcodeFormat> INDUSTRIAL_FORMATS = Collections.unmodifiableSet(EnumSet.of(
            BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF,
            BarcodeFormat.CODABAR));

    /** All one-dimensional formats: product and industrial codes. */
    public static final Set<BarcodeFormat> ONE_D_FORMATS;

    public static final Set<BarcodeFormat> QR_CODE_FORMATS = Collections.unmodifiableSet(EnumSet.of(BarcodeFormat.QR_CODE));

    public static final Set<BarcodeFormat> DATA_MATRIX_FORMATS = Collections.unmodifiableSet(EnumSet.of(BarcodeFormat.DATA_MATRIX));

    static {
        // Static initializers run in textual order, so both source sets are already assigned here.
        // EnumSet.copyOf of a non-EnumSet collection needs it to be non-empty, which this one is
        // (six formats). The union holds eleven formats.
        EnumSet<BarcodeFormat> oneD = EnumSet.copyOf(PRODUCT_FORMATS);
        oneD.addAll(INDUSTRIAL_FORMATS);
        ONE_D_FORMATS = Collections.unmodifiableSet(oneD);
    }

    /**
     * Private, so the class cannot be instantiated and only its constants are used.
     */
    private DecodeFormatManager() {
    }
}
