/*
 * Character-emoji tab: supplies the emoji tab icon and a new AndroidEmojiEmotionController on each
 * call, so BaseEmotionTab takes its character-emoji click branch.
 */
package io.rong.imkit.feature.emoticon;

import android.content.Context;
import android.graphics.drawable.Drawable;

import io.rong.imkit.R;

/**
 * 无文字Emoji表情界面
 */
public class EmojiEmotionTab extends BaseEmotionTab {

    @Override
    public Drawable onEmotionTabDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.rc_tab_emoji);
    }

    @Override
    public IEmotionController onEmotionController() {
        return new AndroidEmojiEmotionController();
    }
}
