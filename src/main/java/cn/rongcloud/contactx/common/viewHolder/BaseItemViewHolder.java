/*
 * Base for list view holders that bind one item of type T, given the current search highlight
 * text. The nested interfaces let a holder also take an ItemWrapper, with or without a
 * CheckStatus.
 */
package cn.rongcloud.contactx.common.viewHolder;

import android.view.View;

import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.searchx.viewHolder.BaseSearchResultViewHolder;

public abstract class BaseItemViewHolder<T> extends BaseSearchResultViewHolder {

    public BaseItemViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void update(T t, String searchHintText);

    public String getBindItemId(){
        return "";
    }

    public interface Checkable{

        void update(ItemWrapper itemWrapper, CheckStatus checkStatus);
    }

    public interface Clickable{

        void update(ItemWrapper itemWrapper);
    }
}
