package cn.rongcloud.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The fast-tap filter keyed by a menu row's position: the menu sheet checks the row, and the chat plugin that listens
 * to it (video call, file, picture, location) checks the same key again within the same tap.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyBoardUtilTest {

    @Test
    public void theSameTapCheckedTwicePassesAndASecondTapWithin800MsIsFiltered() throws InterruptedException {
        assertFalse(KeyBoardUtil.isFastDoubleClick("0"));
        Thread.sleep(5); // the listener's check comes a few milliseconds later on a busy device
        assertFalse("the row's listener, in the same tap", KeyBoardUtil.isFastDoubleClick("0"));
        shadowOf(Looper.getMainLooper()).idle(); // the tap has been handled
        assertTrue("a second tap on the row", KeyBoardUtil.isFastDoubleClick("0"));
        assertFalse("a tap on another row", KeyBoardUtil.isFastDoubleClick("1"));
    }
}
