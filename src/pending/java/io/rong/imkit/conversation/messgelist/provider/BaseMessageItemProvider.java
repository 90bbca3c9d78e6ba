package io.rong.imkit.conversation.messgelist.provider;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.ReadReceiptInfo;
import io.rong.imlib.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Draws a message row: the time between messages far apart, the sender's portrait and (in a
 * group) name, the bubble, and for sent messages the sending spinner, the failed mark and whether
 * it was read. What goes inside the bubble is the subclass's: its layout (getItemLayoutId) is put
 * into the row's content frame and bound by bindMessageContentViewHolder with the content's holder
 * first and the row's holder second.
 */
public abstract class BaseMessageItemProvider<T extends MessageContent> implements IMessageProvider<T> {

    /** Messages further apart than this get the time shown between them. */
    private static final long SHOW_TIME_GAP_MS = 3 * 60 * 1000L;

    protected MessageItemProviderConfig mConfig = new MessageItemProviderConfig();

    /** The layout drawn inside the bubble. */
    public abstract int getItemLayoutId(int viewType);

    protected abstract boolean isMessageViewType(MessageContent messageContent);

    protected abstract void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder,
                                                         T t, UiMessage uiMessage, int position,
                                                         List<UiMessage> list,
                                                         IViewProviderListener<UiMessage> listener);

    /** A tap on the content; true when handled here. */
    protected abstract boolean onItemClick(RecyclerViewHolder holder, T t, UiMessage uiMessage, int position,
                                           List<UiMessage> list, IViewProviderListener<UiMessage> listener);

    /** A long press on the content; true when handled here (otherwise the message menu opens). */
    protected boolean onItemLongClick(RecyclerViewHolder holder, T t, UiMessage uiMessage, int position,
                                      List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        return false;
    }

    @Override
    public boolean isItemViewType(UiMessage item) {
        return item != null && isMessageViewType(item.getContent());
    }

    @Override
    public boolean isSummaryType(MessageContent messageContent) {
        return isMessageViewType(messageContent);
    }

    @Override
    public boolean showSummaryWithName() {
        return mConfig.showSummaryWithName;
    }

    /** The summary of the conversation's latest message, when it is of this provider's kind. */
    @Override
    @SuppressWarnings("unchecked")
    public Spannable getSummarySpannable(Context context, Conversation conversation) {
        if (conversation == null || conversation.getLatestMessage() == null
                || !isSummaryType(conversation.getLatestMessage())) {
            return new SpannableString("");
        }
        return getSummarySpannable(context, (T) conversation.getLatestMessage());
    }

    /** The content's own view, inflated from getItemLayoutId into the bubble frame. */
    protected RecyclerViewHolder onCreateMessageContentViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(viewType), parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.rc_item_message, parent, false);
        RecyclerViewHolder rowHolder = new RecyclerViewHolder(row);
        FrameLayout contentFrame = rowHolder.findViewById(R.id.rc_row_content);
        RecyclerViewHolder contentHolder = onCreateMessageContentViewHolder(contentFrame, viewType);
        contentFrame.addView(contentHolder.itemView);
        row.setTag(R.id.rc_row_content, contentHolder);
        return rowHolder;
    }

    /** The holder of the content inside a row made by onCreateViewHolder. */
    protected static RecyclerViewHolder contentHolderOf(RecyclerViewHolder rowHolder) {
        Object tag = rowHolder.itemView.getTag(R.id.rc_row_content);
        return tag instanceof RecyclerViewHolder ? (RecyclerViewHolder) tag : rowHolder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void bindViewHolder(final RecyclerViewHolder holder, final UiMessage uiMessage, final int position,
                               final List<UiMessage> list, final IViewProviderListener<UiMessage> listener) {
        final RecyclerViewHolder contentHolder = contentHolderOf(holder);
        final T content = (T) uiMessage.getContent();
        bindTime(holder, uiMessage, position, list);
        boolean send = uiMessage.getMessageDirection() == Message.MessageDirection.SEND;
        bindLayout(holder, uiMessage, send);

        View contentFrame = holder.findViewById(R.id.rc_row_content);
        if (contentFrame != null) {
            if (mConfig.showContentBubble && !mConfig.centerInHorizontal) {
                contentFrame.setBackgroundResource(send ? R.drawable.rc_ic_bubble_right : R.drawable.rc_ic_bubble_left);
            } else {
                contentFrame.setBackground(null);
            }
        }
        bindContent(contentHolder, holder, content, uiMessage, position, list, listener);
        bindStatus(holder, uiMessage, send, listener);

        View clickTarget = contentHolder.itemView;
        clickTarget.setOnClickListener(v -> {
            if (!onItemClick(contentHolder, content, uiMessage, position, list, listener) && listener != null) {
                listener.onViewClick(MessageClickType.CONTENT_CLICK, v, uiMessage, null);
            }
        });
        clickTarget.setOnLongClickListener(v -> onItemLongClick(contentHolder, content, uiMessage, position, list,
                listener) || (listener != null && listener.onViewLongClick(MessageClickType.CONTENT_LONG_CLICK, v,
                uiMessage)));
    }

    private void bindContent(RecyclerViewHolder contentHolder, RecyclerViewHolder holder, T content, UiMessage uiMessage,
                             int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        bindMessageContentViewHolder(contentHolder, holder, content, uiMessage, position, list, listener);
    }

    private void bindTime(RecyclerViewHolder holder, UiMessage uiMessage, int position, List<UiMessage> list) {
        TextView time = holder.findViewById(R.id.rc_row_time);
        if (time == null) {
            return;
        }
        boolean show = position == 0 || list == null || position > list.size() - 1
                || Math.abs(uiMessage.getSentTime() - list.get(position - 1).getSentTime()) > SHOW_TIME_GAP_MS;
        if (show && uiMessage.getSentTime() > 0) {
            time.setVisibility(View.VISIBLE);
            time.setText(formatTime(uiMessage.getSentTime()));
        } else {
            time.setVisibility(View.GONE);
        }
    }

    private void bindLayout(final RecyclerViewHolder holder, final UiMessage uiMessage, boolean send) {
        LinearLayout layout = holder.findViewById(R.id.rc_row_layout);
        ImageView left = holder.findViewById(R.id.rc_row_portrait_left);
        ImageView right = holder.findViewById(R.id.rc_row_portrait_right);
        TextView title = holder.findViewById(R.id.rc_row_name);
        boolean portraits = mConfig.showPortrait && !mConfig.centerInHorizontal;
        if (layout != null) {
            layout.setGravity(mConfig.centerInHorizontal ? Gravity.CENTER_HORIZONTAL
                    : send ? Gravity.END : Gravity.START);
        }
        UserInfo sender = senderInfo(uiMessage);
        if (left != null) {
            left.setVisibility(portraits && !send ? View.VISIBLE : View.GONE);
        }
        if (right != null) {
            right.setVisibility(portraits && send ? View.VISIBLE : View.GONE);
        }
        ImageView portrait = send ? right : left;
        if (portraits && portrait != null) {
            Uri uri = sender == null ? null : sender.getPortraitUri();
            Glide.with(portrait).load(uri == null || TextUtils.isEmpty(uri.toString()) ? null : uri)
                    .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.rc_default_portrait)
                            .error(R.drawable.rc_default_portrait))
                    .into(portrait);
        }
        if (title != null) {
            boolean showName = !send && !mConfig.centerInHorizontal
                    && uiMessage.getConversationType() == Conversation.ConversationType.GROUP;
            title.setVisibility(showName ? View.VISIBLE : View.GONE);
            if (showName) {
                title.setText(sender == null ? uiMessage.getSenderUserId() : displayName(sender));
            }
        }
    }

    /** The sender as the user cache knows them, else as the message carries them. */
    protected static UserInfo senderInfo(UiMessage uiMessage) {
        String senderId = uiMessage.getSenderUserId();
        UserInfo info = TextUtils.isEmpty(senderId) ? null : UserDataCacheManager.getInstance().getUserInfo(senderId);
        if (info == null && uiMessage.getContent() != null) {
            info = uiMessage.getContent().getUserInfo();
        }
        return info;
    }

    private static String displayName(UserInfo userInfo) {
        return !TextUtils.isEmpty(userInfo.getAlias()) ? userInfo.getAlias() : userInfo.getName();
    }

    private void bindStatus(RecyclerViewHolder holder, final UiMessage uiMessage, boolean send,
                            final IViewProviderListener<UiMessage> listener) {
        View progress = holder.findViewById(R.id.rc_row_progress);
        View warning = holder.findViewById(R.id.rc_row_warning);
        TextView readReceipt = holder.findViewById(R.id.rc_row_read_receipt);
        Message.SentStatus status = uiMessage.getSentStatus();
        boolean sending = send && status == Message.SentStatus.SENDING;
        boolean failed = send && status == Message.SentStatus.FAILED;
        if (progress != null) {
            progress.setVisibility(sending && mConfig.showProgress ? View.VISIBLE : View.GONE);
        }
        if (warning != null) {
            warning.setVisibility(failed && mConfig.showWarning ? View.VISIBLE : View.GONE);
            warning.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onViewClick(MessageClickType.WARNING_CLICK, v, uiMessage, null);
                }
            });
        }
        if (readReceipt == null) {
            return;
        }
        boolean delivered = status == Message.SentStatus.SENT || status == Message.SentStatus.READ;
        if (!send || !mConfig.showReadState || !delivered || mConfig.centerInHorizontal) {
            readReceipt.setVisibility(View.GONE);
            return;
        }
        Context context = holder.getContext();
        if (uiMessage.getConversationType() == Conversation.ConversationType.PRIVATE) {
            readReceipt.setVisibility(View.VISIBLE);
            readReceipt.setText(status == Message.SentStatus.READ ? R.string.rc_read_receipt_read
                    : R.string.rc_read_receipt_unread);
            readReceipt.setOnClickListener(null);
        } else if (uiMessage.getConversationType() == Conversation.ConversationType.GROUP) {
            ReadReceiptInfo info = uiMessage.getReadReceiptInfo();
            if (info == null || !info.isReadReceiptMessage()) {
                readReceipt.setVisibility(View.GONE);
                return;
            }
            int readCount = info.getRespondUserIdList() == null ? 0 : info.getRespondUserIdList().size();
            readReceipt.setVisibility(View.VISIBLE);
            readReceipt.setText(context.getString(R.string.rc_read_receipt_count, readCount));
            readReceipt.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onViewClick(MessageClickType.READ_RECEIPT_CLICK, v, uiMessage, null);
                }
            });
        } else {
            readReceipt.setVisibility(View.GONE);
        }
    }

    /** Today: the time of day; this year: month, day and time; earlier: the full date and time. */
    private static String formatTime(long time) {
        String pattern;
        if (DateUtils.isToday(time)) {
            pattern = "HH:mm";
        } else {
            Calendar then = Calendar.getInstance();
            then.setTimeInMillis(time);
            pattern = then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
                    ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
