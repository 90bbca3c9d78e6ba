/*
 * Loads emoji codes and their drawable resource ids from two parallel array resources and serves
 * them by position through IEmotionController. init fills a static map keyed by code and a list in
 * resource order, and every instance shares both, so init must run before any getter. init clears
 * both first, so calling it again rebuilds the table instead of appending to it.
 */
package io.rong.imkit.emoticon;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidImgEmotionController implements IEmotionController {
    private static Map<Integer, EmojiInfo> sEmojiMap = new HashMap<>();
    private static List<EmojiInfo> sEmojiList = new ArrayList<>();
    private static Context mContext;
    private static float density;


    public static void init(Context context) {
        mContext = context.getApplicationContext();
        sEmojiMap.clear();
        sEmojiList.clear();
        int[] emojiCodes = context.getResources().getIntArray(
                context.getResources().getIdentifier("rc_img_code", "array", context.getPackageName()));
        TypedArray emojiResources = context.getResources().obtainTypedArray(
                context.getResources().getIdentifier("rc_img_res", "array", context.getPackageName()));
        // The arrays are paired by index, so differing lengths stop init rather than pairing codes
        // with the wrong images.
        if (emojiCodes.length != emojiResources.length()) {
            throw new RuntimeException("Emoji resource init fail.");
        }
        // The pre-increment runs i from 0 to length-1. getResourceId yields -1 for an entry that
        // is not a resource.
        for (int i = -1; ++i < emojiCodes.length; ) {
            EmojiInfo emojiInfo = new EmojiInfo(emojiCodes[i], emojiResources.getResourceId(i, -1));
            // A repeated code overwrites its map entry but still adds another list entry.
            sEmojiMap.put(emojiCodes[i], emojiInfo);
            sEmojiList.add(emojiInfo);
        }
        density = context.getResources().getDisplayMetrics().density;
        // Returns the TypedArray to the system pool. Its values are not read after this.
        emojiResources.recycle();
    }

    public static List<EmojiInfo> getEmojiList() {
        return sEmojiList;
    }

    private static class EmojiInfo {
        int code;
        int resId;
        int strId;

        public EmojiInfo(int code, int resId) {
            this.code = code;
            this.resId = resId;
        }

        /**
         * init uses only the two-argument constructor, so strId stays 0 for every loaded entry.
         */
        public EmojiInfo(int code, int resId, int strId) {
            this.code = code;
            this.resId = resId;
            this.strId = strId;
        }
    }

    /**
     * Counts distinct codes in the map, while the other getters index the list. With duplicate
     * codes this is smaller than the list, and for example codes [1, 2, 1] give 2 here but three
     * positions.
     */
    @Override
    public int getEmojiSize() {
        return sEmojiMap.size();
    }

    @Override
    public int getEmojiCode(int position) {
        return sEmojiList.get(position).code;
    }

    @Override
    public int getEmojiStrId(int position) {
        return sEmojiList.get(position).strId;
    }

    @Override
    public int getEmojiDrawableId(Context context, int position) {
        return sEmojiList.get(position).resId;
    }

}
