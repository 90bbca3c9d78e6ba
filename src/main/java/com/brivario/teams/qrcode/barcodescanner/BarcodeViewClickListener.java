/*
 * Lets the scanner view report a tap on its photo-album control.
 */
package com.brivario.teams.qrcode.barcodescanner;

public interface BarcodeViewClickListener {
    void onClickPhotoAlbum();
}
