/*
 * Callback fired with the pendant item a user picks.
 */
package cn.rongcloud.rce.kit.ui.me.pendants;

import cn.rongcloud.common.bean.TabPendantsItemBean;

public interface OnSelectItemListener {
    void onSelectItem(TabPendantsItemBean item);
}
