/*
 * Receives item clicks, long presses and delete events from an inner emotion tab.
 */
package io.rong.imkit.feature.emoticon.innernew;

import android.view.View;

public interface IInnerEmotionTabItemClickListener {

    void onEmotionClick(int position);

    void onDeleteClick();

    void onEmotionLongClick(View view, int position);
}
