/*
 * Shows public-service messages as a list of cards, each with the sender's portrait and name, the
 * send date, an unread badge, and either an article title with cover image or a plain image. The
 * list itself lives in the base adapter. sortBySentTimeDecs reorders it newest first, and
 * findPosition maps a message uid back to a row. bindData fills a row from the bound UiMessage and
 * installs a click listener that reads the name and URL back from tags on the row view. For unread
 * items the listener also reports the read state through AppNotificationTask, before opening an
 * article and after opening an image.
 */
package cn.rongcloud.rce.kit.ui.chat.ps;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.PublicServiceInfo;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.rcelib.AppNotificationTask;
import io.rong.imkit.rcelib.PublicServiceTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.imlib.publicservice.message.PublicServiceRichContentMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentItem;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * 公众号消息列表适配器
 */
public class PublicServiceChatMessageListAdapter extends BaseRecyclerAdapter<UiMessage> {

    /**
     * Context used only to start the detail activities from row clicks. Image loading takes its
     * context from the row's own views instead.
     */
    private final Context mContext;

    public PublicServiceChatMessageListAdapter(Context context) {
        mContext = context;
    }

    /**
     * 按照消息的发送时间倒序排列
     */
    public void sortBySentTimeDecs() {
        // Compares with < and > rather than subtracting the two times, so no long difference has
        // to be narrowed to an int. Messages sent at 1000, 3000 and 2000 end up in the order 3000,
        // 2000, 1000.
        Comparator<UiMessage> comparator = new Comparator<UiMessage>() {
            public int compare(UiMessage o1, UiMessage o2) {
                if (o1.getSentTime() > o2.getSentTime()) {
                    return -1;
                } else if (o1.getSentTime() < o2.getSentTime()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
        // Sorts the adapter's backing list in place. Any position may change, so the whole list is
        // rebound rather than single items.
        getData().sort(comparator);
        notifyDataSetChanged();
    }


    /**
     * Creates a new SimpleDateFormat on each call, using the default locale and time zone. The
     * pattern "MM月dd日 HH:mm" gives, for example, 03月05日 14:07.
     */
    private String formatDate(long millis, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date d = new Date(millis);
        return sdf.format(d);
    }

    /**
     * 如果消息列表为空或者查找不到，返回-1。
     * 否则，返回查找到的位置。
     */
    public int findPosition(String uId) {
        // The scan runs from the end, so if uIds repeat, the last match is returned.
        for (int i = getItemCount() - 1; i >= 0; i--) {
            UiMessage m = getItem(i);
            if (TextUtils.equals(m.getUId(), uId)) {
                return i;
            }
        }
        // TextUtils.equals treats two nulls as equal, so a null uId matches the last message whose
        // uid is also null; -1 comes back only when nothing matches.
        return -1;
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        // Every row uses this one layout whatever its content, and viewType is not consulted.
        // bindData shows or hides parts of the layout per message type instead.
        return R.layout.rce_item_public_service;
    }

    /**
     * Only rich-content and image messages are filled in; rows holding other content keep whatever
     * a recycled holder last showed.
     */
    @Override
    protected void bindData(RecyclerViewHolder holder, int position, UiMessage data) {
        // All views come from the single row layout, so each branch below has to reset what the
        // other branch changes, such as the title's visibility.
        ImageView imageViewPortrait = holder.getImageView(R.id.iv_portrait);
        TextView tv_name = holder.getTextView(R.id.tv_name);
        TextView tv_date = holder.getTextView(R.id.tv_date);
        ImageView ivContent = holder.getImageView(R.id.iv_content);
        TextView tvTitle = holder.getTextView(R.id.tv_title);
        TextView tvUnRead = holder.getTextView(R.id.tv_unread);

        final View itemView = holder.itemView;
        MessageContent content = data.getContent();
        if (content instanceof PublicServiceRichContentMessage) {
            RichContentItem item = ((PublicServiceRichContentMessage) content).getMessage();
            if (item != null) {
                tv_date.setText(formatDate(data.getSentTime(), "MM月dd日 HH:mm"));
                // Made visible again here because the image branch hides the title, and a holder
                // hidden that way may later be reused for an article.
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(item.getTitle());
                RongConfigCenter.featureConfig().getKitImageEngine().loadImage(ivContent.getContext(), item.getImageUrl(), ivContent);
                UserInfo user = data.getUserInfo();
                // Both stay empty unless one of the two sources below sets them. targetId is sent
                // with the read receipt.
                String name = "";
                String targetId = "";
                if (user != null) {
                    RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(ivContent.getContext(), user.getPortraitUri(), imageViewPortrait);
                    name = user.getName();
                    tv_name.setText(name);
                    targetId = user.getUserId();
                } else {
                    // When the message has no user info, the message's target id is used as the key
                    // for the local account lookup.
                    PublicServiceInfo info = PublicServiceTask.getInstance().getPublicServiceInfoFromDb(data.getTargetId());
                    RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(ivContent.getContext(), info.getPortraitUrl(), imageViewPortrait);
                    name = info.getName();
                    tv_name.setText(name);
                    targetId = info.getId();
                }

                // This adapter never clears the unread flag itself; the badge changes only when
                // the row is bound again.
                tvUnRead.setVisibility(data.isUnReaded() ? View.VISIBLE : View.GONE);
                // Name and URL are stored on the view and read back from the clicked view in the
                // listener.
                itemView.setTag(R.id.public_service_content_name, name);
                itemView.setTag(R.id.public_service_content_url, item.getUrl());
                // The anonymous listener can capture only effectively final locals, and targetId
                // is reassigned above, so it is copied first.
                String finalTargetId = targetId;
                // A new listener replaces the previous one on every bind, so a recycled row always
                // acts on its current message and tags.
                itemView.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        String name = (String) v.getTag(R.id.public_service_content_name);
                        String url = (String) v.getTag(R.id.public_service_content_url);
                        // For unread articles, the page opens only from the success callback of
                        // the read receipt. Read articles open straight away.
                        if (data.isUnReaded()) {
                            // The receipt carries the uid, the sent time as decimal text (12345
                            // becomes "12345"), the account id, the message's object name and the
                            // article URL.
                            AppNotificationTask.getInstance().requestAppArticleReadedToServer(data.getUId(), data.getSentTime() + "", finalTargetId, data.getObjectName(), url, new SimpleResultCallback<Boolean>() {
                                @Override
                                public void onSuccessOnUiThread(Boolean aBoolean) {
                                    //处理阅读回执后再跳转详情页面
                                    PublicServiceDetailsWebActivity.startActivity(mContext, data.getUId(), name, url, false, true);
                                }
                            });

                        } else {
                            PublicServiceDetailsWebActivity.startActivity(mContext, data.getUId(), name, url, false, true);
                        }

                    }
                });
            } else {
                // An article message without a RichContentItem gets no date, title, image or click
                // action. Name, portrait and badge keep whatever the holder showed before.
                tvTitle.setText("");
                tv_date.setText("");
                ivContent.setImageDrawable(null);
                itemView.setOnClickListener(null);
            }
        } else if (content instanceof ImageMessage) {
            ImageMessage message = (ImageMessage) content;
            if (message != null) {
                // Image rows carry no title, so it is hidden. The article branch makes it visible
                // again.
                tvTitle.setVisibility(View.GONE);

                tv_date.setText(formatDate(data.getSentTime(), "MM月dd日 HH:mm"));
                RongConfigCenter.featureConfig().getKitImageEngine().loadImage(ivContent.getContext(), message.getRemoteUri(), ivContent);
                UserInfo user = data.getUserInfo();
                String name = "";
                String targetId = "";
                if (user != null) {
                    RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(ivContent.getContext(), user.getPortraitUri(), imageViewPortrait);
                    name = user.getName();
                    tv_name.setText(user.getName());
                    targetId = user.getUserId();
                } else {
                    // Without user info the name is cleared and the portrait emptied; no account
                    // lookup is made for image rows. The receipt then goes out with an empty
                    // target id.
                    tv_name.setText(name);
                    imageViewPortrait.setImageDrawable(null);
                }

                tvUnRead.setVisibility(data.isUnReaded() ? View.VISIBLE : View.GONE);
                itemView.setTag(R.id.public_service_content_name, name);
                // The image's remote URI also serves as the page URL opened on click.
                itemView.setTag(R.id.public_service_content_url, message.getRemoteUri().toString());
                String finalTargetId = targetId;
                itemView.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        String name = (String) v.getTag(R.id.public_service_content_name);
                        String url = (String) v.getTag(R.id.public_service_content_url);
                        // Unlike articles, images open immediately, and the read receipt is sent
                        // afterwards with no callback.
                        RceWebBridgeActivity.startActivity(mContext, RceWebBridgeActivity.class, "public_service_details", name, url, false, true);
                        if (data.isUnReaded()) {
                            // Sent with a null callback, so the outcome of the receipt is not
                            // observed here.
                            AppNotificationTask.getInstance().requestAppArticleReadedToServer(data.getUId(), data.getSentTime() + "", finalTargetId, data.getObjectName(), url, null);
                        }
                    }
                });
            }
        }

    }

    /**
     * The id is the position, so after sortBySentTimeDecs moves a message it reports a different
     * id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
