package cn.rongcloud.searchx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Collections;
import java.util.List;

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

/** The main screen's search entry opens the global search; an empty keyword searches nothing, a name finds
 * the colleague and the group she is in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class GlobalSearchJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void searchFindsColleague() {
        Activity main = driver.loginToMain("13800000001");
        driver.click(driver.view(main, R.id.main_search));
        Activity search = driver.follow(SearchCenterActivity.class);
        EditText field = driver.view(search, R.id.et_search);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // an empty keyword searches nothing
        driver.idle();
        assertFalse(driver.texts(search).toString(), driver.texts(search).toString().contains("联系人"));
        driver.type(field, "李娜");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // the staff module (local data and the server) and the group module (a group she is in) answer
        driver.waitFor("the results", () -> driver.texts(search).contains("包含：李娜"));
        List<String> shown = driver.texts(search);
        assertTrue(shown.toString(), shown.contains("联系人  （1）") && shown.contains("移动开发群(3)"));

        // back on the portal, its history lists the word once (the search field shows it too)
        assertTrue(driver.back() == search);
        // the history is read from the database off the main thread
        driver.waitFor("the history", () -> Collections.frequency(driver.texts(search), "李娜") >= 2);
        driver.idle();
        shown = driver.texts(search);
        assertEquals(shown.toString(), 2, Collections.frequency(shown, "李娜"));
    }
}
