/*
 * Provides a text emotion tab for BaseEmotionTab, using the kaixin drawable as its icon and
 * returning a new AndroidTextEmotionController each time one is requested.
 */
package io.rong.imkit.emoticon;

import android.content.Context;
import android.graphics.drawable.Drawable;

import io.rong.imkit.R;

public class TextEmotionTab extends BaseEmotionTab {

    @Override
    public Drawable onEmotionTabDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.kaixin);
    }

    @Override
    public IEmotionController onEmotionController() {
        return new AndroidTextEmotionController();
    }
}
