/*
 * Changes the logged-in user's portrait from end to end: drawer, profile, portrait screen, album
 * choice, an album result made by the test, the clip screen and the upload. The album's answer is
 * built and delivered by the test itself, so no gallery app has to exist. Success is judged from
 * the app's cached staff info, whose portrait URL must point at the local server.
 */
package cn.rongcloud.rce.kit.ui.me;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import io.rong.imkit.rcelib.CacheTask;

/** A new avatar from the album, clipped and uploaded, becomes my portrait. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AvatarJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
        driver.app();
    }

    @Test
    public void albumImageClippedAndUploadedBecomesMyPortrait() throws Exception {
        // The returned string is the servers' base address; the final check requires the new
        // portrait URL to start with it.
        String base = AppDriver.startServers();
        // Image read permission is granted before the flow starts, so the album path runs with it
        // already held.
        shadowOf(driver.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        driver.click(driver.view(main, R.id.ly_left_bar));
        Activity profile = driver.follow(SetMyStaffProfileActivity.class);
        driver.click(driver.view(profile, R.id.tv_portrait_edit));
        driver.clickInDialog(profile.getString(R.string.rce_edit_personal_photo));
        Activity portrait = driver.follow(UserPersonalPortraitActivity.class);
        driver.click(driver.view(portrait, R.id.tv_custom_nav_option));
        driver.clickInDialog(profile.getString(R.string.rce_select_from_album));
        // The album hands back one picture.
        Intent pick = driver.nextStarted();
        // Any decodable image would do: a 200 by 200 solid blue PNG is written into the app's
        // files directory and handed back by its file Uri.
        File picture = new File(portrait.getFilesDir(), "album.png");
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered against the exact intent the app started, so the app can match
        // it to its pending album request.
        shadowOf(portrait).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        driver.idle();
        Activity clip = driver.follow(UserAvatarClipActivity.class);
        driver.click(driver.view(clip, R.id.userinfo_avatar_clip_use));
        // The null check comes first because the portrait URL can be null until the upload lands.
        driver.waitFor("the uploaded portrait", () -> CacheTask.getInstance().getMyStaffInfo().getPortraitUrl() != null
                && CacheTask.getInstance().getMyStaffInfo().getPortraitUrl().startsWith(base));
    }
}
