/*
 * Saves a received video message of type RC:SightMsg whose JSON has a URL, name, duration and size
 * but no thumbnail. The favorites list is then opened through the main screen's drawer item, and
 * the test waits until the video's formatted duration appears in it. The AppDriver is closed after
 * each test.
 */
package com.brivario.teams.favorites;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import com.brivario.teams.favorites.activity.FavoritesListActivity;

/** A received video sent without a thumbnail, not yet downloaded, is saved and listed. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class FavoritesSightJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void receivedVideoShowsInTheFavoritesList() {
        // The video URL points at port 9 on the local host, and no thumbnail field is given, so
        // the list entry can come only from these fields.
        Activity main = FavoritesJobTest.save(driver, "RC:SightMsg", "{\"sightUrl\":\"http://127.0.0.1:9/v.mp4\","
                + "\"name\":\"v.mp4\",\"duration\":3725,\"size\":26}");
        driver.openDrawer(main);
        driver.click(driver.view(main, R.id.item_collect));
        FavoritesListActivity list = driver.follow(FavoritesListActivity.class);
        // A duration of 3725 seconds is 1 h 2 min 5 s (3600 + 120 + 5), which the list shows as
        // 01:02:05.
        driver.waitFor("the video in the list", () -> driver.texts(list).contains("01:02:05"));
    }
}
