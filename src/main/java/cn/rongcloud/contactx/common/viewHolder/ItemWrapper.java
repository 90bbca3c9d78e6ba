package cn.rongcloud.contactx.common.viewHolder;

/**
 * One row of a contacts list: the layout id that is its view type, and the value the row shows
 * (null for dividers).
 */
public class ItemWrapper<T> {

    private final int viewType;

    private final T itemValue;

    public ItemWrapper(int viewType, T itemValue) {
        this.viewType = viewType;
        this.itemValue = itemValue;
    }

    public int getViewType() {
        return viewType;
    }

    public T getItemValue() {
        return itemValue;
    }
}
