package cn.rongcloud.rce.kit.ui.chat.publicService;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.PublicServiceItemActionUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.message.PublicArticleMessage;
import io.rong.imkit.model.PublicArticleItem;
import io.rong.imkit.model.PublicServiceAppInfo;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.rcelib.PublicServiceTask;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The articles of every public-service account, newest first: each row shows the account, the
 * send time, the first article's title and picture and an unread mark; a tap opens the article
 * and marks the row read.
 */
public class PublicServiceMergeListAdapter extends BaseRecyclerAdapter<UiMessage> {

    private final Context mContext;

    public PublicServiceMergeListAdapter(Context context) {
        mContext = context;
    }

    /**
     * The position of the message with this uid, or -1.
     */
    public int findPosition(String uId) {
        for (int i = getItemCount() - 1; i >= 0; i--) {
            if (TextUtils.equals(getItem(i).getUId(), uId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        return R.layout.rce_item_public_service;
    }

    @Override
    protected void bindData(RecyclerViewHolder holder, int position, UiMessage data) {
        ImageView ivPortrait = holder.getImageView(R.id.iv_portrait);
        TextView tvName = holder.getTextView(R.id.tv_name);
        TextView tvDate = holder.getTextView(R.id.tv_date);
        ImageView ivContent = holder.getImageView(R.id.iv_content);
        TextView tvTitle = holder.getTextView(R.id.tv_title);
        TextView tvUnRead = holder.getTextView(R.id.tv_unread);
        if (!(data.getContent() instanceof PublicArticleMessage)) {
            return;
        }
        PublicArticleMessage content = (PublicArticleMessage) data.getContent();
        PublicArticleItem item = content.getContentItems().isEmpty() ? null : content.getContentItems().get(0);
        tvDate.setText(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(data.getSentTime())));
        PublicServiceAppInfo info = PublicServiceTask.getInstance().getPublicServiceInfoFromDb(data.getTargetId());
        if (info != null) {
            tvName.setText(info.getName());
            GlideKitImageEngine.getInstance().loadCirclePortraitImage(mContext, info.getIcon(), ivPortrait);
        } else {
            tvName.setText(item != null ? item.getOName() : "");
        }
        if (item == null) {
            tvTitle.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
            return;
        }
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(item.getTitle());
        GlideKitImageEngine.getInstance().loadImage(mContext, item.getImageURL(), ivContent);
        tvUnRead.setVisibility(data.isUnReaded() ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                PublicServiceItemActionUtil.startPublicServiceMessageItemView(v, data.getMessage(), item);
                if (data.isUnReaded()) {
                    data.setUnReaded(false);
                    notifyItemChanged(holder.getAdapterPosition());
                }
            }
        });
    }
}
