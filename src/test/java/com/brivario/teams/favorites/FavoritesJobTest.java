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
import io.rong.imkit.MessageItemLongClickAction;
import io.rong.imkit.MessageItemLongClickActionManager;
import io.rong.imkit.model.UiMessage;
import standin.appserver.AppServer;

/** A received message saved from its long-press menu shows in the favorites list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class FavoritesJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    /** Logs in and saves a text another user sent from the message's long-press menu; returns the main screen. */
    static Activity save(AppDriver driver, String text) {
        return save(driver, "RC:TxtMsg", "{\"content\":\"" + text + "\"}");
    }

    /** As save, for a message of any type with the given content JSON. */
    static Activity save(AppDriver driver, String objectName, String content) {
        AppDriver.startServers();
        Activity main = driver.loginToMain("13800000001");
        String uid = AppServer.sendAs("MDEP0002", 1, "MDEP0001", objectName, content);
        UiMessage message = new UiMessage(driver.message(uid));
        String save = main.getString(R.string.rce_favorite_message);
        for (MessageItemLongClickAction action : MessageItemLongClickActionManager.getInstance()
                .getMessageItemLongClickActions(message)) {
            if (save.equals(action.getTitle(main))) {
                action.onMessageItemLongClick(main, message);
            }
        }
        driver.waitFor("the saved toast", () -> main.getString(R.string.rce_favorites_message_success).equals(driver.lastToast()));
        return main;
    }

    /** As save, then opens the favorites list from the main screen's drawer. */
    static FavoritesListActivity saveAndOpenList(AppDriver driver, String text) {
        Activity main = save(driver, text);
        driver.openDrawer(main);
        driver.click(driver.view(main, R.id.item_collect));
        FavoritesListActivity list = driver.follow(FavoritesListActivity.class);
        driver.waitFor("the favorite in the list", () -> driver.texts(list).contains(text));
        return list;
    }

    @Test
    public void savedMessageShowsInTheFavoritesList() {
        saveAndOpenList(driver, "周五发版");
    }
}
