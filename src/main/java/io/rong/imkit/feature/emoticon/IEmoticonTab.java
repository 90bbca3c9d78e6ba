package io.rong.imkit.feature.emoticon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 表情界面接口
 */
public interface IEmoticonTab {

    //返回表情tab的图标
    Drawable obtainTabDrawable(Context context);

    //返回单个表情tab的Pager（可以是view）
    View obtainTabPager(Context context);

    //返回表情EmotionController
    IEmotionController obtainEmotionController();

    //表情tab被选中
    void onTableSelected(int position);
}
