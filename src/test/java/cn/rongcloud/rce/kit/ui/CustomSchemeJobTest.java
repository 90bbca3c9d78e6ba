/*
 * Opens a chat from a custom-scheme VIEW intent after logging in. The params query value is a
 * URI-encoded JSON object whose targetId picks the colleague. The started intent must carry that
 * id and the profile's display name as its title. For an id with no known profile, only the target
 * id is checked.
 */
package cn.rongcloud.rce.kit.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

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
import cn.rongcloud.rce.kit.StartJobsTest;

/** A custom-scheme link (teams://?action=app-singleChat) opens the chat with the colleague it names. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class CustomSchemeJobTest {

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
    public void singleChatSchemeOpensTheChat() {
        // The link is started only after login, so the scheme handler runs with a signed-in
        // session.
        driver.loginToMain(StartJobsTest.MOBILE);
        driver.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("teams://open?action=app-singleChat&params=" + Uri.encode("{\"targetId\":\"MDEP0002\"}"))));
        Intent chat = driver.nextStarted();
        assertEquals("MDEP0002", chat.getStringExtra(CommonConstant.ConversationConst.TARGET_ID));
        assertEquals("李娜", chat.getStringExtra(CommonConstant.ConversationConst.TITLE));
        // someone the phone has no profile of: the chat still opens
        driver.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("teams://open?action=app-singleChat&params=" + Uri.encode("{\"targetId\":\"MDEP0099\"}"))));
        assertEquals("MDEP0099", driver.nextStarted().getStringExtra(CommonConstant.ConversationConst.TARGET_ID));
    }
}
