package cn.rongcloud.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import standin.appserver.GroupAdminApi;

/** A group's notice page (as the chat's details open it): none yet; the manager writes one, publishes it,
 * and the page then shows it; from the publish settings, one published with pinning switched off. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class GroupNoticeEditJobTest {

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
    public void writeAndPublishNotice() throws InterruptedException {
        Activity main = driver.loginToMain("13800000001");
        // Kept in a variable because the notice page is started twice with it, the second time to
        // see the published text.
        Intent open = new Intent(main, GroupNoticeActivity.class).putExtra(CommonConstant.ContactConst.GROUP_ID, "g2");
        Activity notice = driver.start(open);
        // The create button is what the page shows while the group has no notice, so this also
        // checks that the seed starts empty.
        driver.waitFor("the empty notice", () -> driver.view(notice, R.id.btn_group_notice_create).isShown());
        driver.click(driver.view(notice, R.id.btn_group_notice_create));
        Activity edit = driver.follow(GroupNoticeEditActivity.class);
        driver.type(driver.view(edit, R.id.editText_notice), "下周一例会改到三楼");
        driver.click(driver.view(edit, R.id.ibtn_oval_action));
        // Publishing goes through two dialogs, the publish choice and then a confirmation; each
        // dialogView waits for its own button.
        driver.click(driver.dialogView(R.id.btn_fr_group_notice_publish));
        driver.click(driver.dialogView(R.id.popup_dialog_button_ok));
        // The edit page finishing is the signal that the publish answer has come back.
        driver.waitFor("the notice published", edit::isFinishing);
        // The stored notice is a JSON string, so it is parsed again to reach its content field.
        assertEquals("下周一例会改到三楼", com.google.gson.JsonParser.parseString(
                GroupAdminApi.group("g2").get("notice").getAsString()).getAsJsonObject().get("content").getAsString());
        Thread.sleep(1500); // the app answers the same request within a second of the real clock from its cache
        // A new page is started rather than the old one being refreshed; the first page stays
        // under it in the driver's stack.
        Activity again = driver.start(open);
        driver.waitFor("the notice shown", () -> driver.texts(again).contains("下周一例会改到三楼"));
        Activity set = driver.start(new Intent(main, GroupNoticePublishSetActivity.class)
                .putExtra(CommonConstant.ContactConst.GROUP_ID, "g2")
                .putExtra(CommonConstant.ContactConst.GROUP_NOTICE, "周五下午停电"));
        // Switching pinning off hides the pin options group, which the next line checks before
        // publishing.
        driver.click(driver.view(set, R.id.liswb_set_top).findViewById(R.id.switch_button));
        assertFalse(driver.view(set, R.id.rg_set_top).isShown());
        driver.click(driver.view(set, R.id.btn_group_notice_publish));
        driver.click(driver.dialogView(R.id.popup_dialog_button_ok));
        driver.waitFor("the unpinned notice published", set::isFinishing);
        com.google.gson.JsonObject unpinned = com.google.gson.JsonParser.parseString(
                GroupAdminApi.group("g2").get("notice").getAsString()).getAsJsonObject();
        assertEquals("周五下午停电", unpinned.get("content").getAsString());
        // The pin setting travels inside the notice's ext object, not at its top level.
        assertEquals(0, unpinned.getAsJsonObject("ext").get("toppingStrategy").getAsInt());
    }
}
