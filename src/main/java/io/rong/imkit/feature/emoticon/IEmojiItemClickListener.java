/*
 * Callbacks for text insertion, image pick by path, delete, and image long press with an id.
 */
package io.rong.imkit.feature.emoticon;

import android.view.View;

public interface IEmojiItemClickListener {

    //点击事件
    void onTextEmotionClick(String strContent);

    void onImgEmotionClick(String path);

    void onDeleteClick();

    void onImgEmotionLongClick(View view, int position, long emotionId);

}
