package cn.rongcloud.contactx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.contactx.organization.OrganizationMemberActivity;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import cn.rongcloud.common.CommonConstant;
import standin.appserver.AppServer;

/** Contacts jobs from the main screen, logged in as the seed's user, against the app-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ContactsJobsTest {

    private final AppDriver driver = new AppDriver();
    private Activity main;

    @Before
    public void login() {
        AppDriver.startServers();
        main = driver.loginToMain("13800000001");
    }

    @After
    public void tearDown() {
        driver.close();
        AppServer.stop();
    }

    /** The contacts tab shows the company; its organisation opens down to a colleague, whose profile
     * opens from the row's card icon, and whose row starts a chat with her. */
    @Test
    public void browseOrganisationToColleague() {
        driver.click(driver.view(main, R.id.tiiv_contact));
        waitText(main, "示例科技");
        clickText(main, "组织架构");
        Activity org = driver.follow(OrganizationMemberActivity.class);
        waitText(org, "研发中心");
        clickText(org, "研发中心");
        waitText(org, "移动开发部");
        clickText(org, "移动开发部");
        waitText(org, "李娜");
        View row = find(org.getWindow().getDecorView(), "李娜");
        while (row.findViewById(R.id.rce_contact_icon) == null) {
            row = (View) row.getParent();
        }
        driver.click(row.findViewById(R.id.rce_contact_icon));
        Activity detail = driver.follow(UserDetailActivity.class);
        waitText(detail, "li.na@corp.example");
        driver.back();
        clickText(org, "李娜");
        ChatActivity chat = driver.follow(ChatActivity.class);
        assertEquals("MDEP0002", chat.getIntent().getStringExtra(CommonConstant.ConversationConst.TARGET_ID));
    }

    private void waitText(Activity activity, String text) {
        driver.waitFor("\"" + text + "\" on " + activity.getClass().getSimpleName(),
                () -> find(activity.getWindow().getDecorView(), text) != null);
    }

    private void clickText(Activity activity, String text) {
        for (int i = 0; i < 40; i++) {
            driver.idle(); // a user's pause: rows bind their data late and drop a tap within 800 ms of the last
        }
        View view = find(activity.getWindow().getDecorView(), text);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        assertTrue("nothing to click for " + text, view != null);
        driver.click(view);
    }

    private static View find(View view, String text) {
        return AppDriver.findText(view, text);
    }
}
