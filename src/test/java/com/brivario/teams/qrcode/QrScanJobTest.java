/*
 * Covers two ways into a group chat from the scanner. The first is a preview frame carrying a
 * group-invite code. The second is a PNG of the same code, added to the media store and picked
 * through the scanner's album button. show builds the frame by reading the Camera out of the
 * scanner's BarcodeView and driving the camera shadow, and find walks the view tree for the
 * album's grid. Both paths must end on a ChatActivity whose target id is g1.
 */
package com.brivario.teams.qrcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivario.teams.qrcode.barcodescanner.CaptureActivity;
import com.brivario.teams.qrcode.qrcodemanager.QRCodeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;


import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.StartJobsTest;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import io.rong.imkit.picture.PictureSelectorActivity;

/**
 * The scan link opens the scanner; a group's code the camera sees, or a picture of it picked from the album, opens
 * that group's chat.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class QrScanJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
        driver.app();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void scannedGroupCodeOpensTheGroupChat() throws Exception {
        driver.loginToMain(StartJobsTest.MOBILE);
        shadowOf(driver.app()).grantPermissions(Manifest.permission.CAMERA);
        // The time of the first scan-link open, used later to space out the second open.
        long opened = System.currentTimeMillis();
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://im.app.example/applink/action/scan")));
        CaptureActivity scanner = driver.follow(CaptureActivity.class);
        // the camera sees another member's group code
        show(driver, scanner, "http://qr.example/QR.html?key=" + QRCodeManager.generateEncodeGroupQR("g1", "MDEP0002"));
        ChatActivity chat = driver.follow(ChatActivity.class);
        // The chat opens for the group id carried in the code, not for the sharer's id.
        assertEquals("g1", chat.getIntent().getStringExtra(cn.rongcloud.common.CommonConstant.ConversationConst.TARGET_ID));

        // a picture of the code in the phone's album, picked from the scanner, opens the group chat too
        String code = "http://qr.example/QR.html?key=" + QRCodeManager.generateEncodeGroupQR("g1", "MDEP0002");
        // The picture is written to the chat activity's cache dir and then registered with the
        // media store so the album can list it.
        java.io.File picture = new java.io.File(chat.getCacheDir(), "code.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            // PNG is lossless and ignores the quality value of 100, so the saved code decodes
            // exactly as drawn.
            QRCodeManager.generateImage(code, 400, 400, null).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        driver.addToMediaStore(picture, "image/png");
        // The album needs permission to read images, so it is granted before the album opens.
        shadowOf(driver.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // a few seconds on (the link opened again within three is taken as the same tap)
        driver.waitFor("a few seconds on", () -> System.currentTimeMillis() - opened > 3500);
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://im.app.example/applink/action/scan")));
        scanner = driver.follow(CaptureActivity.class);
        driver.clickText(scanner, "相册");
        PictureSelectorActivity album = driver.follow(PictureSelectorActivity.class);
        // The first RecyclerView found in the album's decor view is taken as the picture grid.
        RecyclerView tiles = find(album.getWindow().getDecorView());
        // The grid's tiles appear after the activity opens, so the test waits for at least one.
        driver.waitFor("the picture's tile", () -> tiles.getChildCount() > 0);
        driver.click(tiles.getChildAt(0));
        // The send button is found by its label, the string resource filled in as 1 of 1 selected.
        driver.clickText(album, album.getString(io.rong.imkit.R.string.rc_picsel_send, 1, 1));
        assertEquals("g1", driver.follow(ChatActivity.class).getIntent()
                .getStringExtra(cn.rongcloud.common.CommonConstant.ConversationConst.TARGET_ID));
    }

    /**
     * Depth-first, children in order: returns the view itself if it is a RecyclerView, otherwise
     * the first one found below it, or null for a leaf or a tree without one.
     */
    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        // The instanceof check in the loop condition ends the loop at once for a view that is not
        // a ViewGroup, so the cast runs only on groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Puts the code of the text before the scanner's camera, as one preview frame. */
    static void show(AppDriver driver, CaptureActivity scanner, String text) {
        // The first child of the scanner layout is cast to BarcodeView, the view that owns the
        // camera.
        com.brivario.teams.qrcode.barcodescanner.BarcodeView camera =
                (com.brivario.teams.qrcode.barcodescanner.BarcodeView) driver.<ViewGroup>view(scanner, R.id.zxing_barcode_scanner).getChildAt(0);
        // Each surface callback registered on the fake holder is told the surface exists, so the
        // view goes on as it would once a real surface is ready.
        for (SurfaceHolder.Callback shown : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) {
            shown.surfaceCreated(camera.getHolder());
        }
        // The private field named camera holds the opened device; it is read by reflection to get
        // the preview size and its shadow.
        Camera device = ReflectionHelpers.getField(camera, "camera");
        Camera.Size size = device.getParameters().getPreviewSize();
        // The code is drawn at the preview size, so each image pixel maps onto one frame pixel.
        Bitmap code = QRCodeManager.generateImage(text, size.width, size.height, null);
        // A frame of width*height*3/2 bytes fits a full-size plane and a half-size one; for
        // example, 640 by 480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2]; // NV21: the picture's brightness, then its colour
        // Every byte starts at 128; the loop below then overwrites the first width*height bytes.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Each pixel's red channel is thresholded: above 127 it becomes 255, otherwise 0,
                // so the frame's first plane holds the black-and-white code.
                frame[y * size.width + x] = (byte) (Color.red(code.getPixel(x, y)) > 127 ? 255 : 0);
            }
        }
        // The frame is passed to the preview callback the scanner registered, as a single camera
        // frame.
        shadowOf(device).invokePreviewCallback(frame);
    }
}
