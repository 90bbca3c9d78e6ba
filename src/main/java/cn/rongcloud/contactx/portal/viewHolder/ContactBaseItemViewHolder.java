/*
 * Base row holder for the contact list: it finds the shared portrait and title views and registers
 * itself as the row's click listener.
 */
package cn.rongcloud.contactx.portal.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.widget.NoDoubleClickListener;

/**
 * 通讯录的Item ViewHolder基础类
 *
 * @param <T> 数据实体
 */
public abstract class ContactBaseItemViewHolder<T> extends BaseItemViewHolder<T> implements NoDoubleClickListener {

    /**
     * 头像控件
     */
    protected ImageView portraitImageView;

    /**
     * 名称控件
     */
    protected TextView titleTextView;


    public ContactBaseItemViewHolder(View itemView) {
        super(itemView);
        portraitImageView = itemView.findViewById(R.id.rce_portrait);
        titleTextView = itemView.findViewById(R.id.rce_title);
        // Registered here so every subclass receives clicks through onNoDoubleClick without wiring
        // them itself.
        itemView.setOnClickListener(this);
    }
}
