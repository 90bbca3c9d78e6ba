/*
 * Callback the pendant grids use to report a tapped item.
 */
package cn.rongcloud.pendant;

import cn.rongcloud.common.bean.TabPendantsItemBean;

public interface OnSelectItemListener {

    void onSelectItem(TabPendantsItemBean localBean);
}
