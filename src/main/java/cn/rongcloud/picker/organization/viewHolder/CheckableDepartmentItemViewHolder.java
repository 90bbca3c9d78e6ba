/*
 * Binds one department row in a checkable organization picker and forwards its taps to two
 * listeners set from outside. update stores the item, fills in the name and member count, and
 * enables the next-level button only while the row is not checked. A container tap reports a check
 * or uncheck with the department ID and adapter position. A next-level tap asks to open the
 * department by ID and name.
 */
package cn.rongcloud.picker.organization.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.picker.OnCheckDepartItemListener;
import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.picker.viewHolder.CheckableItemViewHolder;

import io.rong.imkit.model.OrganizationMemberInfo;

/**
 * 部门列表项 ViewHolder
 *
 * <p>功能： - 显示部门信息（名称、成员数） - 支持选择 - 支持进入下一层级（查看子部门或成员）
 *
 * <p>主要组件： - portrait: 部门头像 - name: 部门名称 - desc: 成员数量描述 - nextLevel:
 * "查看下一级" 按钮
 */
public class CheckableDepartmentItemViewHolder
        extends CheckableItemViewHolder<OrganizationMemberInfo> implements View.OnClickListener {
    private ImageView portrait; // 部门头像
    private TextView name; // 部门名称
    private TextView desc; // 成员数量描述
    private TextView nextLevel; // "查看下一级" 按钮
    /**
     * Set by update and read by onClick and getBindItemId; it is null until the first bind, which
     * is why both of them check it.
     */
    private OrganizationMemberInfo organizationMemberInfo; // 部门数据
    private OnCheckDepartItemListener onCheckDepartItemListener; // 部门选择事件监听器
    private OnOrganizationItemClickListener onOrganizationItemClickListener; // 组织项点击事件监听器

    /**
     * 构造函数
     *
     * @param view 视图对象
     */
    public CheckableDepartmentItemViewHolder(View view) {
        super(view);
        portrait = view.findViewById(R.id.depart_portrait);
        name = view.findViewById(R.id.depart_name);
        desc = view.findViewById(R.id.depart_desc);
        // The member-count line is hidden at construction; update still fills in its text, so it
        // appears only if something changes its visibility.
        desc.setVisibility(View.GONE);
        // Only the container reports selection clicks; nextLevel gets or loses its listener on
        // each bind in update.
        view.findViewById(R.id.container).setOnClickListener(this);
        nextLevel = view.findViewById(R.id.nextLevelTextView);
    }

    /**
     * 设置部门选择事件监听器
     *
     * @param onCheckDepartItemListener 监听器对象
     */
    public void setOnCheckDepartItemListener(
            OnCheckDepartItemListener onCheckDepartItemListener) {
        this.onCheckDepartItemListener = onCheckDepartItemListener;
    }

    /**
     * 设置组织项点击事件监听器
     *
     * @param onOrganizationItemClickListener 监听器对象
     */
    public void setOnOrganizationItemClickListener(
            OnOrganizationItemClickListener onOrganizationItemClickListener) {
        this.onOrganizationItemClickListener = onOrganizationItemClickListener;
    }

    /**
     * 更新 ViewHolder 显示
     *
     * @param itemInfo 部门数据
     * @param status   选择状态
     */
    @Override
    public void update(OrganizationMemberInfo itemInfo, CheckStatus status, String selectedId) {
        super.update(itemInfo, status, selectedId);
        this.organizationMemberInfo = itemInfo;

        name.setText(itemInfo.getName());
        // The singular string is used for a total of 0 or 1 and the plural otherwise, but the
        // number shown is total minus executives: 5 members with 2 executives use the plural form
        // showing 3, while 1 member with 1 executive uses the singular form showing 0.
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

        // 根据选择状态设置 "查看下一级" 按钮的颜色和点击事件
        if (isToCheck()) {
            // An unchecked department can be opened, while a checked one loses its listener and
            // gets the hint colour; both branches set the listener and colour so a recycled row
            // carries nothing over.
            nextLevel.setOnClickListener(CheckableDepartmentItemViewHolder.this);
            nextLevel.setTextColor(
                    ContextCompat.getColor(itemView.getContext(), R.color.rce_change_text_blue));
        } else {
            nextLevel.setOnClickListener(null);
            nextLevel.setTextColor(
                    ContextCompat.getColor(itemView.getContext(), R.color.rce_change_text_hint));
        }
    }

    /**
     * 处理点击事件
     *
     * @param v 点击的视图
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nextLevelTextView) {
            // "查看下一级" 按钮点击事件
            if (onOrganizationItemClickListener != null
                    && organizationMemberInfo != null) {
                onOrganizationItemClickListener.onDepartItemClick(
                        organizationMemberInfo.getId(), organizationMemberInfo.getName());
            }
        } else if (v.getId() == R.id.container) {
            // 部门项容器点击事件
            if (onCheckDepartItemListener != null && organizationMemberInfo != null) {
                // Passes isToCheck(), so the listener learns the intended action: true while the
                // item is not checked.
                onCheckDepartItemListener.onCheckDepart(
                        organizationMemberInfo.getId(), isToCheck(), getAdapterPosition());
            }
        }
    }

    /**
     * 获取绑定项 ID
     *
     * @return 部门 ID
     */
    @Override
    public String getBindItemId() {
        // Returns an empty string when no item has been bound yet.
        if (organizationMemberInfo != null) return organizationMemberInfo.getId();
        return "";
    }

    /**
     * 判断点击后是否为选中操作（当前未选中时为 true）
     *
     * @return 是否为选中操作
     */
    @Override
    protected boolean isToCheck() {
        // True for every status except CHECKED, so a DISABLED department also reports a check
        // action when its container is tapped.
        return checkStatus != CheckStatus.CHECKED;
    }
}
