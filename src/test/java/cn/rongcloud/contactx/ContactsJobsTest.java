package cn.rongcloud.contactx;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

    /** Jobs 1-3: the contacts tab shows the company, a department opens down to a colleague, whose profile opens. */
    @Test
    public void browseOrganisationToColleague() {
        driver.click(driver.view(main, R.id.tiiv_contact));
        waitText(main, "示例科技");
        clickText(main, "研发中心");
        Activity org = driver.follow(OrganizationMemberActivity.class);
        waitText(org, "移动开发部");
        clickText(org, "移动开发部");
        waitText(org, "李娜");
        clickText(org, "李娜");
        Activity detail = driver.follow(UserDetailActivity.class);
        waitText(detail, "移动开发经理");
    }

    private void waitText(Activity activity, String text) {
        driver.waitFor("\"" + text + "\" on " + activity.getClass().getSimpleName(),
                () -> find(activity.getWindow().getDecorView(), text) != null);
    }

    private void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        assertTrue("nothing to click for " + text, view != null);
        driver.click(view);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
