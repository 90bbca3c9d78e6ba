/*
 * Drives the app end to end under Robolectric. It seeds a "周报" message before login and sends
 * another once the IM connection is up, then reaches the cloud search page through the local
 * search screen. There it narrows the date range with the calendar sheet and checks that the cloud
 * search shows the empty layout without the first message. The helpers find the sheet among nested
 * fragments and scroll a calendar page to a day counted back from now.
 */
package cn.rongcloud.calendarpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.searchx.SearchCenterActivity;
import cn.rongcloud.searchx.cloud.CloudSearchCenterActivity;
import standin.appserver.AppServer;
import standin.im.ImServer;

/**
 * The cloud search's date chip opens the range picker; the range picked (three days ago to yesterday)
 * is the one searched, so a message of today that the default range finds is left out.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class CloudSearchDateRangeJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        // Closes the driver, then stops the app server, which this test starts inside its own
        // body.
        driver.close();
        AppServer.stop();
    }

    /**
     * Depth-first search through each fragment and, when it is not the sheet, its child fragments;
     * returns the first SelectCalendarBottomSheet found, or null when none has been added yet.
     */
    private static SelectCalendarBottomSheet sheet(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            SelectCalendarBottomSheet found = f instanceof SelectCalendarBottomSheet ? (SelectCalendarBottomSheet) f
                    : sheet(f.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Calendar.add rolls across month and year ends, so 3 days back from the 2nd of a month lands
     * in the previous month; MONTH is 0-based, hence the +1 for scrollToCalendar.
     */
    private static void pick(Fragment page, int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        ((CalendarFragment) page).scrollToCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void thePickedRangeIsTheOneSearched() {
        AppDriver.startServers();
        AppServer.grantPermission("g:cloud:search");
        assertNull(AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"季度周报已上传\"}"));
        Activity main = driver.loginToMain("13800000001");
        // The second message is sent only after ImServer reports MDEP0001 as the connected user.
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(ImServer.connectedUserId()));
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"周报收到了吗\"}");
        driver.waitFor("the conversation", () -> driver.texts(main).contains("李娜"));
        driver.click(driver.view(main, R.id.main_search));
        Activity search = driver.follow(SearchCenterActivity.class);
        EditText field = driver.view(search, R.id.et_search);
        driver.type(field, "周报");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        driver.waitFor("the cloud row", () -> driver.texts(search).contains("搜索云端聊天记录"));
        driver.clickText(search, "搜索云端聊天记录");
        Activity cloud = driver.follow(CloudSearchCenterActivity.class);
        TextView conversation = driver.view(cloud, R.id.tv_select_conversation);
        // The cloud page preselects a conversation; the test waits until it reads 李娜 before
        // opening the date chip.
        driver.waitFor("the latest conversation", () -> "李娜".contentEquals(conversation.getText()));

        TextView dates = driver.view(cloud, R.id.tv_select_date);
        driver.click(dates);
        SelectCalendarBottomSheet picker = sheet(((FragmentActivity) cloud).getSupportFragmentManager());
        // Child fragment 0 is used as the start page and 1 as the end page, giving the range three
        // days ago to yesterday.
        java.util.List<Fragment> pages = picker.getChildFragmentManager().getFragments();
        pick(pages.get(0), 3);
        pick(pages.get(1), 1);
        driver.click(picker.getView().findViewById(R.id.btn_submit));
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -3);
        // The chip text is split on the em dash and only the start half is compared, as
        // year/month/day without zero padding; for example, month index 0 shows as 1.
        assertEquals(from.get(Calendar.YEAR) + "/" + (from.get(Calendar.MONTH) + 1) + "/" + from.get(Calendar.DAY_OF_MONTH),
                dates.getText().toString().split("—")[0]);

        EditText cloudField = ((cn.rongcloud.search.SearchBarView) driver.view(cloud, R.id.search_bar)).getEditText();
        driver.type(cloudField, "周报");
        cloudField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The null check comes first because the empty layout may not be found until the search
        // has finished.
        driver.waitFor("no result", () -> cloud.findViewById(R.id.emptyLayout) != null
                && cloud.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE);
        assertEquals(false, driver.texts(cloud).contains("季度周报已上传"));
    }
}
