/*
 * Extends the staff row for search results with a contact icon that opens the user's detail page.
 * update keeps the staff binding and stores the user ID on the icon as its tag. onClick uses that
 * tag to start the detail page with a selection flag. All other taps go to the parent's selection
 * handling.
 */
package cn.rongcloud.picker.organization.viewHolder;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.contact.R;
import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.picker.organization.CheckStatus;

import io.rong.imkit.model.StaffInfo;

/**
 * 搜索结果中的员工列表项 ViewHolder
 *
 * <p>功能： - 显示员工信息（头像、名称） - 支持选择 - 支持查看员工详情
 *
 * <p>主要组件： - tvheadertype: 当前用户标识 - contactIcon: 员工详情按钮
 */
public class SearchCheckStaffItemViewHolder extends CheckableStaffItemViewHolder {
    private final TextView tvheadertype; // 当前用户标识文本
    private ImageView contactIcon; // 员工详情按钮

    /**
     * 构造函数
     *
     * @param inflate 视图对象
     */
    public SearchCheckStaffItemViewHolder(View inflate) {
        super(inflate);
        tvheadertype = inflate.findViewById(R.id.tv_header_type);
        contactIcon = inflate.findViewById(R.id.rce_contact_icon);
        // The icon shares this holder's onClick, where its taps open details instead of changing
        // the selection.
        contactIcon.setOnClickListener(this);
    }

    /**
     * 处理点击事件
     *
     * @param v 点击的视图
     */
    @Override
    public void onClick(View v) {
        // The tag is the user ID that update stored on the icon, so the detail page opens for the
        // staff currently bound to this row.
        String tag = (String) v.getTag();
        if (v.getId() == R.id.rce_contact_icon) {
            // 打开用户详情页面
            Intent intent = new Intent(v.getContext(), UserDetailActivity.class);
            intent.putExtra(CommonConstant.ContactConst.IS_SELECT, true);
            intent.putExtra(CommonConstant.ContactConst.USER_ID, tag);
            v.getContext().startActivity(intent);
            // The slide transition is applied only when the context is an Activity, because
            // overridePendingTransition is an Activity method.
            if (v.getContext() instanceof Activity) {
                ((Activity) v.getContext())
                        .overridePendingTransition(R.anim.dialog_bottom_in, R.anim.dialog_bottom_out);
            }
        } else {
            // Row and check-icon taps keep the parent's selection behaviour.
            super.onClick(v);
        }
    }

    /**
     * 更新 ViewHolder 显示
     *
     * @param staffInfo 员工数据
     * @param status    选择状态
     */
    @Override
    public void update(StaffInfo staffInfo, CheckStatus status, String selectedId) {
        super.update(staffInfo, status, selectedId);
        contactIcon.setTag(staffInfo.getUserId());
    }
}
