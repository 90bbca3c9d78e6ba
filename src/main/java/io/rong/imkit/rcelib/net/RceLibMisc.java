/*
 * Keeps one app-wide portrait generator in a static field. The setter stores it and the getter
 * returns it, so the getter returns null until a generator has been set.
 */
package io.rong.imkit.rcelib.net;

import android.graphics.Bitmap;

public class RceLibMisc {

    private static CustomPortraitGenerator mPortraitGenerator;

    /**
     * 定制化头像。
     *
     * @param portraitGenerator 头像生成协议
     */
    public static void setCustomPortraitGenerator(CustomPortraitGenerator portraitGenerator) {
        // Each call replaces the previous generator, and passing null removes it.
        mPortraitGenerator = portraitGenerator;
    }

    public static CustomPortraitGenerator getCustomPortraitGenerator() {
        return mPortraitGenerator;
    }

    /**
     * 头像生成协议，根据id，name，size 生成头像。
     */
    public interface CustomPortraitGenerator {
        Bitmap getPortrait(String id, String name, int size);
    }

}
