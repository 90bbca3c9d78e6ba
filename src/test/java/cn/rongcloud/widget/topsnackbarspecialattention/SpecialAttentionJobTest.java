package cn.rongcloud.widget.topsnackbarspecialattention;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.recyclerview.widget.RecyclerView;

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
import standin.appserver.AppServer;

/** Job 19: the user pays special attention to a colleague from her chat's long-press menu, and the server keeps it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class SpecialAttentionJobTest {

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
    public void payAttentionToColleague() {
        Activity main = driver.loginToMain("13800000001");
        driver.waitFor("the IM connection", () -> "u1".equals(standin.im.ImServer.connectedUserId()));
        AppServer.sendAs("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"周五发版\"}");
        driver.waitFor("her chat in the list", () -> driver.texts(main).contains("李娜"));
        RecyclerView list = driver.view(main, R.id.rc_conversation_list);
        assertTrue(list.getChildAt(0).performLongClick());
        driver.idle();
        driver.clickText(main, "设为特别关注");
        driver.waitFor("the attention kept", () -> AppServer.specialAttention("u1", "u2"));
    }
}
