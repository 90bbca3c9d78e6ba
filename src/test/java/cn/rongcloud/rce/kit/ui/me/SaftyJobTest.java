/*
 * Walks from the settings to the safety screen, waits for the password state the server reports,
 * then turns on the fingerprint switch, which opens password verification. A wrong password must
 * be refused with a toast while the verify screen stays open, and the right one must close it with
 * the success message.
 */
package cn.rongcloud.rce.kit.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;

import org.junit.After;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import com.brivario.password.PasswordVerifyActivity;

/**
 * Safety settings show the password set on the server; turning on the fingerprint first asks
 * for the safety password, which the server refuses when wrong and accepts when right.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class SaftyJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
        driver.app();
    }

    /**
     * Biometric hardware is reported as able to authenticate before login, so the fingerprint
     * option is offered as usable.
     */
    @Test
    public void fingerprintAsksForThePasswordAndAWrongOneIsRefused() {
        ((ShadowBiometricManager) Shadow.extract(driver.app().getSystemService(BiometricManager.class)))
                .setCanAuthenticate(true);
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        driver.click(driver.view(main, R.id.item_settings));
        driver.click(driver.view(driver.follow(SettingActivity.class), R.id.liv_setting_safty));
        Activity safety = driver.follow(SaftyActivity.class);
        // 已设置 is the password-set label, and the screen fills it only after the server answers.
        driver.waitFor("the password state", () -> driver.texts(safety).contains("已设置"));
        driver.click(driver.view(safety, R.id.view_switch_fingure).findViewById(R.id.switch_button));
        Activity verify = driver.follow(PasswordVerifyActivity.class);
        driver.type(driver.view(verify, R.id.passwordInput), "111111");
        // The server checks the wrong password; the wait ends on its refusal toast.
        driver.waitFor("the refusal", () -> "安全密码错误，请重新输入".equals(driver.lastToast()));
        assertFalse(verify.isFinishing());
        // Typing again into the same field is enough to retry, because the screen was shown above
        // to stay open.
        driver.type(driver.view(verify, R.id.passwordInput), "123456");
        driver.waitFor("the password screen to close", verify::isFinishing);
        assertEquals(verify.getString(R.string.qf_txt_safe_password_verify_success), driver.lastToast());
    }
}
