/*
 * Picks one of a fixed set of hex color strings at random, for use as a default portrait color.
 */
package cn.rongcloud.combine_bitmap.util;

import java.util.Random;

public class RandomUtil {

  private static String[] PORTRAIT_COLORS = new String[] { "#4273F6", "#885BEF", "#59C2AB" };

  public static String getDefaultPortraitColor() {
    // The bound is the array length, so the index always falls within the array, from 0 to 2.
    int position = new Random().nextInt(PORTRAIT_COLORS.length);
    return PORTRAIT_COLORS[position];
  }
}
