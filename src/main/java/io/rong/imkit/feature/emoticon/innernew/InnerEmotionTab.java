/*
 * Concrete inner emotion tab that adds only a settable icon URL. Generic IEmoticonTab hooks return
 * null, so display comes from the inherited inner pager.
 */
package io.rong.imkit.feature.emoticon.innernew;

import android.content.Context;
import android.graphics.drawable.Drawable;

import io.rong.imkit.feature.emoticon.IEmotionController;

public class InnerEmotionTab extends BaseInnerEmotionTab {

    private String tabIconUrl;

    public void setTabIconUrl(String tabIconUrl) {
        this.tabIconUrl = tabIconUrl;
    }

    @Override
    public String obtainTabIconUrl(Context context) {
        // Returns null until setTabIconUrl has been called.
        return tabIconUrl;
    }

    @Override
    public IEmotionController obtainEmotionController() {
        return null;
    }

    @Override
    public Drawable obtainTabDrawable(Context context) {
        return null;
    }

}
