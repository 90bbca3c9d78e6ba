/*
 * Loads a table of integer emoji codes paired with drawable resource ids from two app array
 * resources into static state, then answers index-based lookups through the controller interface.
 * init must run first, and running it again clears and refills the same collections. Because the
 * state is static, every instance reads the same table.
 */
package io.rong.imkit.feature.emoticon;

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
        int[] codes =
                context.getResources()
                        .getIntArray(
                                context.getResources()
                                        .getIdentifier(
                                                "rc_img_code",
                                                "array",
                                                context.getPackageName()));
        TypedArray imgs =
                context.getResources()
                        .obtainTypedArray(
                                context.getResources()
                                        .getIdentifier(
                                                "rc_img_res",
                                                "array",
                                                context.getPackageName()));
        // The two arrays are paired by position, so equal lengths are required.
        if (codes.length != imgs.length()) {
            throw new RuntimeException("Emoji resource init fail.");
        }
        // Starting at -1 with a pre-increment visits indexes 0 through length-1.
        for (int i = -1; ++i < codes.length; ) {
            // An entry that is not a resource reference gets resource id -1.
            EmojiInfo emojiInfo = new EmojiInfo(codes[i], imgs.getResourceId(i, -1));
            // A repeated code overwrites its earlier map entry, while the list keeps both.
            sEmojiMap.put(codes[i], emojiInfo);
            sEmojiList.add(emojiInfo);
        }
        density = context.getResources().getDisplayMetrics().density;
        // Released only after the loop, since getResourceId cannot be used once recycled.
        imgs.recycle();
    }

    public static List<EmojiInfo> getEmojiList() {
        // Returns the same list that init clears and refills, not a copy.
        return sEmojiList;
    }

    @Override
    public int getEmojiSize() {
        // Counts distinct codes: with codes {5, 5, 7}, this gives 2 while the list holds 3.
        return sEmojiMap.size();
    }

    @Override
    public int getEmojiCode(int index) {
        // index must be between 0 and the list size minus one, or get throws
        // IndexOutOfBoundsException.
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
    public void addSelectedEmoji(Object index) {}

    private static class EmojiInfo {
        int code;
        int resId;
        int strId;

        public EmojiInfo(int code, int resId) {
            this.code = code;
            this.resId = resId;
        }

        public EmojiInfo(int code, int resId, int strId) {
            this.code = code;
            this.resId = resId;
            this.strId = strId;
        }
    }
}
