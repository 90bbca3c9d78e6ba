/*
 * Shows a favorited contact card. It parses the stored content into a ContactMessage, then loads
 * that staff member's name and portrait asynchronously. boundStaffId makes a late callback for a
 * row that has since been rebound leave it unchanged.
 */
package com.brivario.teams.favorites.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.message.ContactMessage;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imlib.model.Message;

/**
 * 名片消息
 * 布局：基础信息+名片信息布局
 */
public class ContactCardFavoritesViewHolder extends BaseFeedViewHolder {
    private ImageView imageView;
    private TextView tvStaffName;
    /**
     * ID of the staff member this row was last bound to. Callbacks compare against it to detect
     * recycling.
     */
    private String boundStaffId;
    public ContactCardFavoritesViewHolder(Context context, View inflate) {
        super(context, inflate);
        imageView = inflate.findViewById(R.id.rc_img);
        tvStaffName = inflate.findViewById(R.id.tv_staff_name);
    }

    @Override
    public void update(UIFavoritesInfo uiFavoritesInfo) {
        super.update(uiFavoritesInfo);

        Message message = renderMessage(uiFavoritesInfo);
        // The stored content string is turned into bytes and parsed by FavoritesUtils using the
        // favorite's type. The cast assumes this holder is only bound to contact-card favorites.
        ContactMessage contactMessage = (ContactMessage) FavoritesUtils.renderByteToMessageContent(getContext(), message, uiFavoritesInfo.getFavoritesInfo().getType(), uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getContent().getBytes());

        message.setContent(contactMessage);

        // Replaces the content-less message set by super.update with one that carries the card.
        uiFavoritesInfo.setMessage(message);

        String staffId =contactMessage.getId();
        boundStaffId = staffId;
        UserTask.getInstance().getStaffInfo(staffId, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                // The row may have been rebound to another card while the lookup ran. Results for
                // an older ID are dropped so they don't overwrite the current row.
                if (!TextUtils.equals(staffId, boundStaffId)) {
                    return;
                }
                String portraitUrl = staffInfo.getPortraitUrl();
                // 没有头像时使用默认头像
                if (TextUtils.isEmpty(portraitUrl)) {
                    // With no portrait URL, a generated default avatar URL for this staff member
                    // is used.
                    portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
                }
                GlideKitImageEngine.getInstance().loadCirclePortraitImage(imageView.getContext(),portraitUrl, imageView);
                tvStaffName.setText(staffInfo.getName());
            }
        });
    }
}
