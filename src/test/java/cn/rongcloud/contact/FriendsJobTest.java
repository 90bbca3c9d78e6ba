package cn.rongcloud.contact;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.contactx.portal.FriendActivity;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;

/** "my friends" on the contacts tab; its new-friends page shows a colleague's request, which the user accepts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class FriendsJobTest {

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
    public void acceptFriendRequest() {
        Activity main = driver.loginToMain("13800000001");
        // The contacts tab hides its "my friends" entry unless the friend feature is on, and FeatureConfigManager
        // never reports it on (CONFIG_FRIEND has no case): no user reaches the screen, so the test starts it as the
        // entry does.
        Activity friends = driver.start(new Intent(main, FriendActivity.class));
        driver.click(driver.view(friends, R.id.newFriendLayout));
        Activity requests = driver.follow(NewFriendsListActivity.class);
        driver.waitFor("the request", () -> driver.texts(requests).contains("刘洋"));
        View accept = AppDriver.findText(requests.getWindow().getDecorView(), "接受");
        driver.click(accept);
        driver.waitFor("the acceptance", () -> driver.texts(requests).contains("已添加"));
        assertEquals("已添加", driver.lastToast());
    }
}
