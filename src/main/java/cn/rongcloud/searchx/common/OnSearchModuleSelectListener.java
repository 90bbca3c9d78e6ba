package cn.rongcloud.searchx.common;

import android.view.View;

import cn.rongcloud.searchx.SearchableModule;

/**
 * A search category was picked on the portal; module is the module to search in.
 */
public interface OnSearchModuleSelectListener {
    void onSearchModuleSelected(View view, SearchableModule module);
}
