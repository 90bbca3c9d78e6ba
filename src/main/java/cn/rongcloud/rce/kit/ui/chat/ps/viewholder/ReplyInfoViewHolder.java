/*
 * Finds and keeps the widgets of a reply row: portrait, name, department, time, top status,
 * content, the more icon and the like checkbox. Binding code then sets them without looking them
 * up again.
 */
package cn.rongcloud.rce.kit.ui.chat.ps.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

public class ReplyInfoViewHolder extends RecyclerViewHolder {

    public ImageView ivPortrait;
    public TextView tvName;
    public TextView tvDepartment;
    public TextView tvTime;
    public TextView tvTopStatus;
    public TextView tvContent;
    public ImageView ivMore;
    public CheckBox cbLike;
    /**
     * Uses the same view ids as the comment row holder, so both holders fit any layout that
     * defines them.
     */
    public ReplyInfoViewHolder(View itemView) {
        super(itemView);

        ivPortrait = itemView.findViewById(R.id.iv_user_portrait);
        tvName = itemView.findViewById(R.id.tv_username);
        tvDepartment = itemView.findViewById(R.id.tv_department);
        tvTime = itemView.findViewById(R.id.tv_time);
        tvTopStatus = itemView.findViewById(R.id.tv_top_status);
        tvContent = itemView.findViewById(R.id.tv_content);
        ivMore = itemView.findViewById(R.id.iv_more);
        cbLike = itemView.findViewById(R.id.cb_like);
    }
}
