package io.rong.imkit.rcelib;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.contact.MyGroupActivity;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import standin.appserver.AppServer;

/** A group rename pushed through the IM layer (RCE:GrpNtfy) renames the group on the open "my groups" page. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class GroupEventJobTest {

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
    public void pushedRenameUpdatesMyGroups() {
        Activity main = driver.loginToMain("13800000001");
        driver.click(driver.view(main, R.id.tiiv_contact));
        driver.click(driver.view(main, R.id.layout_my_group));
        Activity groups = driver.follow(MyGroupActivity.class);
        driver.waitFor("the saved group", () -> driver.texts(groups).contains("移动开发群"));
        // The push renames only a group the app has stored, and a sync still in flight reads the server's name.
        driver.waitFor("the stored group", () -> GroupTask.getInstance().getGroupInfoFromDbWithMember("g1", false) != null);
        // The page composes the group's portrait from its members in the background and then caches the group it
        // read, old name included, so the push is sent once that portrait has landed.
        driver.waitFor("the group's portrait", () -> {
            String[] portrait = {null};
            UserDataCacheManager.getInstance().getGroupInfoOnlyCache("g1", false, new Callback<GroupInfo>() {
                @Override
                public void onSuccess(GroupInfo groupInfo) {
                    portrait[0] = groupInfo.getPortraitUrl();
                }

                @Override
                public void onFail(RceErrorCode errorCode) {
                }
            });
            return portrait[0] != null && !portrait[0].isEmpty();
        });
        AppServer.renameGroup("g1", "移动开发三群");
        AppServer.sendAs("MDEP0002", 3, "g1", "RCE:GrpNtfy",
                "{\"action\":4,\"data\":\"移动开发三群\",\"targetUsers\":[],\"operatorUser\":{\"id\":\"MDEP0002\","
                        + "\"name\":\"李娜\"},\"targetGroup\":{\"id\":\"g1\",\"name\":\"移动开发三群\",\"type\":0}}");
        driver.waitFor("the new name", () -> driver.texts(groups).contains("移动开发三群"));
        // A rename names no members, so a notice may come without targetUsers; the chat list summarises it too.
        AppServer.renameGroup("g1", "移动开发四群");
        AppServer.sendAs("MDEP0002", 3, "g1", "RCE:GrpNtfy",
                "{\"action\":4,\"data\":\"移动开发四群\",\"operatorUser\":{\"id\":\"MDEP0002\","
                        + "\"name\":\"李娜\"},\"targetGroup\":{\"id\":\"g1\",\"name\":\"移动开发四群\",\"type\":0}}");
        driver.waitFor("the second new name", () -> driver.texts(groups).contains("移动开发四群"));
    }
}
