package io.rong.imkit.feature.emoticon;

import android.content.Context;

/**
 * The emojis an emoticon tab shows, by index in the order of its grid, and what it remembers of
 * the ones picked (for a "recently used" row).
 */
public interface IEmotionController {
    int getEmojiSize();

    int getEmojiCode(int index);

    int getEmojiStrId(int index);

    int getEmojiDrawableId(Context context, int index);

    void addSelectedEmoji(Object emojiInfo);
}
