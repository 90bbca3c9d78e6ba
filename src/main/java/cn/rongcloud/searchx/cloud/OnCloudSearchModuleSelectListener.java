/*
 * Callback receiving a clicked view together with the portal's default search module.
 */
package cn.rongcloud.searchx.cloud;

import android.view.View;

/**
 * 云搜索类型切换监听接口
 */
public interface OnCloudSearchModuleSelectListener {
    void onSearchModuleSelected(View view, CloudSearchableModule defaultSearchModule);
}
