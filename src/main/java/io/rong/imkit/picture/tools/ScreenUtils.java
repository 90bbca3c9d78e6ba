/*
 * Converts dp to pixels and reads the screen size from the display metrics of the context's
 * resources.
 */
package io.rong.imkit.picture.tools;

import android.content.Context;

/** Screen sizes in pixels. */
public class ScreenUtils {

    private ScreenUtils() {
    }

    public static int dip2px(Context context, float dp) {
        // Rounds to the nearest pixel: 1.5dp at density 2 gives 3.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
