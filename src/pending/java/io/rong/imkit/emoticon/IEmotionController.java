/*
 * Index-based access to an emoticon set: its size and each entry's code, string and image ids.
 */
package io.rong.imkit.emoticon;

import android.content.Context;

public interface IEmotionController {
    public int getEmojiSize();
    public int getEmojiCode(int index);
    public int getEmojiStrId(int index);
    public int getEmojiDrawableId(Context context, int index);
}
