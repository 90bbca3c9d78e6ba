package com.quavetia.vpnclient.sdk.baselinesdk;

import java.util.List;

/**
 * 基线检测项 更新回调
 */
public interface BaselineItemsChangeCallback {

    /**
     * 基线检测列表已更新
     */
    void onChanged(List<BaselineItem> list);

}
