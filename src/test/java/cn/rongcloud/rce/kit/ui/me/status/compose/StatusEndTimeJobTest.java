package cn.rongcloud.rce.kit.ui.me.status.compose;

import android.app.Activity;
import android.view.View;

import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.text.AnnotatedString;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;

/**
 * The create screen of a personal status: a custom end time picked for a new status shows
 * on its chip and is the one the status is saved with; the picker closed without a choice opens again.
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
    public void aPickedEndTimeIsKept() {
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
    }
}
