/*
 * Holds one shared static table of emojis. init fills it from three resource arrays looked up by
 * name in the app's package, and the IEmotionController getters read it by index, so init must run
 * before the getters have anything to return.
 */
package io.rong.imkit.feature.emoticon;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The Unicode emojis (rc_emoji_code, drawn with rc_emoji_res, described by rc_emoji_description), in the
 * order of the arrays. A tap on one inserts its code point as text.
 */
public class AndroidEmojiEmotionController implements IEmotionController {

    private static final List<EmojiInfo> sEmojiList = new ArrayList<>();

    /** Reads the tables from the resources; a repeated call reads them again. */
    public static void init(Context context) {
        // Clearing first makes a second init replace the table rather than append to it.
        sEmojiList.clear();
        int[] codes = context.getResources().getIntArray(
                context.getResources().getIdentifier("rc_emoji_code", "array", context.getPackageName()));
        TypedArray images = context.getResources().obtainTypedArray(
                context.getResources().getIdentifier("rc_emoji_res", "array", context.getPackageName()));
        TypedArray descriptions = context.getResources().obtainTypedArray(
                context.getResources().getIdentifier("rc_emoji_description", "array", context.getPackageName()));
        // The count is the shorter of the code and image arrays, and descriptions may run short
        // and then give -1; e.g. 80 codes, 78 images and 70 descriptions yield 78 entries, the
        // last 8 without a description.
        for (int i = 0; i < codes.length && i < images.length(); i++) {
            sEmojiList.add(new EmojiInfo(codes[i], images.getResourceId(i, -1),
                    i < descriptions.length() ? descriptions.getResourceId(i, -1) : -1));
        }
        // TypedArrays are shared platform objects and must be recycled once read.
        images.recycle();
        descriptions.recycle();
    }

    @Override
    public int getEmojiSize() {
        return sEmojiList.size();
    }

    @Override
    public int getEmojiCode(int index) {
        // Each getter expects an index below getEmojiSize; a larger one makes the list throw.
        return sEmojiList.get(index).code;
    }

    @Override
    public int getEmojiStrId(int index) {
        return sEmojiList.get(index).strId;
    }

    @Override
    public int getEmojiDrawableId(Context context, int index) {
        return sEmojiList.get(index).resId;
    }

    @Override
    public void addSelectedEmoji(Object emojiInfo) {
    }

    private static class EmojiInfo {
        final int code;
        final int resId;
        final int strId;

        EmojiInfo(int code, int resId, int strId) {
            this.code = code;
            this.resId = resId;
            this.strId = strId;
        }
    }
}
