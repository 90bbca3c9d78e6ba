/*
 * Extends the single-article public service row with an unread badge in app public service
 * conversations. On each bind it looks up a read record in the local notification store keyed by
 * the message UID and the "AppArticleRead" sign. When none exists it creates one, marking messages
 * sent before a fixed cutoff as read and later ones as unread, and saves it so later binds find
 * it. Tapping the row opens the article and hides the badge on that row.
 */
package cn.rongcloud.rce.kit.provider;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.feature.publicservice.provider.PublicServiceRichContentMessageProvider;
import io.rong.imkit.model.AppNotificationInfo;
import io.rong.imkit.model.AppNotificationStatus;
import io.rong.imkit.model.PublicArticleItem;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.rcelib.AppNotificationTask;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.publicservice.message.PublicServiceRichContentMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CustomerPublicServiceRichContentMessageProvider extends PublicServiceRichContentMessageProvider {

    public CustomerPublicServiceRichContentMessageProvider() {
        // Base layout flags: summary without sender name, row centered horizontally, no portrait.
        mConfig.showSummaryWithName = false;
        mConfig.centerInHorizontal=true;
        mConfig.showPortrait = false;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder baseViewHolder, RecyclerViewHolder adapterViewHolder, PublicServiceRichContentMessage content, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        // super must run first so the bound layout, including the badge view, is in place.
        super.bindMessageContentViewHolder(baseViewHolder, adapterViewHolder, content, uiMessage, i, list, iViewProviderListener);
        TextView tvInred = baseViewHolder.findViewById(R.id.tv_unread);

        // Only app public service conversations touch the badge; for any other type its visibility
        // is not changed here.
        if (uiMessage.getConversationType() == Conversation.ConversationType.APP_PUBLIC_SERVICE) {
            AppNotificationInfo info = AppNotificationTask.getInstance().getAppNotificationInfoFromDB(uiMessage.getUId(), "AppArticleRead");
            if (info != null) {
                // A stored record alone decides the badge: UNREAD shows it and any other status
                // hides it.
                tvInred.setVisibility(info.getAppNotificationStatus() == AppNotificationStatus.UNREAD ? View.VISIBLE : View.GONE);
            } else {
                // First bind of this message: a new record is built so the read decision is stored
                // and reused.
                AppNotificationInfo appNotificationInfo = new AppNotificationInfo();
                appNotificationInfo.setAppName(baseViewHolder.getContext().getString(cn.rongcloud.rce.kit.R.string.qf_txt_public_account_article_read));
                appNotificationInfo.setAppSign("AppArticleRead");
                appNotificationInfo.setVersion("1.0");
                appNotificationInfo.setUid(uiMessage.getUId());
                // sentTime is in epoch milliseconds; a message sent one millisecond before the
                // cutoff gets READED and no badge, while one sent exactly at the cutoff gets
                // UNREAD.
                if (uiMessage.getSentTime() < 1661443200000L) { // 2022年8月26日前发送的消息视为已读
                    appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.READED);
                    tvInred.setVisibility(View.GONE);
                } else {
                    appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.UNREAD);
                    tvInred.setVisibility(View.VISIBLE);
                }
                // Saved after the status is chosen, so the next bind of this message takes the
                // stored-record branch above.
                AppNotificationTask.getInstance().saveAppNotificationInfoToDB(appNotificationInfo);
            }
        }
    }

    private String formatDate(long sendTime, String template) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat(template);
        return format.format(new Date(sendTime));
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder recyclerViewHolder, PublicServiceRichContentMessage content, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        // A message without an article returns false and leaves the click unconsumed.
        if (content.getMessage() == null) {
            return false;
        }
        PublicArticleItem model = PublicServiceItemActionUtil.getPublicArticleItem(content.getMessage());
        // 进入公众号消息详情
        PublicServiceItemActionUtil.startPublicServiceMessageItemView(recyclerViewHolder.itemView, uiMessage.getMessage(), model);
        // 标记已读
        TextView tvInred = recyclerViewHolder.findViewById(R.id.tv_unread);
        // Hides the badge on this row right after the article is opened.
        tvInred.setVisibility(View.GONE);
        return true;
    }

    @Override
    protected boolean onItemLongClick(RecyclerViewHolder recyclerViewHolder, PublicServiceRichContentMessage content, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        // Same guard as the click: no article means the long press is not consumed.
        if (content.getMessage() == null) {
            return false;
        }
        PublicArticleItem model = PublicServiceItemActionUtil.getPublicArticleItem(content.getMessage());
        // 公众号消息长按弹框
        PublicServiceItemActionUtil.onPublicServiceMessageItemLongClick(recyclerViewHolder.itemView, uiMessage, model);
        return true;
    }
}
