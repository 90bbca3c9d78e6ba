/*
 * Binds each MobileAreaCodeInfo into an adapter_item_area_code row of a BaseQuickAdapter list,
 * showing the dialling code and the Chinese name.
 */
package cn.rongcloud.rce.kit.ui.login.adapter;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.login.model.MobileAreaCodeInfo;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

/**
 * 国家区号
 */
public class MobileAreaCodeAdapter extends BaseQuickAdapter<MobileAreaCodeInfo, BaseViewHolder> {


    public MobileAreaCodeAdapter() {
        super(R.layout.adapter_item_area_code);
    }

    @Override
    protected void convert(BaseViewHolder holder, MobileAreaCodeInfo item) {
        // A plus sign is prefixed, so regionCode 86 shows as +86, and a null code would show as
        // +null.
        holder.setText(R.id.tv_mobile_area_code, "+" + item.regionCode);
        holder.setText(R.id.tv_mobile_country, item.chineseShowName);
    }

}
