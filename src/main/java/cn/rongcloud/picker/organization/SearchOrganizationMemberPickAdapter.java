/*
 * Extends OrganizationMemberPickAdapter so that rows using the checkable searchable staff layout
 * get a SearchCheckStaffItemViewHolder. Every other view type, all binding and all list updates go
 * to the parent adapter unchanged.
 */
package cn.rongcloud.picker.organization;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.picker.organization.viewHolder.SearchCheckStaffItemViewHolder;

import io.rong.imkit.model.BaseOrgMemberInfo;

import java.util.List;

public class SearchOrganizationMemberPickAdapter extends OrganizationMemberPickAdapter {

    public SearchOrganizationMemberPickAdapter(OrganizationMemberPickFragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public BaseItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is a layout resource id, which is why it can be passed straight to
        // inflate.
        if (viewType == R.layout.rce_searchx_fragment_base_checkable_orgainzation_staff_result_item) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            BaseItemViewHolder viewHolder = new SearchCheckStaffItemViewHolder(view);
            ((SearchCheckStaffItemViewHolder) viewHolder).setOnCheckStaffItemListener(onCheckStaffItemListener);
            return viewHolder;
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull BaseItemViewHolder holder, int position) {
        // Binding is fully delegated, including for the search holder type.
        super.onBindViewHolder(holder, position);

    }

    @Override
    protected void updateAdapterItems(List<BaseOrgMemberInfo> newList) {
        // Only delegates to the parent's list update.
        super.updateAdapterItems(newList);
    }
}
