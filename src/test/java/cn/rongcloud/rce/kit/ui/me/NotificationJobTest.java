/*
 * Flips the show-push-content switch in the notification options, then asks the IM SDK directly
 * for its push-content status, which must match the switch's new state. The switch's starting
 * value is read rather than assumed, so the test holds whichever way it starts.
 */
package cn.rongcloud.rce.kit.ui.me;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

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
import io.rong.imlib.RongIMClient;

/** The notification options; turning "show push content" over reaches the IM SDK. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class NotificationJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
        driver.app();
    }

    @Test
    public void showPushContentSwitchReachesTheSdk() {
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        driver.click(driver.view(main, R.id.item_settings));
        driver.click(driver.view(driver.follow(SettingActivity.class), R.id.liv_setting_notification));
        Activity options = driver.follow(SetNotificationActivity.class);
        // The row is a compound layout; the toggle itself is its inner switch_button view.
        CompoundButton detail = driver.view(options, R.id.lisBtn_notification_detail).findViewById(R.id.switch_button);
        boolean before = detail.isChecked();
        driver.click(detail);
        assertEquals(!before, detail.isChecked());
        // A one-element array lets the anonymous callback store its answer, since a local captured
        // by an inner class must be effectively final.
        Boolean[] shown = new Boolean[1];
        RongIMClient.getInstance().getPushContentShowStatus(new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean show) {
                shown[0] = show;
            }

            // An error leaves the slot null, so the wait below never sees an answer.
            @Override
            public void onError(RongIMClient.ErrorCode code) {
            }
        });
        driver.waitFor("the SDK's answer", () -> shown[0] != null);
        assertEquals(!before, shown[0]);
    }
}
