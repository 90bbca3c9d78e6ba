/*
 * Checkable staff search module limited to the user's friends. search asks FriendTask for friends
 * matching the keyword and reports the list to the search manager. Rows are bound with the
 * checkable staff item holder, plus a footer holder for the more-button row. The category label is
 * the "my friends" string.
 */
package cn.rongcloud.picker.search;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contact.R;
import cn.rongcloud.searchx.viewHolder.FootViewHolder;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.rcelib.FriendTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

import java.util.ArrayList;
import java.util.List;

public class CheckableFriendSearchModule extends CheckableStaffSearchModule {

    public CheckableFriendSearchModule(String[] exceptIdArray) {
        super(exceptIdArray);
    }

    @Override
    public void search(final String keyword) {
        // 此模块为"我的好友"，需要查询好友列表
        FriendTask.getInstance().searchFriendsWithName(
                keyword,
                new SimpleResultCallback<List<SearchStaffInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<SearchStaffInfo> list) {
                        searchManager.onModuleSearchComplete(
                                CheckableFriendSearchModule.this,
                                keyword,
                                list);
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode rceErrorCode) {
                        // The parent's failure handling runs first, then the empty result is
                        // reported.
                        super.onFailOnUiThread(rceErrorCode);
                        searchManager.onModuleSearchComplete(
                                CheckableFriendSearchModule.this,
                                keyword,
                                new ArrayList<SearchStaffInfo>());
                    }
                });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, SearchStaffInfo viewBean, boolean showMoreButton) {
        // Any holder that is not a footer is cast to CheckableStaffItemViewHolder, so any other
        // holder type would throw ClassCastException.
        if (holder instanceof FootViewHolder) {
            ((FootViewHolder) holder).update(showMoreButton);
        } else {
            ((CheckableStaffItemViewHolder) holder).update(viewBean);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View convertView, int viewType, List dataList) {
        // viewType is a layout id. Ids other than these two return null.
        if (viewType == R.layout.rce_searchx_fragment_base_checkable_result_item) {
            return new CheckableStaffItemViewHolder(convertView);
        } else if (viewType == R.layout.rce_searchx_item_footview) {
            return new FootViewHolder(convertView, dataList);
        }
        return null;
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getResources().getString(R.string.rce_contact_my_friends);
    }

    protected class CheckableFriendViewHolder extends CheckableStaffItemViewHolder {

        public CheckableFriendViewHolder(View itemView) {
            super(itemView);
        }

    }

}
