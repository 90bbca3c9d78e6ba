/*
 * Runs the app under Robolectric to check favorites search. A FavoritesJobTest helper supplies a
 * favorites list activity holding one saved text. The list's action-bar search opens the search
 * screen, part of that text is typed and submitted, and the test waits until the search screen
 * shows the whole text. Each test owns one AppDriver, which is closed after it.
 */
package com.brivario.teams.favorites;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.search.SearchBarView;
import com.brivario.teams.favorites.activity.FavoritesListActivity;
import com.brivario.teams.favorites.activity.FavoritesSearchCenterActivity;

/** A word of a saved message finds it in the favorites search. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class FavoritesSearchJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void searchFindsTheSavedMessage() {
        FavoritesListActivity list = FavoritesJobTest.saveAndOpenList(driver, "周五发版");
        driver.click(driver.view(list, R.id.lly_actionbar_search));
        FavoritesSearchCenterActivity search = driver.follow(FavoritesSearchCenterActivity.class);
        EditText field = ((SearchBarView) driver.view(search, R.id.search_bar)).getEditText();
        // The query is only part of the saved text, so finding the whole text shows that a partial
        // match is enough.
        driver.type(field, "发版");
        // The query is submitted through the keyboard's search action, as pressing search on the
        // keyboard would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        driver.waitFor("the found favorite", () -> driver.texts(search).contains("周五发版"));
    }
}
