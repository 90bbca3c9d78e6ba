/*
 * Hosts the calendar sheet in ScheduleActivity without a login and submits three ranges through
 * its two CalendarFragment pages: reversed, too long, then valid. The listener fills picked only
 * on the valid submit, and the two refusals are read from the last toast.
 */
package cn.rongcloud.calendarpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import cn.rongcloud.common.AppStatusManager;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import com.brivario.schedule.schedule.ScheduleActivity;
import com.haibin.calendarview.Calendar;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.appserver.AppServer;

/** The date range of the cloud search: the end not before the start, the span within its limit. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SelectCalendarBottomSheetTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
        AppServer.stop();
    }

    /**
     * Returns year, 1-based month and day of month for the date that many days before now, the
     * form scrollToCalendar takes.
     */
    private static int[] daysAgo(int days) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, -days);
        return new int[] {c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1,
                c.get(java.util.Calendar.DAY_OF_MONTH)};
    }

    private static void pick(CalendarFragment page, int[] day) {
        page.scrollToCalendar(day[0], day[1], day[2]);
    }

    @Test
    public void aRangeIsHandedOnOnlyInOrderAndWithinItsLimit() {
        AppDriver.startServers();
        driver.app();
        AppStatusManager.getInstance().setAppStatus(AppStatusManager.AppStatusConstant.STATUS_NORMAL);
        Activity host = driver.start(new Intent(driver.app(), ScheduleActivity.class));
        Calendar[] picked = new Calendar[2];
        // The 10 is the span limit that the second toast reports.
        SelectCalendarBottomSheet sheet = new SelectCalendarBottomSheet(10);
        sheet.setCalendarListener((start, end) -> {
            picked[0] = start;
            picked[1] = end;
        });
        sheet.show(((FragmentActivity) host).getSupportFragmentManager(), "calendar");
        driver.idle();
        List<androidx.fragment.app.Fragment> pages = sheet.getChildFragmentManager().getFragments();
        CalendarFragment start = (CalendarFragment) pages.get(0);
        CalendarFragment end = (CalendarFragment) pages.get(1);

        pick(start, daysAgo(2));
        // Start 2 days ago and end 5 days ago puts the end before the start.
        pick(end, daysAgo(5));
        driver.click(sheet.getView().findViewById(R.id.btn_submit));
        assertEquals("结束日期不能早于开始日期", driver.lastToast());

        // 20 days ago to 5 days ago spans 15 days, over the limit of 10, so the listener is not
        // called and picked[0] stays null.
        pick(start, daysAgo(20));
        driver.click(sheet.getView().findViewById(R.id.btn_submit));
        assertTrue(driver.lastToast().startsWith("查询的时间范围不能超过10"));
        assertNull(picked[0]);

        // 9 to 5 days ago spans 4 days, so the listener receives both ends; only getDay, the day
        // of month, is compared.
        pick(start, daysAgo(9));
        driver.click(sheet.getView().findViewById(R.id.btn_submit));
        assertEquals(daysAgo(9)[2], picked[0].getDay());
        assertEquals(daysAgo(5)[2], picked[1].getDay());
    }
}
