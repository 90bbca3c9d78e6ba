/*
 * Builds each message row in code and binds it in a fixed order. onCreateViewHolder makes the row,
 * keeps its views in a RowViews tag, and inflates the subclass's content into the bubble frame.
 * bindViewHolder reads that tag back and sets the time, the side and portraits, the bubble
 * background, then the subclass's content, then the send status and read state, and last the
 * content's tap and long-press handlers. mConfig switches parts off. centerInHorizontal centres
 * the content and drops the portraits, bubble, name and read state.
 */
package io.rong.imkit.conversation.messgelist.provider;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
public abstract class BaseMessageItemProvider<T extends MessageContent> {

    /** Messages further apart than this get the time shown between them. */
    private static final long SHOW_TIME_GAP_MS = 3 * 60 * 1000L;

    /**
     * Protected and changeable, so subclasses set which parts of the row are shown; every bind
     * reads it afresh.
     */
    protected MessageItemProviderConfig mConfig = new MessageItemProviderConfig();

    /** The layout drawn inside the bubble. */
    public abstract int getItemLayoutId(int viewType);

    /**
     * Decides both which rows this provider draws and, through isSummaryType, which latest
     * messages it summarises.
     */
    protected abstract boolean isMessageViewType(MessageContent messageContent);

    /**
     * Called after the time, side and bubble background are set and before the status views, so
     * changes the subclass makes to the row's status views are reset right after.
     */
    protected abstract void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder,
                                                         T t, UiMessage uiMessage, int position,
                                                         List<UiMessage> list,
                                                         IViewProviderListener<UiMessage> listener);

    /** A tap on the content; true when handled here. */
    protected abstract boolean onItemClick(RecyclerViewHolder holder, T t, UiMessage uiMessage, int position,
                                           List<UiMessage> list, IViewProviderListener<UiMessage> listener);

    /** The one-line summary of the content (conversation list, notifications, forwarded records). */
    public abstract Spannable getSummarySpannable(Context context, T t);

    /** A long press on the content; true when handled here (otherwise the message menu opens). */
    protected boolean onItemLongClick(RecyclerViewHolder holder, T t, UiMessage uiMessage, int position,
                                      List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // By default a long press falls through to the listener.
        return false;
    }

    public boolean isItemViewType(UiMessage item) {
        // A null item is never this provider's.
        return item != null && isMessageViewType(item.getContent());
    }

    public boolean isSummaryType(MessageContent messageContent) {
        // The same test as for rows unless a subclass overrides it.
        return isMessageViewType(messageContent);
    }

    public boolean showSummaryWithName() {
        return mConfig.showSummaryWithName;
    }

    /** The summary of the conversation's latest message, when it is of this provider's kind. */
    @SuppressWarnings("unchecked")
    public Spannable getSummarySpannable(Context context, Conversation conversation) {
        // A missing conversation or latest message, or one of another kind, gives an empty summary
        // rather than null.
        if (conversation == null || conversation.getLatestMessage() == null
                || !isSummaryType(conversation.getLatestMessage())) {
            return new SpannableString("");
        }
        // The unchecked cast rests on isSummaryType having accepted the content.
        return getSummarySpannable(context, (T) conversation.getLatestMessage());
    }

    /** The content's own view, inflated from getItemLayoutId into the bubble frame. */
    protected RecyclerViewHolder onCreateMessageContentViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the bubble frame without attaching, so the layout's root params are
        // read as frame params and used when the view is added in onCreateViewHolder.
        View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(viewType), parent, false);
        return new RecyclerViewHolder(view);
    }

    /**
     * The views of a row around the content: the time above, the portraits at the sides, the
     * sender's name, the bubble frame, and beside it the sending spinner, the failed mark and
     * whether it was read.
     */
    public static class RowViews {
        /**
         * Public so subclasses can reach a row's parts through rowViewsOf.
         */
        public TextView time;
        /**
         * Built hidden and not clickable; nothing in this class shows it.
         */
        public CheckBox check;
        public LinearLayout body;
        public ImageView leftPortrait;
        public ImageView rightPortrait;
        public TextView name;
        public LinearLayout contentLine;
        public FrameLayout contentFrame;
        public ProgressBar progress;
        public ImageView warning;
        public TextView readReceipt;
        /**
         * The holder of the subclass's content view, passed as the first holder to
         * bindMessageContentViewHolder.
         */
        public RecyclerViewHolder contentHolder;
    }

    /** The row's views, for a row made by onCreateViewHolder. */
    public static RowViews rowViewsOf(RecyclerViewHolder rowHolder) {
        // Returns null for a row whose tag is not a RowViews, i.e. one not built by
        // onCreateViewHolder.
        Object tag = rowHolder.itemView.getTag();
        return tag instanceof RowViews ? (RowViews) tag : null;
    }

    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        RowViews views = new RowViews();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = dp(context, 8);
        row.setPadding(pad, pad / 2, pad, pad / 2);

        views.time = new TextView(context);
        views.time.setGravity(Gravity.CENTER);
        views.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        row.addView(views.time, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The line runs check box, left portrait, body, right portrait, so both portrait slots
        // exist in every row and bindLayout only switches them.
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        views.check = new CheckBox(context);
        views.check.setVisibility(View.GONE);
        views.check.setClickable(false);
        line.addView(views.check, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int portraitSize = dp(context, 40);
        views.leftPortrait = new ImageView(context);
        line.addView(views.leftPortrait, new LinearLayout.LayoutParams(portraitSize, portraitSize));

        views.body = new LinearLayout(context);
        views.body.setOrientation(LinearLayout.VERTICAL);
        views.body.setPadding(pad, 0, pad, 0);
        line.addView(views.body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        views.name = new TextView(context);
        views.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        views.body.addView(views.name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Given a resource id so code can find the line by id within the row.
        views.contentLine = new LinearLayout(context);
        views.contentLine.setId(R.id.rc_layout);
        views.contentLine.setOrientation(LinearLayout.HORIZONTAL);
        views.contentLine.setGravity(Gravity.CENTER_VERTICAL);
        views.body.addView(views.contentLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        views.readReceipt = new TextView(context);
        views.readReceipt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        views.progress = new ProgressBar(context);
        views.warning = new ImageView(context);
        views.warning.setImageResource(R.drawable.rc_ic_error_notice);
        views.contentFrame = new FrameLayout(context);
        int status = dp(context, 20);
        // Added before the bubble frame, so the read state, spinner and failed mark sit to the
        // left of the bubble.
        views.contentLine.addView(views.readReceipt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        views.contentLine.addView(views.progress, new LinearLayout.LayoutParams(status, status));
        views.contentLine.addView(views.warning, new LinearLayout.LayoutParams(status, status));
        views.contentLine.addView(views.contentFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        views.rightPortrait = new ImageView(context);
        line.addView(views.rightPortrait, new LinearLayout.LayoutParams(portraitSize, portraitSize));

        views.contentHolder = onCreateMessageContentViewHolder(views.contentFrame, viewType);
        views.contentFrame.addView(views.contentHolder.itemView);
        // The row's views are kept in its tag so rebinding a recycled row needs no lookups.
        row.setTag(views);
        return new RecyclerViewHolder(row);
    }

    private static int dp(Context context, int value) {
        // The cast rounds down: 8 dp at density 2.75 is 22 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    @SuppressWarnings("unchecked")
    public void bindViewHolder(final RecyclerViewHolder holder, final UiMessage uiMessage, final int position,
                               final List<UiMessage> list, final IViewProviderListener<UiMessage> listener) {
        final RowViews views = rowViewsOf(holder);
        if (views == null) {
            // A row built elsewhere is left untouched.
            return;
        }
        final RecyclerViewHolder contentHolder = views.contentHolder;
        final T content = (T) uiMessage.getContent();
        bindTime(views, uiMessage, position, list);
        boolean send = uiMessage.getMessageDirection() == Message.MessageDirection.SEND;
        bindLayout(views, uiMessage, send, listener);
        // The bubble drawable faces the sender's side; with bubbles off or content centred the
        // frame has no background.
        if (mConfig.showContentBubble && !mConfig.centerInHorizontal) {
            views.contentFrame.setBackgroundResource(send ? R.drawable.comm_ic_bubble_right : R.drawable.comm_ic_bubble_left);
        } else {
            views.contentFrame.setBackground(null);
        }
        bindMessageContentViewHolder(contentHolder, holder, content, uiMessage, position, list, listener);
        bindStatus(views, holder.getContext(), uiMessage, send, listener);

        View clickTarget = contentHolder.itemView;
        clickTarget.setOnClickListener(v -> {
            // The subclass gets the tap first; only when it returns false does the listener hear
            // about it.
            if (!onItemClick(contentHolder, content, uiMessage, position, list, listener) && listener != null) {
                listener.onViewClick(MessageClickType.CONTENT_CLICK, v, uiMessage, null);
            }
        });
        // The press counts as handled when either the subclass or the listener consumes it; with
        // no listener it returns the subclass's answer.
        clickTarget.setOnLongClickListener(v -> onItemLongClick(contentHolder, content, uiMessage, position, list,
                listener) || (listener != null && listener.onViewLongClick(MessageClickType.CONTENT_LONG_CLICK, v,
                uiMessage)));
    }

    private void bindTime(RowViews views, UiMessage uiMessage, int position, List<UiMessage> list) {
        // The first row, a missing list, or a position past the list's end always shows the time;
        // otherwise it shows when the gap to the row above exceeds three minutes, e.g. 240000 ms
        // apart shows, exactly 180000 does not.
        boolean show = position == 0 || list == null || position > list.size() - 1
                || Math.abs(uiMessage.getSentTime() - list.get(position - 1).getSentTime()) > SHOW_TIME_GAP_MS;
        // A sent time of zero or less hides the time even when the gap rule would show it.
        if (show && uiMessage.getSentTime() > 0) {
            views.time.setVisibility(View.VISIBLE);
            views.time.setText(formatTime(uiMessage.getSentTime()));
        } else {
            views.time.setVisibility(View.GONE);
        }
    }

    private void bindLayout(RowViews views, final UiMessage uiMessage, boolean send,
                            final IViewProviderListener<UiMessage> listener) {
        boolean portraits = mConfig.showPortrait && !mConfig.centerInHorizontal;
        // Centred content wins over direction; otherwise sent rows sit at the end and received
        // rows at the start.
        int gravity = mConfig.centerInHorizontal ? Gravity.CENTER_HORIZONTAL : send ? Gravity.END : Gravity.START;
        views.body.setGravity(gravity);
        ((LinearLayout.LayoutParams) views.contentLine.getLayoutParams()).gravity = gravity;
        ((LinearLayout.LayoutParams) views.name.getLayoutParams()).gravity = gravity;
        UserInfo sender = senderInfo(uiMessage);
        // A portrait's place is kept (invisible) on the side it is not shown, so both sides line up.
        views.leftPortrait.setVisibility(portraits && !send ? View.VISIBLE : portraits ? View.INVISIBLE : View.GONE);
        views.rightPortrait.setVisibility(portraits && send ? View.VISIBLE : portraits ? View.INVISIBLE : View.GONE);
        ImageView portrait = send ? views.rightPortrait : views.leftPortrait;
        if (portraits) {
            Uri uri = sender == null ? null : sender.getPortraitUri();
            // An empty URI string is loaded as null, so the default portrait given as placeholder
            // and error image is drawn.
            Glide.with(portrait).load(uri == null || TextUtils.isEmpty(uri.toString()) ? null : uri)
                    .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.rc_default_portrait)
                            .error(R.drawable.rc_default_portrait))
                    .into(portrait);
            portrait.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onViewClick(MessageClickType.USER_PORTRAIT_CLICK, v, uiMessage, null);
                }
            });
            portrait.setOnLongClickListener(v -> listener != null
                    && listener.onViewLongClick(MessageClickType.USER_PORTRAIT_LONG_CLICK, v, uiMessage));
        }
        // Names show only for received messages in group conversations that are not centred.
        boolean showName = !send && !mConfig.centerInHorizontal
                && uiMessage.getConversationType() == Conversation.ConversationType.GROUP;
        views.name.setVisibility(showName ? View.VISIBLE : View.GONE);
        if (showName) {
            // With no user info the raw sender id is shown.
            views.name.setText(sender == null ? uiMessage.getSenderUserId() : displayName(sender));
        }
    }

    /** The sender as the user cache knows them, else as the message carries them. */
    protected static UserInfo senderInfo(UiMessage uiMessage) {
        String senderId = uiMessage.getSenderUserId();
        // An empty sender id skips the cache, so only the content's own user info can be used.
        UserInfo info = TextUtils.isEmpty(senderId) ? null : UserDataCacheManager.getInstance().getUserInfo(senderId);
        if (info == null && uiMessage.getContent() != null) {
            info = uiMessage.getContent().getUserInfo();
        }
        // Null when neither the cache nor the content knows the sender.
        return info;
    }

    private static String displayName(UserInfo userInfo) {
        // A non-empty alias is preferred over the name.
        return !TextUtils.isEmpty(userInfo.getAlias()) ? userInfo.getAlias() : userInfo.getName();
    }

    private void bindStatus(RowViews views, Context context, final UiMessage uiMessage, boolean send,
                            final IViewProviderListener<UiMessage> listener) {
        Message.SentStatus status = uiMessage.getSentStatus();
        // Spinner and failed mark are only for sent messages; received ones never show them.
        boolean sending = send && status == Message.SentStatus.SENDING;
        boolean failed = send && status == Message.SentStatus.FAILED;
        views.progress.setVisibility(sending && mConfig.showProgress ? View.VISIBLE : View.GONE);
        views.warning.setVisibility(failed && mConfig.showWarning ? View.VISIBLE : View.GONE);
        views.warning.setOnClickListener(v -> {
            if (listener != null) {
                listener.onViewClick(MessageClickType.WARNING_CLICK, v, uiMessage, null);
            }
        });
        TextView readReceipt = views.readReceipt;
        // Cleared first so a recycled row does not keep a tap handler bound for an earlier group
        // message.
        readReceipt.setOnClickListener(null);
        boolean delivered = status == Message.SentStatus.SENT || status == Message.SentStatus.READ;
        // Read state needs a sent message, the option on, a status of SENT or READ, and content
        // that is not centred.
        if (!send || !mConfig.showReadState || !delivered || mConfig.centerInHorizontal) {
            readReceipt.setVisibility(View.GONE);
            return;
        }
        if (uiMessage.getConversationType() == Conversation.ConversationType.PRIVATE) {
            readReceipt.setVisibility(View.VISIBLE);
            // Private chats show read or unread text from the status alone.
            readReceipt.setText(status == Message.SentStatus.READ ? R.string.rce_read_receipt_private_read
                    : R.string.rce_read_receipt_private_unread);
        } else if (uiMessage.getConversationType() == Conversation.ConversationType.GROUP) {
            ReadReceiptInfo info = uiMessage.getReadReceiptInfo();
            // Group rows show a count only for messages that asked for read receipts.
            if (info == null || !info.isReadReceiptMessage()) {
                readReceipt.setVisibility(View.GONE);
                return;
            }
            // A missing respondent list counts as zero readers.
            int readCount = info.getRespondUserIdList() == null ? 0 : info.getRespondUserIdList().size();
            readReceipt.setVisibility(View.VISIBLE);
            readReceipt.setText(context.getString(R.string.rc_read_receipt_count, readCount));
            readReceipt.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onViewClick(MessageClickType.READ_RECEIPT_CLICK, v, uiMessage, null);
                }
            });
        } else {
            // Conversation types other than private and group never show read state.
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
            // Compares calendar years in the default time zone: a message from an earlier day this
            // year gets "MM-dd HH:mm", one from a past year gets the year too.
            pattern = then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
                    ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm";
        }
        // A new formatter per call, in the device locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
