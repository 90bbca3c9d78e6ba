/*
 * Base RecyclerView adapter for one organization level. Subclasses turn the loaded member list
 * into ItemWrapper rows in items, and each row's own view type decides which holder it gets.
 * Callers set the click listeners and the manager id before passing members in, because
 * setOrganizationMemberInfos hands the list straight to updateAdapterItems. The caller notifies
 * the adapter afterwards.
 */
package cn.rongcloud.contactx.organization;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.contactx.common.OnSubCompanyItemClickListener;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.ItemWrapper;

import io.rong.imkit.model.BaseOrgMemberInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseOrganizationMemberAdapter extends RecyclerView.Adapter<BaseItemViewHolder> {

    protected List<ItemWrapper> items = new ArrayList<>();

    protected OnSubCompanyItemClickListener onSubCompanyItemClickListener;

    protected OnOrganizationItemClickListener onOrganizationItemClickListener;

    public void setOnSubCompanyItemClickListener(OnSubCompanyItemClickListener onSubCompanyItemClickListener) {
        this.onSubCompanyItemClickListener = onSubCompanyItemClickListener;
    }

    public void setOnOrganizationItemClickListener(OnOrganizationItemClickListener onOrganizationItemClickListener) {
        this.onOrganizationItemClickListener = onOrganizationItemClickListener;
    }

    public void setOrganizationMemberInfos(List<BaseOrgMemberInfo> organizationMemberInfos) {
        updateAdapterItems(organizationMemberInfos);
    }

    protected String currentOrgManagerId;
    /**
     * The fragment sets this before it loads the members, so updateAdapterItems can read it. If
     * the department lookup fails, it is cleared.
     */
    public void setOrganizationManagerId(String managerId) {
        currentOrgManagerId = managerId;
    }

    protected abstract void updateAdapterItems(List<BaseOrgMemberInfo> organizationMemberInfos);

    @Override
    public int getItemViewType(int position) {
        // The type comes from the wrapper stored at that position, so onCreateViewHolder receives
        // whatever type the subclass assigned; position must lie within items.
        return items.get(position).getViewType();
    }

    @Override
    public abstract BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    @Override
    public abstract void onBindViewHolder(BaseItemViewHolder holder, int position);

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return items == null ? 0 : items.size();
    }
}
