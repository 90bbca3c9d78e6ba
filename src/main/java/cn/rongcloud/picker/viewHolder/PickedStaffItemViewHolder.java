/*
 * Row holder for a person already picked. It shows a portrait, a display name and a department
 * path, plus a delete icon that passes the person's user id to the remove listener. The listener
 * comes in through the constructor, and update stores the current StaffInfo. A delete tap
 * therefore refers to the person most recently bound to this row.
 */
package cn.rongcloud.picker.viewHolder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.picker.organization.PickedStaffListAdapter;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.OrganizationTask;

import java.util.List;

/**
 * 已选择的联系人 ViewHolder
 */
public class PickedStaffItemViewHolder extends BaseItemViewHolder<StaffInfo> {


    /**
     * 头像
     */
    protected ImageView portrait;
    /**
     * 用户名
     */
    private TextView nameTextView;
    /**
     * 用户路径
     */
    private TextView pathTextView;
    private ImageView deleteImageView;
    private StaffInfo staffInfo;
    private PickedStaffListAdapter.OnRemoveStaffButtonClickListener listener;

    public PickedStaffItemViewHolder(View itemView,PickedStaffListAdapter.OnRemoveStaffButtonClickListener listener) {
        super(itemView);
        portrait = itemView.findViewById(R.id.rce_portrait);
        nameTextView = itemView.findViewById(R.id.rce_title);
        pathTextView = itemView.findViewById(R.id.rce_detail);
        deleteImageView = itemView.findViewById(R.id.rce_delete);

        // The handler reads listener and staffInfo when the click happens, not when it is set up.
        // So assigning listener after this line, and rebinding the row later, both take effect.
        deleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(PickedStaffItemViewHolder.this.listener!=null){
                    PickedStaffItemViewHolder.this.listener.onRemoveStaffButtonClick(staffInfo.getUserId());
                }
            }
        });
        this.listener = listener;
    }


    @Override
    public void update(StaffInfo staffInfo, String key) {
        this.staffInfo = staffInfo;
        String portraitUrl = staffInfo.getPortraitUrl();
        // An empty or null portrait URL falls back to a generated default avatar.
        if (TextUtils.isEmpty(portraitUrl)) {
            portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
        }
        GlideKitImageEngine.getInstance().loadImage(portrait.getContext(), portraitUrl, R.drawable.comm_default_group_portrait, portrait);
        // The alias is shown instead of the name whenever it is non-empty.
        if (TextUtils.isEmpty(staffInfo.getAlias())) {
            nameTextView.setText(staffInfo.getName());
        } else {
            nameTextView.setText(staffInfo.getAlias());
        }
        // 用户路径显示为 `部门 > 部门`
        if (staffInfo.getDepartPath() == null) {
            pathTextView.setVisibility(View.GONE);
        } else {
            // A null list from decodePathInfo leaves the builder empty, so the path row is still
            // shown, just with no text.
            List<OrganizationPathInfo> pathInfoList =
                    OrganizationTask.getInstance()
                            .decodePathInfo(staffInfo.getDepartPath(), true);
            StringBuilder builder = new StringBuilder();
            if (pathInfoList != null) {
                for (OrganizationPathInfo info : pathInfoList) {
                    builder.append(info.getName()).append(" > ");
                }
            }
            // 删除末尾的` > `
            if (builder.length() >= 3) {
                // Trims the trailing three-character separator. For names A and B the builder
                // holds "A > B > " (8 chars) and becomes "A > B". The length check leaves an empty
                // builder untouched.
                builder.setLength(builder.length() - 3);
            }
            pathTextView.setText(builder.toString());
            // Made visible again explicitly, because this reused view may have been hidden for a
            // person without a path.
            pathTextView.setVisibility(View.VISIBLE);
        }
    }
}
