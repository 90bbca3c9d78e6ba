/*
 * Fills the group's new-doc form through CloudDocJobTest.openDocForm, then toggles the
 * send-to-chat box three times without touching the permission radio buttons, and submits. It then
 * reads the server's record of the created doc, which must carry the reader right. A re-ticked box
 * must therefore neither reset nor raise the default permission.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;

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
import standin.appserver.ChatApi;

/** A doc created in a group chat after the send box is ticked, unticked and ticked again is shared read-only. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class CloudDocAuthJobTest {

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
    public void sendBoxTickedAgainKeepsTheChosenPermission() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        CloudDocJobTest.openDocForm(driver, main);
        Dialog create = driver.dialog();
        CheckBox sendTo = create.findViewById(R.id.cb_sendto);
        sendTo.setChecked(true);
        sendTo.setChecked(false);
        sendTo.setChecked(true);
        driver.click(create.findViewById(R.id.btn_send));

        // The server records the doc only after the send, so the test polls for the entry before
        // checking its exact value. The entry reads as the action, the granted right and the
        // target group.
        driver.waitFor("the doc created", () -> ChatApi.doc("周报模板") != null);
        assertEquals("newdoc reader group:g1", ChatApi.doc("周报模板"));
    }
}
