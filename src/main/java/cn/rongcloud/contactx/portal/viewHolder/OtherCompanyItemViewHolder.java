/*
 * Row leading to other companies: it shows the given title string and, when tapped, calls the
 * listener with no arguments, doing nothing if none is set.
 */
package cn.rongcloud.contactx.portal.viewHolder;

import android.view.View;

import cn.rongcloud.contactx.portal.OnOtherCompanyItemClickListener;

public class OtherCompanyItemViewHolder extends ContactBaseItemViewHolder<String>{
    private OnOtherCompanyItemClickListener onOtherCompanyItemClickListener;

    public void setOnOtherCompanyItemClickListener(OnOtherCompanyItemClickListener onOtherCompanyItemClickListener) {
        this.onOtherCompanyItemClickListener = onOtherCompanyItemClickListener;
    }

    public OtherCompanyItemViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onNoDoubleClick(View view) {
        if (onOtherCompanyItemClickListener!=null){
            onOtherCompanyItemClickListener.onOtherCompanyItemClick();
        }
    }

    @Override
    public void update(String title, String category) {
        // The category argument is ignored; only the title text is bound.
        titleTextView.setText(title);
    }
}
