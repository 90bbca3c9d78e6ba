/*
 * Saves a received text as a favorite and opens the list through FavoritesJobTest's helper. It
 * then long-presses the first row by hand and taps the remove entry in the menu that opens. The
 * list's texts are read again until the saved text is gone.
 */
package com.brivario.teams.favorites;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import com.brivario.teams.favorites.activity.FavoritesListActivity;

/** A favorite removed from its long-press menu leaves the list once the server drops it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class FavoritesDeleteJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void removedFavoriteLeavesTheList() {
        FavoritesListActivity list = FavoritesJobTest.saveAndOpenList(driver, "周五发版");
        RecyclerView rows = driver.view(list, R.id.recycler_view_favorites_list);
        View row = rows.getChildAt(0);
        // The long press is a down event with no up. It lands 5 px inside the row's top-left
        // corner, and the main looper then runs one second ahead so the long-press timeout fires.
        long now = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getX() + 5, row.getY() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The menu entry is found by its string resource, so the test follows the app's own text
        // for remove.
        driver.clickText(list, list.getString(R.string.rce_remove));
        driver.waitFor("the list without it", () -> !driver.texts(list).contains("周五发版"));
    }
}
