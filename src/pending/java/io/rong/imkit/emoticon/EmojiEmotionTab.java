/*
 * Emoji picker tab: supplies the tab icon and an emoji controller, whose code points the base tab
 * turns into text on click.
 */
package io.rong.imkit.emoticon;

import android.content.Context;
import android.graphics.drawable.Drawable;

import io.rong.imkit.R;

public class EmojiEmotionTab extends BaseEmotionTab {

    @Override
    public Drawable onEmotionTabDrawable(Context context){
        return context.getResources().getDrawable(R.drawable.rc_tab_emoji);
    }

    @Override
    public IEmotionController onEmotionController(){
        return new AndroidEmojiEmotionController();
    }
}
