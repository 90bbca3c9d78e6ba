/*
 * Row for one starred contact: update binds the alias, or the name when no alias is set, and picks
 * a portrait. A tap passes the contact's user id and name to the click listener, and a long press
 * passes the user id to the long-click listener. The file-transfer robot id is read once per
 * holder and decides whether the row shows the fixed file-transfer icon.
 */
package cn.rongcloud.contactx.portal.viewHolder;

import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.contactx.portal.OnStarContactItemLongClickListener;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.FeatureConfigManager;

public class StarContactItemViewHolder extends ContactBaseItemViewHolder<StaffInfo> implements View.OnLongClickListener {
    private StaffInfo staffInfo;
    private OnStaffItemClickListener clickListener;
    private OnStarContactItemLongClickListener onStarContactItemLongClickListener;
    private String fileRobotId;

    public StarContactItemViewHolder(View itemView) {
        super(itemView);
        itemView.setOnLongClickListener(this);
        // Read at construction, so a robot id that changes later is not seen by holders that
        // already exist.
        fileRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
    }

    public void setClickListener(OnStaffItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnStarContactItemLongClickListener(OnStarContactItemLongClickListener onStarContactItemLongClickListener) {
        this.onStarContactItemLongClickListener = onStarContactItemLongClickListener;
    }

    @Override
    public void update(StaffInfo staffInfo, String category) {
        this.staffInfo = staffInfo;
        String portraitUrl = staffInfo.getPortraitUrl();
        if (TextUtils.isEmpty(staffInfo.getAlias())) {
            titleTextView.setText(staffInfo.getName());
        } else {
            titleTextView.setText(staffInfo.getAlias());
        }

        // Portrait choice: the file-transfer robot always gets its fixed icon. Otherwise an empty
        // URL gets a generated default avatar, and a non-empty one is loaded with
        // comm_default_portrait as the placeholder. For example, a robot that has a URL still
        // shows the robot icon, because the check is repeated below.
        if (TextUtils.isEmpty(portraitUrl)) {
            if (fileRobotId != null && fileRobotId.equals(staffInfo.getUserId())){
                portraitImageView.setImageResource(R.drawable.qf_ic_file_transfer);
                return;
            }
            String avatarName = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
            RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portraitImageView.getContext(), avatarName, portraitImageView);
            return;
        }
        if (fileRobotId != null && fileRobotId.equals(staffInfo.getUserId())){
            portraitImageView.setImageResource(R.drawable.qf_ic_file_transfer);
            return;
        }
        GlideKitImageEngine.getInstance().loadImage(portraitImageView.getContext(), portraitUrl, R.drawable.comm_default_portrait, portraitImageView);
    }

    @Override
    public void onNoDoubleClick(View view) {
        // Clicks before the first bind are dropped because staffInfo is still null.
        if (clickListener != null && staffInfo != null) {
            clickListener.onStaffItemClick(staffInfo.getUserId(), staffInfo.getName());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (onStarContactItemLongClickListener != null) {
            onStarContactItemLongClickListener.onStarContactLongClick(staffInfo.getUserId());
        }
        // Returning true consumes the long press, so releasing it is not also handled as a click.
        return true;
    }
}
