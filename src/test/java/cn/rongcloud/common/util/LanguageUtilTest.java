/*
 * Exercises the LanguageUtil singleton against the Robolectric application. It sets a locale,
 * reads it back and resolves app_name through changeContext, and it looks up display names by tag.
 * The second test uses the same instance and does not call init.
 */
package cn.rongcloud.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.kit.R;

/** The language choice that the settings screen stores and every screen's context applies. */
@RunWith(RobolectricTestRunner.class)
public class LanguageUtilTest {

    @Test
    public void chosenLanguageIsStoredAndAppliedToTheAppsResources() {
        Context app = RuntimeEnvironment.getApplication();
        LanguageUtil util = LanguageUtil.getInstance();
        // init with the application runs before any setLocale.
        util.init(app);
        assertTrue(util.setLocale(Locale.forLanguageTag("zh-CN")));
        assertTrue(util.isChinaLocale());
        assertEquals("企业通讯", util.changeContext(app).getString(R.string.app_name));

        assertTrue(util.setLocale(Locale.forLanguageTag(LanguageUtil.LANGUAGE_TAG_EN)));
        assertEquals("en-US", util.getLocale().toLanguageTag());
        assertFalse(util.isChinaLocale());
        assertEquals("Enterprise Messenger", util.changeContext(app).getString(R.string.app_name));

        // The return value for zh-TW is not checked; the stored tag becomes zh-CN, and app_name
        // stays Chinese.
        util.setLocale(Locale.forLanguageTag("zh-TW"));
        assertEquals("zh-CN", util.getLanguageTag());
        assertEquals("企业通讯", util.changeContext(app).getString(R.string.app_name));
    }

    @Test
    public void languageNamesMatchTagsTheWayTheSettingsListReadsThem() {
        LanguageUtil util = LanguageUtil.getInstance();
        // zh-HK finds the 简体中文 entry, while bare "en" and the empty tag both return null.
        assertEquals("简体中文", util.getLocaleLanguageString("zh-HK").firstLevelTitle);
        assertNull(util.getLocaleLanguageString("en"));
        assertNull(util.getLocaleLanguageString(""));
    }
}
