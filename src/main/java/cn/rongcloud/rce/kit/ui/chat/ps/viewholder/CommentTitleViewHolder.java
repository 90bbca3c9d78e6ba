/*
 * Finds the title text view of a comment section header once per row, so binding code can set the
 * header text directly.
 */
package cn.rongcloud.rce.kit.ui.chat.ps.viewholder;

import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

public class CommentTitleViewHolder extends RecyclerViewHolder {

    public TextView tvCommentTitle;
    public CommentTitleViewHolder(View itemView) {
        super(itemView);
        tvCommentTitle = itemView.findViewById(R.id.tv_comment_title);
    }
}
