/*
 * Callback that receives a view and the search module selected through it.
 */
package cn.rongcloud.searchx.common;

import android.view.View;

import cn.rongcloud.searchx.SearchableModule;

public interface OnSearchModuleSelectWithResultListener {

    void onSearchModuleSelectedWithResult(View v, SearchableModule module);
}
