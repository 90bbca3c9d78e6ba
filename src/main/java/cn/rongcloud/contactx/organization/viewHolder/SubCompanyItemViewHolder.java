/*
 * Binds one sub-company row. `update` asks `CompanyTask` for the company by id and, on the UI
 * thread, fills the portrait, name and member count, keeping the `CompanyInfo` for the click
 * handler. An incrementing bind token drops answers meant for an earlier bind. A click reaches the
 * listener only after the current bind's company has loaded.
 */
package cn.rongcloud.contactx.organization.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnSubCompanyItemClickListener;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.BaseOrgMemberInfo;
import io.rong.imkit.model.CompanyInfo;
import io.rong.imkit.rcelib.CompanyTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

/**
 * 子公司 item 布局
 */
public class SubCompanyItemViewHolder extends BaseItemViewHolder<BaseOrgMemberInfo> implements NoDoubleClickListener {
    // 头像
    protected ImageView portrait;
    // 名称
    protected TextView name;
    // 描述
    protected TextView desc;

    /**
     * Company of the current bind; it stays null until that bind's lookup succeeds, and clicks do
     * nothing while it is null.
     */
    private CompanyInfo company;
    /**
     * Counter raised on each `update`; a callback compares the value it captured with this field.
     */
    private int bindToken;
    private OnSubCompanyItemClickListener onSubCompanyItemClickListener;


    public SubCompanyItemViewHolder(View itemView) {
        super(itemView);
        portrait = itemView.findViewById(R.id.company_portrait);
        name = itemView.findViewById(R.id.company_name);
        desc = itemView.findViewById(R.id.company_desc);
        // The description starts hidden; `update` sets its text without changing its visibility.
        desc.setVisibility(View.GONE);
        itemView.setOnClickListener(this);
    }


    public void setOnSubCompanyItemClickListener(OnSubCompanyItemClickListener onSubCompanyItemClickListener) {
        this.onSubCompanyItemClickListener = onSubCompanyItemClickListener;
    }

    @Override
    public void update(BaseOrgMemberInfo organizationMemberDto, String chatManageId) {
        // Example: binding X sets the token to 3, and rebinding to Y sets it to 4; X's answer then
        // sees 3 != 4 and returns, so Y's row is not overwritten.
        final int token = ++bindToken;
        // Cleared so that, until the new answer arrives, a click cannot report the previous
        // company.
        company = null;
        CompanyTask.getInstance().getCompanyInfo(organizationMemberDto.getId(), new SimpleResultCallback<CompanyInfo>() {
            @Override
            public void onSuccessOnUiThread(CompanyInfo companyInfo) {
                if (token != bindToken) {
                    return;
                }
                company = companyInfo;
                GlideKitImageEngine.getInstance().loadImage(portrait.getContext(), companyInfo.getPortraitUrl(), R.drawable.rce_ic_my_organize, portrait);
                name.setText(companyInfo.getName());
                // 0 and 1 use the singular member-count string, and larger counts use the plural
                // one.
                if (companyInfo.getMemberCount() == 0 || companyInfo.getMemberCount() == 1) {
                    desc.setText(String.format(itemView.getContext().getString(R.string.rce_member_count), companyInfo.getMemberCount()));
                } else {
                    desc.setText(String.format(itemView.getContext().getString(R.string.rce_member_count_plural), companyInfo.getMemberCount()));
                }
            }
        });
    }


    @Override
    public void onNoDoubleClick(View v) {
        if (onSubCompanyItemClickListener != null && company != null) {
            onSubCompanyItemClickListener.onSubCompanyItemClick(company.getId(), company.getName());
        }
    }

}
