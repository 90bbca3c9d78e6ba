/*
 * Extends the general emoticon tab with an icon URL, a page view, a per-tab emotion controller and
 * a tab-selection callback.
 */
package io.rong.imkit.feature.emoticon.innernew;

import android.content.Context;
import android.view.View;

import io.rong.imkit.feature.emoticon.IEmoticonTab;

public interface IInnerEmoticonTab extends IEmoticonTab {

    String obtainTabIconUrl(Context context);

    View obtainTabPager(Context context);

    IInnerEmotionController obtainInnerEmotionController();

    void onTableSelected(int position);
}
