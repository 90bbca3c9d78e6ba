/*
 * Binds one department row in an organization list. `update` first sets the row background from
 * the item's bg type. It then asks `OrganizationTask` for the department by id and fills the
 * portrait, name and member count when the answer arrives on the UI thread. A new token object per
 * bind lets a late answer for an earlier item be dropped. The loaded `DepartmentInfo` is what the
 * click handler, registered on the whole item view, passes to the listener.
 */
package cn.rongcloud.contactx.organization.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.BaseOrgMemberInfo;
import io.rong.imkit.model.DepartmentInfo;
import io.rong.imkit.rcelib.OrganizationTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

/**
 * 部门 item 布局
 */
public class DepartmentItemViewHolder extends BaseItemViewHolder<BaseOrgMemberInfo> implements NoDoubleClickListener {
    // item 根布局
    protected RelativeLayout container;
    // 头像
    protected ImageView portrait;
    // 名称
    protected TextView name;
    // 描述
    protected TextView desc;

    /**
     * Holds the result of the lookup for the bound item. It stays null until that lookup returns,
     * and clicks are ignored while it is null.
     */
    private DepartmentInfo department;
    /**
     * Identity token of the latest bind: each `update` stores a new Object here, and a callback
     * whose captured token is not this one belongs to an older bind and is ignored.
     */
    private Object pendingLookup;
    private OnOrganizationItemClickListener onOrganizationItemClickListener;


    public DepartmentItemViewHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.department_item_root);
        portrait = itemView.findViewById(R.id.depart_portrait);
        name = itemView.findViewById(R.id.depart_name);
        desc = itemView.findViewById(R.id.depart_desc);
        // The description starts hidden; `update` writes the member count into it but does not
        // change its visibility.
        desc.setVisibility(View.GONE);
        itemView.setOnClickListener(this);
    }


    public void setOnOrganizationItemClickListener(OnOrganizationItemClickListener onOrganizationItemClickListener) {
        this.onOrganizationItemClickListener = onOrganizationItemClickListener;
    }

    @Override
    public void update(BaseOrgMemberInfo organizationMemberDto, String chatManageId) {
        updateRootViewBg(organizationMemberDto);

        // Cleared before the lookup starts, so that while the new answer is pending a click cannot
        // report the department from the previous bind.
        department = null;
        final Object lookup = new Object();
        pendingLookup = lookup;
        OrganizationTask.getInstance().getDepartmentInfo(organizationMemberDto.getId(), new SimpleResultCallback<DepartmentInfo>() {
            @Override
            public void onSuccessOnUiThread(DepartmentInfo departmentInfo) {
                // Example: the row is bound to A and then rebound to B before A's answer arrives;
                // `pendingLookup` now holds B's token, so A's result returns here and the row is
                // left to B.
                if (pendingLookup != lookup) {
                    return;
                }
                department = departmentInfo;
                GlideKitImageEngine.getInstance().loadImage(portrait.getContext(), departmentInfo.getPortraitUrl(), R.drawable.rce_ic_tab_team, portrait);
                name.setText(departmentInfo.getName());
                // Counts 0 and 1 take the singular string and anything else the plural one; e.g. 5
                // members formats rce_member_count_plural with 5.
                if (departmentInfo.getMemberCount() == 0 || departmentInfo.getMemberCount() == 1) {
                    desc.setText(String.format(itemView.getContext().getString(R.string.rce_member_count), departmentInfo.getMemberCount()));
                } else {
                    desc.setText(String.format(itemView.getContext().getString(R.string.rce_member_count_plural), departmentInfo.getMemberCount()));
                }
            }
        });
    }

    private void updateRootViewBg(BaseOrgMemberInfo organizationMemberDto) {
        // Types 1, 2 and 3 each pick a background drawable; any other value gives a plain opaque
        // white colour (0xffffffff in ARGB).
        switch (organizationMemberDto.getBgType()) {
            case 1:
                container.setBackgroundResource(R.drawable.bg_ffffff_top_16);
                break;
            case 2:
                container.setBackgroundResource(R.drawable.bg_ffffff_bottom_16);
                break;
            case 3:
                container.setBackgroundResource(R.drawable.bg_ffffff_16);
                break;
            default:
                container.setBackgroundColor(0xffffffff);
                break;
        }
    }

    @Override
    public void onNoDoubleClick(View v) {
        // department is null until getDepartmentInfo has succeeded for the bound item.
        if (onOrganizationItemClickListener != null && department != null) {
            onOrganizationItemClickListener.onDepartItemClick(department.getId(), department.getName());
        }
    }
}
