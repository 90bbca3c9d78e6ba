/*
 * Checks QRCodeManager in both directions using native graphics. A group-invite link, built from
 * an encoded group id and sharer id, is drawn into an image, decoded back and parsed into its
 * parts. A plain white image fails to decode. read turns the callback interface into a return
 * value.
 */
package com.brivario.teams.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.brivario.teams.qrcode.qrcodemanager.QRCodeManager;

/** QR codes read from an image with zxing and the group-invite code the app makes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeTest {

    /**
     * Returns the decoded text, or "failed" when decoding fails; this works only if discernImage
     * calls back before it returns, otherwise result[0] would still be null.
     */
    private static String read(Bitmap image) {
        String[] result = new String[1];
        QRCodeManager.discernImage(image, new QRCodeManager.AnalyzeCallback() {
            @Override
            public void onAnalyzeSuccess(Bitmap bitmap, String text) {
                result[0] = text;
            }

            @Override
            public void onAnalyzeFailed() {
                result[0] = "failed";
            }
        });
        return result[0];
    }

    @Test
    public void groupInviteCodeReadsBackFromItsImage() {
        // Group g1 and sharer MDEP0001 are encoded into the key; the parsers below must recover
        // both from the whole scanned link.
        String code = "https://qr.example/QR.html?key=" + QRCodeManager.generateEncodeGroupQR("g1", "MDEP0001");
        // The link is drawn as a 400 by 400 pixel image and read straight back.
        String scanned = read(QRCodeManager.generateImage(code, 400, 400, null));
        assertEquals(code, scanned);
        assertTrue(QRCodeManager.isQRGroupAction(scanned));
        assertEquals("g1", QRCodeManager.getGroupIdByEncodeString(scanned));
        assertEquals("MDEP0001", QRCodeManager.getSharerIdByEncodeString(scanned));
    }

    @Test
    public void imageWithoutACodeIsNotRead() {
        // A new ARGB_8888 bitmap is transparent; erasing it to white gives a plain image with no
        // code in it.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertEquals("failed", read(blank));
        // A link on the same host without the group key is not taken as a group action.
        assertFalse(QRCodeManager.isQRGroupAction("https://qr.example/other"));
    }
}
