/*
 * Text-emoticon tab: supplies its icon and a new AndroidTextEmotionController per call, which
 * enables BaseEmotionTab's recent-row refresh and string-resource insertion.
 */
package io.rong.imkit.feature.emoticon;

import android.content.Context;
import android.graphics.drawable.Drawable;

import io.rong.imkit.R;

/**
 * 带文字表情界面
 */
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
