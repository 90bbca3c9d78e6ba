/*
 * Shows one staff member as a row with a portrait, a name and a check mark, and reports taps as
 * check requests. update stores the staff record, chooses alias over name and falls back to a
 * generated avatar when there is no portrait URL. It also dims the row and makes it unclickable
 * when IAM.granted is false. onClick forwards the stored user id, the base class's isToCheck value
 * and the adapter position to the listener, and both the row and the check mark use this same
 * handler.
 */
package cn.rongcloud.picker.portal;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.rongcloud.contact.R;
import cn.rongcloud.picker.OnCheckStaffItemListener;
import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.picker.viewHolder.CheckableItemViewHolder;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.utils.IAM;

public class CheckableStarContactItemViewHolder extends CheckableItemViewHolder<StaffInfo> implements
    View.OnClickListener{
    protected ImageView portraitImageView;
    protected TextView titleTextView;

    /**
     * Kept from the latest update so that onClick reports the row that is currently bound; it is
     * null until the first update, and clicks are ignored until then.
     */
    private StaffInfo staffInfo;

    private OnCheckStaffItemListener checkStaffListener;


    public CheckableStarContactItemViewHolder(@NonNull View itemView) {
        super(itemView);
        portraitImageView = itemView.findViewById(R.id.rce_portrait);
        titleTextView = itemView.findViewById(R.id.rce_title);
        // checkStatusImageView is set up by the base class constructor, which has already run by
        // this line.
        checkStatusImageView.setOnClickListener(this);
        itemView.setOnClickListener(this);
    }

    public void setCheckStaffListener(OnCheckStaffItemListener checkStaffListener) {
        this.checkStaffListener = checkStaffListener;
    }

    @Override
    public void update(StaffInfo staffInfo, CheckStatus checkStatus, String manageId) {
        super.update(staffInfo, checkStatus, manageId);
        this.staffInfo = staffInfo;
        String portraitUrl = staffInfo.getPortraitUrl();
        // A non-empty alias wins over the name; an empty or null alias shows the name instead.
        if (TextUtils.isEmpty(staffInfo.getAlias())) {
            titleTextView.setText(staffInfo.getName());
        } else {
            titleTextView.setText(staffInfo.getAlias());
        }
        if (TextUtils.isEmpty(portraitUrl)) {
            portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
        }

        RongConfigCenter.featureConfig()
                        .getKitImageEngine()
                        .loadCirclePortraitImage(portraitImageView.getContext(), portraitUrl, portraitImageView);
        // Full opacity is 255 for the image and 1.0 for the text; the other branch uses 128 and
        // 0.5, which is about half.
        if (IAM.granted(staffInfo.getUserId(), staffInfo.isExecutive())) {
            portraitImageView.setImageAlpha((int) (1.0f * 255));
            titleTextView.setAlpha(1.0f);
            itemView.setClickable(true);
        } else {
            portraitImageView.setImageAlpha(128);
            titleTextView.setAlpha(0.5f);
            // setClickable applies to the row view only; the check mark keeps the click listener
            // it got in the constructor.
            itemView.setClickable(false);
        }

    }
    @Override
    public void onClick(View v) {
        // Clicks are ignored when no listener is set or before the first update.
        if (checkStaffListener != null && staffInfo != null) {
            checkStaffListener.onCheckStaff(staffInfo.getUserId(), isToCheck(), getAdapterPosition());
        }
    }

}
