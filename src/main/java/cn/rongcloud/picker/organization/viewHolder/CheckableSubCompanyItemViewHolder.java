/*
 * Binds one sub-company row in a checkable organization picker: update loads the portrait, sets
 * the name and prepares a member-count text. Taps are split by view id. The check icon reports a
 * check or uncheck with the company ID and adapter position to one listener. The next-level button
 * asks another listener to open the company by ID and name. Both click paths read the item stored
 * by the latest update.
 */
package cn.rongcloud.picker.organization.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnSubCompanyItemClickListener;
import cn.rongcloud.picker.OnCheckSubCompanyItemListener;
import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.picker.viewHolder.CheckableItemViewHolder;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.OrganizationMemberInfo;

/**
 * 分公司列表项 ViewHolder
 *
 * <p>功能： - 显示分公司信息（图像、名称、成员数） - 支持选择 - 支持进入下一层级（查看子分公司或成员）
 *
 * <p>主要组件： - portrait: 分公司头像 - name: 分公司名称 - desc: 成员数量描述 - nextLevel:
 * "查看下一级" 按钮
 */
public class CheckableSubCompanyItemViewHolder
        extends CheckableItemViewHolder<OrganizationMemberInfo> implements View.OnClickListener {
    protected ImageView portrait; // 分公司头像
    protected TextView name; // 分公司名称
    protected TextView desc; // 成员数量描述
    private TextView nextLevel; // "查看下一级" 按钮
    private OrganizationMemberInfo organizationMemberInfo; // 组织成员数据
    private OnCheckSubCompanyItemListener onCheckOrganizationMemberListener; // 选择事件监听器
    private OnSubCompanyItemClickListener onSubCompanyItemClickListener; // 子公司项点击监听器

    /**
     * 构造函数
     *
     * @param view 视图对象
     */
    public CheckableSubCompanyItemViewHolder(View view) {
        super(view);
        portrait = view.findViewById(R.id.company_portrait);
        name = view.findViewById(R.id.company_name);
        desc = view.findViewById(R.id.company_desc);
        // The member-count line is hidden at construction; update still sets its text.
        desc.setVisibility(View.GONE);
        // Selection goes only through the check icon, not the whole row, and onClick recognises
        // that icon by the id check_iv.
        checkStatusImageView.setOnClickListener(this);
        nextLevel = view.findViewById(R.id.nextLevelTextView);
        // Unlike the department row, the next-level button is wired once here and stays clickable
        // whatever the check status.
        nextLevel.setOnClickListener(this);
    }

    /** 设置分公司选择事件监听器 */
    public void setOnCheckOrganizationMemberListener(
            OnCheckSubCompanyItemListener onCheckOrganizationMemberListener) {
        this.onCheckOrganizationMemberListener = onCheckOrganizationMemberListener;
    }

    /** 设置子公司项点击事件监听器 */
    public void setOnSubCompanyItemClickListener(
            OnSubCompanyItemClickListener onSubCompanyItemClickListener) {
        this.onSubCompanyItemClickListener = onSubCompanyItemClickListener;
    }

    /** 更新 ViewHolder 显示 */
    @Override
    public void update(OrganizationMemberInfo itemInfo, CheckStatus status, String selectedId) {
        super.update(itemInfo, status, selectedId);
        organizationMemberInfo = itemInfo;
        // Loads the portrait through the Glide-based engine, with rce_ic_my_organize as the
        // default drawable.
        GlideKitImageEngine.getInstance()
                .loadImage(
                        portrait.getContext(),
                        itemInfo.getPortraitUrl(),
                        R.drawable.rce_ic_my_organize,
                        portrait);
        name.setText(itemInfo.getName());
        // Same count rule as for departments: the 0-or-1 test uses the total, while the number
        // shown leaves out executives, so 2 members with 1 executive get the plural text showing
        // 1.
        if (itemInfo.getMemberCount() == 0 || itemInfo.getMemberCount() == 1) {
            desc.setText(
                    String.format(
                            itemView.getContext().getString(R.string.rce_member_count),
                            itemInfo.getMemberCount() - itemInfo.getExecutiveCount()));
        } else {
            desc.setText(
                    String.format(
                            itemView.getContext().getString(R.string.rce_member_count_plural),
                            itemInfo.getMemberCount() - itemInfo.getExecutiveCount()));
        }
    }

    /** 处理点击事件 */
    @Override
    public void onClick(View v) {
        // Both branches read organizationMemberInfo, so they rely on update having bound an item
        // first.
        if (v.getId() == R.id.nextLevelTextView) {
            if (onSubCompanyItemClickListener != null) {
                onSubCompanyItemClickListener.onSubCompanyItemClick(
                        organizationMemberInfo.getId(), organizationMemberInfo.getName());
            }
        } else if (v.getId() == R.id.check_iv) {
            if (onCheckOrganizationMemberListener != null) {
                // Reports the intended action from isToCheck together with the adapter position.
                onCheckOrganizationMemberListener.onCheckSubCompany(
                        organizationMemberInfo.getId(), isToCheck(), getAdapterPosition());
            }
        }
    }

    /** 获取绑定项 ID */
    @Override
    public String getBindItemId() {
        // Returns an empty string before any item is bound.
        if (organizationMemberInfo != null) return organizationMemberInfo.getId();
        return "";
    }

}
