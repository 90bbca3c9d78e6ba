package cn.rongcloud.rce.kit.ai.remind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import androidx.startup.InitializationProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.common.bean.RemindableMeeting;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.StartJobsTest;
import cn.rongcloud.rce.kit.ui.web.AiRecordWebBridgeActivity;
import cn.rongcloud.widget.AiMinutesRemindDialog;
import standin.appserver.AppServer;

/**
 * After login the main screen gathers today's meetings; one about to start (here: starting this minute)
 * brings up the reminder to record it, whose button opens the AI-minutes page. The phone is in China's time zone,
 * where the server keeps its schedules' wall times.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AiMinutesRemindJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
        AppServer.stop();
    }

    @Test
    public void aMeetingAboutToStartBringsUpTheReminder() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        AppDriver.startServers();
        AppServer.grantPermission("aiminutes");
        // As the system does at process start: the manifest's startup provider attaches the process lifecycle.
        Robolectric.setupContentProvider(InitializationProvider.class, "cn.rongcloud.rce.kit.androidx-startup");
        Date now = new Date();
        AppServer.saveScheduleAs("MDEP0002", "方案评审", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now),
                new SimpleDateFormat("HH:mm", Locale.CHINA).format(now), "24:00", "MDEP0001");
        driver.loginToMain(StartJobsTest.MOBILE);

        driver.waitFor("the reminder", () -> driver.dialog() instanceof AiMinutesRemindDialog);
        Dialog remind = driver.dialog();
        assertEquals("方案评审", String.valueOf(
                ((android.widget.TextView) remind.findViewById(R.id.popup_dialog_remind_title)).getText()));
        driver.click(remind.findViewById(R.id.popup_dialog_remind_button_ok));
        Intent page = driver.nextStarted();
        while (page != null && !AiRecordWebBridgeActivity.class.getName().equals(page.getComponent().getClassName())) {
            page = driver.nextStarted();
        }
        assertTrue(page.getStringExtra("web_url").endsWith("/miniapps/ai-minutes"));
        assertEquals("方案评审", ((RemindableMeeting) page.getSerializableExtra("aiLingJiTag")).title);
    }
}
