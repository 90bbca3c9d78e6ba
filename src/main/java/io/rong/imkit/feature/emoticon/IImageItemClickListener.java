/*
 * ImgEmotionTab callbacks: a tap gives a scheme-prefixed local path, a long press gives the
 * emotion id.
 */
package io.rong.imkit.feature.emoticon;

import android.view.View;

public interface IImageItemClickListener {

    //点击事件
    void onImgEmotionClick(String path);

    void onDeleteClick();

    void onImgEmotionLongClick(View view, int position, long emotionId);
}
