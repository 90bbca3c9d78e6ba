/*
 * Shows a collection of emoji entries with a single item layout, where each row only puts the
 * entry's resId into one image view. No click handling is set up in this adapter.
 */
package cn.rongcloud.rce.kit.ui.me.status.adapter;

import android.content.Context;
import android.widget.ImageView;

import cn.rongcloud.rce.kit.R;

import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.feature.emoticon.AndroidTextEmotionController;

import java.util.Collection;

/**
 * 类说明 表情选择器适配器
 */
public class PersonalStatusEmotionSelectAdapter extends BaseRecyclerAdapter<AndroidTextEmotionController.EmojiInfo> {
    private final Context context;

    public PersonalStatusEmotionSelectAdapter(Context context, Collection<AndroidTextEmotionController.EmojiInfo> dataSource) {
        super(dataSource);
        this.context = context;
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        return R.layout.adapter_item_personal_status_emotion;
    }

    @Override
    protected void bindData(RecyclerViewHolder holder, int position, AndroidTextEmotionController.EmojiInfo data) {
        ImageView imageView = holder.findViewById(R.id.iv_status_icon);
        // resId is used directly as a drawable resource, so each entry must carry a valid one.
        imageView.setImageResource(data.resId);
    }

}
