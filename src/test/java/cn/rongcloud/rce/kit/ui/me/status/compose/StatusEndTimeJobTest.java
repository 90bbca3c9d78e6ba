package cn.rongcloud.rce.kit.ui.me.status.compose;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.text.AnnotatedString;

import com.xuexiang.xui.widget.picker.wheelview.WheelView;

import java.util.ArrayList;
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
import standin.appserver.AppServer;

/**
 * The create screen of a personal status: a custom end time picked for a new status shows
 * on its chip and is the one the status is saved with; the picker closed without a choice opens again. A day
 * of next year's that the picker lists after this year's (January 3) ends the status then.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StatusEndTimeJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void aPickedEndTimeIsKept() throws Exception {
        AppDriver.startServers();
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        driver.click(driver.view(main, R.id.ly_right_bar));
        Activity select = driver.follow(NewPersonalStatusSelectActivity.class);
        String add = select.getString(R.string.rce_adding_regular_status);
        driver.waitFor("the add entry", () -> driver.texts(select).contains(add));
        driver.clickText(select.getWindow().getDecorView(), add);
        Activity create = driver.follow(NewPersonalStatusCreateActivity.class);
        View screen = create.getWindow().getDecorView();
        String other = create.getString(R.string.qf_txt_other_time);
        driver.clickText(screen, other);
        driver.click(driver.dialogView(cn.rongcloud.common.R.id.tv_custom_nav_close));
        driver.clickText(screen, other);
        driver.click(driver.dialogView(cn.rongcloud.common.R.id.tv_custom_nav_confirm));
        String[] picked = new String[1];
        driver.waitFor("the picked time on its chip", () -> (picked[0] = driver.texts(create).stream()
                .filter(t -> t.matches("\\d\\d月\\d\\d日 \\d\\d:\\d\\d")).findFirst().orElse(null)) != null);
        ((kotlin.jvm.functions.Function1<AnnotatedString, ?>) StatusEmojiJobTest.textField(screen).getConfig()
                .get(SemanticsActions.INSTANCE.getSetText()).getAction())
                .invoke(new AnnotatedString("外出中", new ArrayList<>(), new ArrayList<>()));
        driver.idle();
        driver.clickText(screen, create.getString(R.string.rce_save));
        driver.waitFor("the status listed with the picked time", () -> create.isFinishing()
                && driver.texts(select).stream().anyMatch(t -> t.contains(picked[0])));

        driver.clickText(select.getWindow().getDecorView(), add);
        Activity next = driver.follow(NewPersonalStatusCreateActivity.class);
        View nextScreen = next.getWindow().getDecorView();
        driver.clickText(nextScreen, other);
        WheelView days = driver.dialogView(cn.rongcloud.common.R.id.wheel_month_and_date);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // the days of this year come first, then next year's from January 1: January 3 is two after it
        turnTo(days, Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_YEAR) + 2);
        driver.click(driver.dialogView(cn.rongcloud.common.R.id.tv_custom_nav_confirm));
        driver.waitFor("January 3 on its chip", () -> driver.texts(next).stream().anyMatch(t -> t.startsWith("01月03日 ")));
        ((kotlin.jvm.functions.Function1<AnnotatedString, ?>) StatusEmojiJobTest.textField(nextScreen).getConfig()
                .get(SemanticsActions.INSTANCE.getSetText()).getAction())
                .invoke(new AnnotatedString("年假中", new ArrayList<>(), new ArrayList<>()));
        driver.idle();
        driver.clickText(nextScreen, next.getString(R.string.rce_save));
        driver.waitFor("the status saved to end on January 3 of next year", () -> {
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(AppServer.statusEnd("MDEP0001", "年假中"));
            return next.isFinishing() && end.get(Calendar.YEAR) == year + 1 && end.get(Calendar.MONTH) == Calendar.JANUARY
                    && end.get(Calendar.DAY_OF_MONTH) == 3;
        });
    }

    /** Drags the wheel up, a swipe at a time as a finger does, until it shows the item at this index. */
    private void turnTo(WheelView wheel, int index) throws InterruptedException {
        driver.idle();
        if (!wheel.isShown() || wheel.getHeight() <= 0) {
            throw new AssertionError("the wheel is not on the screen");
        }
        float x = wheel.getWidth() / 2f;
        while (wheel.getCurrentItem() != index) {
            long t = SystemClock.uptimeMillis();
            float y = wheel.getHeight() - 1;
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            while (y > 1 && wheel.getCurrentItem() != index) {
                y -= 5;
                wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
        Thread.sleep(1000); // as a finger takes: the confirm button drops a tap within 800 ms of its last one
        driver.idle();
    }
}
