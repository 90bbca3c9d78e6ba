/*
 * Row for one department in the organization list: it binds the display name and hides the divider
 * under the last row. A tap reports the department's id and name to the listener.
 */
package cn.rongcloud.contactx.portal.viewHolder;

import android.view.View;
import android.widget.ImageView;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.contactx.portal.ContactDepartItemInfo;

/**
 * 组织目录Item ViewHolder
 */
public class OrganizationItemViewHolder extends ContactBaseItemViewHolder<ContactDepartItemInfo> {
    private ContactDepartItemInfo info;
    private View divider;
    private ImageView portrait;
    private OnOrganizationItemClickListener onOrganizationItemClickListener;
    private final View mItemView;

    public void setOnOrganizationItemClickListener(OnOrganizationItemClickListener onOrganizationItemClickListener) {
        this.onOrganizationItemClickListener = onOrganizationItemClickListener;
    }

    public OrganizationItemViewHolder(View itemView) {
        super(itemView);
        this.mItemView = itemView;
        divider = itemView.findViewById(R.id.rce_divider);
        portrait = itemView.findViewById(R.id.rce_portrait);

    }

    /**
     * The adapter must call this overload; it keeps the bean so a later click can report its id,
     * and isLast set to true hides the divider.
     */
    public void update(ContactDepartItemInfo bean, boolean isLast) {
        this.info = bean;
        titleTextView.setText(info.getDisplayName());

        divider.setVisibility(isLast ? View.GONE : View.VISIBLE);
    }

    @Override
    public void update(ContactDepartItemInfo model, String category) {
        // The category-based update is not supported here and throws, so binding must go through
        // update(bean, isLast).
        throw new IllegalStateException("pls call the other one");

    }

    @Override
    public void onNoDoubleClick(View view) {
        if (onOrganizationItemClickListener != null){
            onOrganizationItemClickListener.onDepartItemClick(info.getId(), info.getDisplayName());
        }
    }
}
