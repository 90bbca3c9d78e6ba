package cn.rongcloud.contactx.portal.viewHolder;

import android.net.Uri;
import android.view.View;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnCompanyCategoryItemClickListener;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.CompanyInfo;

/**
 * 企业目录ViewHolder
 */
public class CompanyCategoryItemViewHolder extends ContactExpandableItemViewHolder<CompanyInfo> {
    private CompanyInfo companyInfo;
    private OnCompanyCategoryItemClickListener onCompanyCategoryItemClickListener;

    public CompanyCategoryItemViewHolder(View itemView, boolean isExpandable) {
        super(itemView, isExpandable);
    }

    public void setOnCompanyCategoryItemClickListener(OnCompanyCategoryItemClickListener onCompanyCategoryItemClickListener){
        this.onCompanyCategoryItemClickListener = onCompanyCategoryItemClickListener;
    }

    @Override
    public void update(CompanyInfo bean, boolean isExpanded) {
        super.update(bean, isExpanded);
        this.companyInfo = bean;
        titleTextView.setText(bean.getName());
        String portraitUrl = companyInfo.getPortraitUrl();
        // Loads with rce_ic_my_organize as placeholder and corner radius 4. A null URL loads
        // nothing and shows the placeholder, which also replaces a load still pending for a
        // recycled row. An empty string still reaches Uri.parse.
        RongConfigCenter.featureConfig().getKitImageEngine().loadRoundImage(portraitImageView.getContext(), portraitUrl == null ? null : Uri.parse(portraitUrl), R.drawable.rce_ic_my_organize, portraitImageView, 4);
    }

    @Override
    public void onNoDoubleClick(View view) {
        if (onCompanyCategoryItemClickListener != null){
            // Sends the opposite of the state set in the last update, i.e. the state being
            // requested.
            onCompanyCategoryItemClickListener.onCompanyCategoryItemClick(companyInfo.getId(), !isExpanded);
        }
    }
}
