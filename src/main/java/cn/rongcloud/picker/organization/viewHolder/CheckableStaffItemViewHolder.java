/*
 * Binds one staff row in a checkable picker: update shows the alias or name and the portrait, dims
 * the row when it is disabled, and marks the row whose user ID matches the selected ID. Taps on
 * the row or on the inherited check icon go to one listener, which gets the user ID, the intended
 * check action and the adapter position. The staff item stored by update is what onClick and
 * getBindItemId read.
 */
package cn.rongcloud.picker.organization.viewHolder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.contact.R;
import cn.rongcloud.picker.OnCheckStaffItemListener;
import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.picker.viewHolder.CheckableItemViewHolder;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;

/**
 * 员工列表项 ViewHolder
 *
 * <p>功能： - 显示员工信息（头像、名称） - 支持选择 - 显示当前用户标识
 *
 * <p>主要组件： - portrait: 员工头像 - name: 员工名称 - tvHeaderType: 当前用户标识
 */
public class CheckableStaffItemViewHolder extends CheckableItemViewHolder<StaffInfo>
        implements View.OnClickListener {
    protected ImageView portrait; // 员工头像
    protected TextView name; // 员工名称
    private StaffInfo staffInfo; // 员工数据
    private OnCheckStaffItemListener onCheckStaffItemListener; // 员工选择事件监听器
    protected TextView tvHeaderType; // 当前用户标识文本

    /**
     * 构造函数
     *
     * @param view 视图对象
     */
    public CheckableStaffItemViewHolder(View view) {
        super(view);
        tvHeaderType = view.findViewById(R.id.tv_header_type);
        portrait = view.findViewById(R.id.staff_portrait);
        name = view.findViewById(R.id.staff_name);
        // Both the whole row and the inherited check icon route to onClick, so a tap on either
        // reports selection the same way.
        view.setOnClickListener(this);
        checkStatusImageView.setOnClickListener(this);
    }

    /**
     * 设置员工选择事件监听器
     *
     * @param onCheckStaffItemListener 监听器对象
     */
    public void setOnCheckStaffItemListener(
            OnCheckStaffItemListener onCheckStaffItemListener) {
        this.onCheckStaffItemListener = onCheckStaffItemListener;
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
        this.staffInfo = staffInfo;
        String portraitUrl = staffInfo.getPortraitUrl();
        // A non-empty alias takes the place of the real name.
        if (TextUtils.isEmpty(staffInfo.getAlias())) {
            name.setText(staffInfo.getName());
        } else {
            name.setText(staffInfo.getAlias());
        }

        // 如果头像 URL 为空，生成默认头像
        if (TextUtils.isEmpty(portraitUrl)) {
            // An empty URL is replaced with a generated avatar, so the image engine is given a
            // source built from the staff data.
            portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
        }
        RongConfigCenter.featureConfig()
                .getKitImageEngine()
                .loadCirclePortraitImage(portrait.getContext(), portraitUrl, portrait);

        // 根据选择状态设置头像和名称的透明度
        if (checkStatus == CheckStatus.DISABLED) {
            // DISABLED rows are drawn at half opacity: 128 of 255 for the image and 0.5 for the
            // name; any other status restores full opacity, so a recycled row does not stay
            // dimmed.
            portrait.setImageAlpha(128);
            name.setAlpha(0.5f);
        } else {
            portrait.setImageAlpha(255);
            name.setAlpha(1.0f);
        }

        // 显示当前用户标识
        if (TextUtils.equals(staffInfo.getUserId(), selectedId)) {
            tvHeaderType.setVisibility(View.VISIBLE);
        } else {
            tvHeaderType.setVisibility(View.GONE);
        }
    }

    /**
     * 处理点击事件
     *
     * @param view 点击的视图
     */
    @Override
    public void onClick(View view) {
        // 触发员工选择事件
        if (onCheckStaffItemListener != null) {
            // isToCheck comes from the base class, since this class does not override it.
            onCheckStaffItemListener.onCheckStaff(
                    staffInfo.getUserId(), isToCheck(), getAdapterPosition());
        }
    }

    /**
     * 获取绑定项 ID
     *
     * @return 员工 ID
     */
    @Override
    public String getBindItemId() {
        // Returns an empty string when no staff item has been bound yet.
        if (staffInfo != null) return staffInfo.getUserId();
        return "";
    }

}
