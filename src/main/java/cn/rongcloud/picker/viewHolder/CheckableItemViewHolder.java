/*
 * Base row holder that draws a check-box icon for one of six CheckStatus values and decides
 * whether the row can be tapped. Callers must use the three-argument update, because the plain
 * update inherited from BaseItemViewHolder throws. The stored status is later read by isToCheck to
 * tell whether a tap should check or uncheck.
 */
package cn.rongcloud.picker.viewHolder;

import android.view.View;
import android.widget.ImageView;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.picker.organization.CheckStatus;

/**
 * 带勾选的 ViewHolder
 */
public abstract class CheckableItemViewHolder<T> extends BaseItemViewHolder<T> {
    protected CheckStatus checkStatus;
    protected ImageView checkStatusImageView;

    public CheckableItemViewHolder(View itemView) {
        super(itemView);
        checkStatusImageView = itemView.findViewById(R.id.check_iv);
    }

    @Override
    public void update(T data, String key) {
        // Throwing here forces callers to supply a status, since the icon cannot be chosen without
        // one.
        throw new UnsupportedOperationException("pls call the other one");
    }

    public void update(T data, CheckStatus checkStatus, String key) {
        this.checkStatus = checkStatus;
        // Clickability and alpha are reset first because holders are reused. Without this reset, a
        // row once drawn as DISABLED or UN_CHECKABLE would stay dim or unclickable.
        itemView.setClickable(true);
        checkStatusImageView.setImageAlpha(255);// 默认值
        switch (checkStatus) {
            case CHECKED:
                checkStatusImageView.setImageResource(R.drawable.comm_ic_checkbox_full);
                break;
            case PART_CHECKED:
                checkStatusImageView.setImageResource(R.drawable.comm_ic_checkbox_part_full);
                break;
            case UN_CHECKABLE:
                checkStatusImageView.setImageResource(R.drawable.comm_ic_checkbox_full_gray);
                itemView.setClickable(false);
                break;
            // Shows a gray icon like UN_CHECKABLE, but leaves the row clickable.
            case PART_UNCHECKABLE:
                checkStatusImageView.setImageResource(R.drawable.comm_ic_checkbox_part_gray);
                break;
            case UN_CHECKED:
                checkStatusImageView.setImageResource(R.drawable.comm_ic_checkbox_none);
                break;
            case DISABLED:
                checkStatusImageView.setImageAlpha(128);// 禁用时透明度设为50%
                checkStatusImageView.setImageResource(R.drawable.comm_ic_checkbox_none);
                itemView.setClickable(false);
                break;
            default:
                throw new IllegalArgumentException("unknown status");
        }
    }

    protected boolean isToCheck() {
        // True for every status except CHECKED and PART_CHECKED, so a partly checked row counts as
        // checked and a tap would uncheck it. For example, UN_CHECKED and DISABLED both give true.
        return checkStatus != CheckStatus.CHECKED && checkStatus != CheckStatus.PART_CHECKED;
    }
}
