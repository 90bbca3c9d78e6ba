/*
 * Uses the shared helper to log in, save one received text and open the favorites list. It then
 * taps the first row and follows the started screen to the detail activity, where the saved text
 * must appear.
 */
package com.brivario.teams.favorites;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import com.brivario.teams.favorites.activity.FavoritesDetailActivity;
import com.brivario.teams.favorites.activity.FavoritesListActivity;

/** A favorite opened from the list shows its content. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class FavoritesDetailJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void favoriteOpensItsDetail() {
        FavoritesListActivity list = FavoritesJobTest.saveAndOpenList(driver, "周五发版");
        RecyclerView rows = driver.view(list, R.id.recycler_view_favorites_list);
        // Row 0 is taken as the saved favorite, the only one this test saves.
        driver.click(rows.getChildAt(0));
        FavoritesDetailActivity detail = driver.follow(FavoritesDetailActivity.class);
        // This waits because the detail screen fills its content after it starts.
        driver.waitFor("the favorite's text", () -> driver.texts(detail).contains("周五发版"));
    }
}
