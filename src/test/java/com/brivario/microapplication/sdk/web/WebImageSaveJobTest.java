/*
 * Checks that a long press on a page image can save it to the album. The test loads a page, makes
 * the WebView's hit test report an image given as a data: URL of a 4×4 red PNG, fires the long
 * click, picks the save entry and reads what the app wrote. A ByteArrayOutputStream is registered
 * as the content resolver's stream for the first images row, so the saved bytes can be decoded and
 * checked.
 */
package com.brivario.microapplication.sdk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowWebView;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.web.BaseWebView;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import standin.appserver.AppServer;

/** In the in-app browser, a long press on a page's image offers to save it, and saving puts it into the album. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebImageSaveJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
        AppServer.stop();
    }

    @Test
    public void longPressOnAPageImageSavesItToTheAlbum() {
        AppDriver.startServers();
        driver.launch();
        // The media-read permissions are granted before saving.
        shadowOf(driver.app()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO);
        String url = "http://127.0.0.1:9/app/index.html";
        RceWebBridgeActivity.startActivity(driver.app(), RceWebBridgeActivity.class, "", "微应用", url, false, true);
        RceWebBridgeActivity page = driver.follow(RceWebBridgeActivity.class);
        BaseWebView web = page.rceWebFragment.getPopWebView();
        WebView view = (WebView) web.getView();
        driver.waitFor("the page to load", () -> url.equals(shadowOf(view).getLastLoadedUrl()));

        // A 4×4 bitmap filled red; PNG is lossless, so the quality value 100 has no effect.
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        String image = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // IMAGE_TYPE with the data URL as its extra is what a long-press handler reads from
        // getHitTestResult.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // Row id 1 is the id the shadow resolver gives the first insert under that table, so the
        // app's first saved image is written into album.
        shadowOf(page.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), album);

        // the device's WebView hands a long press to the listener the page's view set on it
        web.onLongClick(view);
        driver.idle();
        driver.clickText(page, page.getString(cn.rongcloud.common.R.string.comm_save_image));
        // Saving can finish after the click, so the test polls until bytes arrive.
        driver.waitFor("the image in the album", () -> album.size() > 0);

        Bitmap saved = BitmapFactory.decodeByteArray(album.toByteArray(), 0, album.size());
        assertEquals(4, saved.getWidth());
        // The centre pixel must stay clearly red, with red above 200 and green below 60, which
        // leaves room for re-encoding.
        assertTrue(Color.red(saved.getPixel(2, 2)) > 200 && Color.green(saved.getPixel(2, 2)) < 60);
        // The first insert must place the image under a relative path starting with Pictures.
        assertTrue(shadowOf(page.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.RELATIVE_PATH).startsWith("Pictures"));
    }
}
