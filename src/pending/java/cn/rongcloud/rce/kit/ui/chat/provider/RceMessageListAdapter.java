package cn.rongcloud.rce.kit.ui.chat.provider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.rce.kit.config.StickerModule;
import cn.rongcloud.rce.kit.provider.RceWorkNoticeApprovalItemProvider;
import cn.rongcloud.rce.kit.provider.RceWorkNoticeCloudDocItemProvider;
import cn.rongcloud.rce.kit.provider.RceWorkNoticeCycleItemProvider;
import cn.rongcloud.rce.kit.provider.RceWorkNoticeMeetingItemProvider;
import cn.rongcloud.rce.kit.provider.RceWorkNoticeMessageItemProvider;
import cn.rongcloud.rce.kit.provider.RceWorkNoticeOKRItemProvider;
import cn.rongcloud.rce.kit.provider.RceWorkNoticeScheduleItemProvider;
import cn.rongcloud.rce.kit.provider.RceWorkNoticeWeeklyItemProvider;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import cn.rongcloud.common.util.log.SLog;
import io.rong.imkit.message.GroupMemberChangedNotifyMessage;
import io.rong.imkit.message.GroupNoticeMessage;
import io.rong.imkit.message.GroupNotifyMessage;
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.message.WorkNoticeContentMessage;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.utils.PortraitUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.rong.callkit.message.ZJCallSTerminateMessage;
import io.rong.common.RLog;
import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imkit.model.ConversationKey;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.resend.ResendManager;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utils.RongDateUtils;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.DebouncedOnClickListener;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.message.RealTimeLocationJoinMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.PublicServiceProfile;
import io.rong.imlib.model.ReadReceiptInfo;
import io.rong.imlib.model.UnknownMessage;
import io.rong.imlib.model.UserInfo;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.LocationMessage;
import io.rong.message.MediaMessageContent;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class RceMessageListAdapter extends MessageListAdapter {

    private static final String TAG = "RceMessageListAdapter";
    /**
     * One less than the value given to setMemberCount. It is shown as the unread count until group
     * receipts arrive, and a value of 0 makes a successful receipt request show the all-read text.
     */
    private int memberCount;
    /**
     * Told whether at least one message is checked; it is called after every bind and after every
     * checkbox toggle in selection mode.
     */
    private OnMessageCheckedChanged messageCheckedChanged;

    /**
     * Work-notice providers are created lazily by getWorkNoticeProvider, one field per source, so
     * all rows of the same source share a single instance for the life of the adapter.
     */
    private RceWorkNoticeWeeklyItemProvider rceWorkNoticeWeeklyItemProvider;
    private RceWorkNoticeOKRItemProvider rceWorkNoticeOKRItemProvider;
    private RceWorkNoticeMeetingItemProvider rceWorkNoticeMeetingItemProvider;
    private RceWorkNoticeScheduleItemProvider rceWorkNoticeScheduleItemProvider;
    private RceWorkNoticeApprovalItemProvider rceWorkNoticeApprovalItemProvider;
    private RceWorkNoticeCloudDocItemProvider rceWorkNoticeCloudDocItemProvider;
    private RceWorkNoticeCycleItemProvider rceWorkNoticeCycleItemProvider;

    /**
     * Kept for resource lookups, for the context passed to the conversation listeners and for
     * converting the generated avatar's size from dp to pixels.
     */
    private Context mContext;

    // The message each row holder was last bound to, so late async results can skip rebound rows.
    private final Map<ViewHolder, UIMessage> boundMessages = new WeakHashMap<>();

    @Override
    public void setMessageCheckedChanged(OnMessageCheckedChanged messageCheckedChanged) {
        this.messageCheckedChanged = messageCheckedChanged;
    }

    /**
     * Stores one less than the given count, for example 10 becomes 9 and 1 becomes 0; the stored
     * value is the starting unread figure in updateReadReceiptView.
     */
    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount - 1;
    }

    /**
     * 重新绑定已有的消息条目视图
     */
    public void notifyItem(View view, int position, UIMessage data) {
        // Runs the full bindView on an existing row, so listeners are installed again, async
        // lookups restart and boundMessages is pointed at this data.
        bindView(view, position, data);
    }


    public RceMessageListAdapter(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * v is the row view whose tag is the ViewHolder, and view is the content view the provider
     * just inflated. Every listener captures this bind's position and data, so after rebinding,
     * taps act on the newly bound message.
     */
    private void bindViewClickEvent(final View v, final View view, final int position, final UIMessage data) {

        // bindView has already returned when this tag is null, so the holder is non-null here.
        final ViewHolder holder = (ViewHolder) v.getTag();
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // In selection mode a tap only flips the message's checked flag and mirrors it in
                // the checkbox; the message is not opened.
                if (isShowCheckbox()) {
                    if (!data.isChecked()) {
                        data.setChecked(true);
                    } else {
                        data.setChecked(false);
                    }

                    holder.message_check.setChecked(data.isChecked());

                    // getCheckedMessage is recomputed over the whole list on every toggle, so the
                    // listener gets the current any-checked state rather than a delta.
                    if (messageCheckedChanged != null) {
                        if (getCheckedMessage().size() > 0) {
                            messageCheckedChanged.onCheckedEnable(true);
                        } else {
                            messageCheckedChanged.onCheckedEnable(false);
                        }
                    }

                } else {
                    // 默认单击 listener

                    if (RongContext.getInstance().getConversationBehaviorListener() != null) {
                        // The behavior listener takes priority; the click listener is asked only
                        // when no behavior listener is set. A true return consumes the tap and the
                        // provider never sees it.
                        if (RongContext.getInstance().getConversationBehaviorListener().onMessageClick(mContext, view, data.getMessage())) {
                            return;
                        }
                    } else if (RongContext.getInstance().getConversationClickListener() != null) {
                        if (RongContext.getInstance().getConversationClickListener().onMessageClick(mContext, view, data.getMessage())) {
                            return;
                        }
                    }

                    // The provider is resolved in the same order as in bindView, so the tap
                    // reaches the same provider that drew the row. A new
                    // RceWorkNoticeMessageItemProvider is created for each tap on a
                    // WorkNoticeContentMessage.
                    IContainerItemProvider.MessageProvider provider = null;

                    if (getNeedEvaluate(data)) {
                        provider = RongContext.getInstance().getEvaluateProvider();
                    } else if (isWorkNotice(data)) {
                        provider = getWorkNoticeProvider(data);
                    } else if (isNewWorkNotice(data)) {
                        provider = new RceWorkNoticeMessageItemProvider();
                    } else {
                        provider = RongContext.getInstance().getMessageTemplate(data.getContent().getClass());
                    }

                    // With no provider found the tap has no further effect.
                    if (provider != null) {
                        provider.onItemClick(view, position, data.getContent(), data);
                    }
                }

            }
        };

        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                // In selection mode a long press is consumed and does nothing, so no context menu
                // opens while messages are being picked.
                if (isShowCheckbox()) {
                    return true;
                }

                // 默认长按 listener

                if (RongContext.getInstance().getConversationBehaviorListener() != null) {
                    if (RongContext.getInstance().getConversationBehaviorListener().onMessageLongClick(mContext, view, data.getMessage())) {
                        return true;
                    }
                } else if (RongContext.getInstance().getConversationClickListener() != null) {
                    if (RongContext.getInstance().getConversationClickListener().onMessageLongClick(mContext, view, data.getMessage())) {
                        return true;
                    }
                }

                // Long press resolves only the evaluation provider or the class template, so a
                // work-notice TextMessage gets the TextMessage template's long-press handling
                // rather than its work-notice provider's.
                IContainerItemProvider.MessageProvider provider = null;

                if (getNeedEvaluate(data)) {
                    provider = RongContext.getInstance().getEvaluateProvider();
                } else {
                    provider = RongContext.getInstance().getMessageTemplate(data.getContent().getClass());
                }

                if (provider != null) {
                    provider.onItemLongClick(view, position, data.getContent(), data);
                }

                // The long press is reported as consumed whether or not a provider was found.
                return true;
            }
        };

        // A portrait tap passes the cached UserInfo for the sender, or a stub holding only the
        // sender id when the cache misses. userInfo stays null when the sender id is empty.
        View.OnClickListener portraitOnClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (RongContext.getInstance().getConversationBehaviorListener() != null) {
                    UserInfo userInfo = null;
                    if (!TextUtils.isEmpty(data.getSenderUserId())) {
                        userInfo = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId());

                        if (userInfo == null) {
                            userInfo = new UserInfo(data.getSenderUserId(), null, null);
                        }
                    }

                    // The behavior listener form takes no target id; only the click listener form
                    // gets data.getTargetId().
                    RongContext.getInstance().getConversationBehaviorListener().onUserPortraitClick(mContext, data.getConversationType(), userInfo);
                } else if (RongContext.getInstance().getConversationClickListener() != null) {

                    UserInfo userInfo = null;
                    if (!TextUtils.isEmpty(data.getSenderUserId())) {
                        userInfo = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId());
                        if (userInfo == null) {
                            userInfo = new UserInfo(data.getSenderUserId(), null, null);
                        }
                    }

                    RongContext.getInstance().getConversationClickListener().onUserPortraitClick(mContext, data.getConversationType(), userInfo, data.getTargetId());
                }
            }
        };

        // Builds the sender's UserInfo as the tap handler does, then replaces its name with the
        // staff name from the local database when a record exists.
        View.OnLongClickListener portraitOnLongClick = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                UserInfo userInfo = null;

                if (!TextUtils.isEmpty(data.getSenderUserId())) {
                    userInfo = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId());

                    if (userInfo == null) {
                        userInfo = new UserInfo(data.getSenderUserId(), null, null);
                    }
                }
                if (userInfo != null) {
                    StaffInfo staffInfo = UserTask.getInstance().getStaffInfoFromDB(data.getSenderUserId());
                    if (staffInfo != null) {
                        userInfo.setName(staffInfo.getName());
                    }
                }
                // For the user's own messages the first listener present decides the return value;
                // with no listener the press is simply consumed.
                if (data.getMessageDirection().equals(Message.MessageDirection.SEND)) {
                    if (RongContext.getInstance().getConversationBehaviorListener() != null) {
                        return RongContext.getInstance().getConversationBehaviorListener()
                                .onUserPortraitLongClick(mContext, data.getConversationType(), userInfo);
                    }
                    if (RongContext.getInstance().getConversationClickListener() != null) {
                        return RongContext.getInstance().getConversationClickListener()
                                .onUserPortraitLongClick(mContext, data.getConversationType(), userInfo, data.getTargetId());
                    }

                    return true;
                }

                // For received messages, a listener that reports handling the press ends
                // processing with false, and neither the mention check nor the mention insertion
                // runs.
                if (RongContext.getInstance().getConversationBehaviorListener() != null
                        && RongContext.getInstance().getConversationBehaviorListener()
                        .onUserPortraitLongClick(mContext, data.getConversationType(), userInfo)) {
                    return false;
                }

                if (RongContext.getInstance().getConversationClickListener() != null
                        && RongContext.getInstance().getConversationClickListener()
                        .onUserPortraitLongClick(mContext, data.getConversationType(), userInfo, data.getTargetId())) {
                    return false;
                }

                // Mentioning by long press is gated by the rc_enable_mentioned_message boolean
                // resource, read from the application context.
                if (!MultiDexApp.getContext().getResources().getBoolean(R.bool.rc_enable_mentioned_message)) {
                    return false;
                }

                // Only group and discussion conversations insert an @mention of the sender into
                // the input; other types return false.
                if (data.getConversationType().equals(Conversation.ConversationType.GROUP) ||
                        data.getConversationType().equals(Conversation.ConversationType.DISCUSSION)) {
                    RongMentionManager.getInstance().mentionMember(data.getConversationType(), data.getTargetId(), data.getSenderUserId());
                    return true;
                }

                return false;
            }
        };

        // Portraits get their profile handlers when selection mode is off or the message cannot be
        // selected. For a selectable message in selection mode, tapping a portrait toggles the
        // checkbox, like tapping the bubble.
        if (!isShowCheckbox() || !allowShowCheckButton(data.getMessage())) {
            view.setOnClickListener(onClickListener);
            holder.rightIconView.setOnClickListener(portraitOnClick);
            holder.leftIconView.setOnClickListener(portraitOnClick);

            view.setOnLongClickListener(onLongClickListener);
            holder.rightIconView.setOnLongClickListener(portraitOnLongClick);
            holder.leftIconView.setOnLongClickListener(portraitOnLongClick);
        } else {
            view.setOnClickListener(onClickListener);
            holder.rightIconView.setOnClickListener(onClickListener);
            holder.leftIconView.setOnClickListener(onClickListener);
        }

        // The warning icon on a failed send is debounced and reports the bind-time position and
        // message to the item handler listener, if one is set.
        holder.warning.setOnClickListener(new DebouncedOnClickListener() {

            @Override
            public void onDebouncedClick(View v) {

                if (getItemHandlerListener() != null) {
                    getItemHandlerListener().onWarningViewClick(position, data.getMessage(), v);
                }
            }
        });
    }


    /**
     * Binds one row in a fixed order: resolve provider and tag, inflate and bind content,
     * visibility, receipts, countdown, user info, time header, checkbox, listeners. A row whose
     * tag hides it stops after the time header, so it gets no checkbox state and no click
     * listeners.
     */
    @Override
    protected void bindView(final View v, final int position, final UIMessage data) {
        final ViewHolder holder = (ViewHolder) v.getTag();

        // A null message leaves the row untouched; the holder is fetched first but not used before
        // this check.
        if (data == null) {
            return;
        }

        if (holder == null) {
            RLog.e("MessageListAdapter", "view holder is null !");
            return;
        }
        // The binding is recorded before any async work begins, so callbacks still pending from
        // this holder's previous message see a different value and return.
        boundMessages.put(holder, data);

        IContainerItemProvider.MessageProvider provider = null;
        ProviderTag tag = null;

        // The evaluation provider's tag is still looked up by the content's own class.
        if (getNeedEvaluate(data)) {
            provider = RongContext.getInstance().getEvaluateProvider();
            tag = RongContext.getInstance().getMessageProviderTag(data.getContent().getClass());
        } else {

            if (RongContext.getInstance() != null && data != null && data.getContent() != null) {
                // A TextMessage whose extra carries a non-empty source goes to a work-notice
                // provider. A WorkNoticeContentMessage gets a new provider on each bind.
                // Everything else uses the template registered for its class.
                if (isWorkNotice(data)) {
                    provider = getWorkNoticeProvider(data);
                } else if (isNewWorkNotice(data)) {
                    provider = new RceWorkNoticeMessageItemProvider();
                } else {
                    provider = RongContext.getInstance().getMessageTemplate(data.getContent().getClass());
                }

                // When no provider matches, the UnknownMessage provider and tag are used.
                // Otherwise the tag comes from the content class, so a work-notice TextMessage
                // takes TextMessage's tag.
                if (provider == null) {
                    provider = RongContext.getInstance().getMessageTemplate(UnknownMessage.class);
                    tag = RongContext.getInstance().getMessageProviderTag(UnknownMessage.class);
                } else {
                    tag = RongContext.getInstance().getMessageProviderTag(data.getContent().getClass());
                }

                if (provider == null) {
                    RLog.e("MessageListAdapter", data.getObjectName() + " message provider not found !");
                    return;
                }

            } else {
                RLog.e("MessageListAdapter", "Message is null !");
                return;
            }
        }

        // Without a tag the hide, portrait and alignment flags are unknown, so the row is left as
        // the previous bind set it.
        if (tag == null) {
            RLog.e("MessageListAdapter", "Can not find ProviderTag for " + data.getObjectName());
            return;
        }

        // The provider's layout is inflated into the content container, and the returned view is
        // what the provider binds and what the click listeners attach to.
        View view = holder.contentView.inflate(provider);

        provider.bindView(view, position, data);

        setViewVisibility(holder, data, tag);

        // Read-receipt views are refreshed only for outgoing messages that have not failed;
        // setViewVisibility has already hidden them for every other row.
        if (data.getMessageDirection() == Message.MessageDirection.SEND && data.getMessage().getSentStatus() != Message.SentStatus.FAILED) {

            updateReadReceiptView(provider, view, holder, data, position, tag);
        }
        // Self-destructing content is checked on every bind and may post removal of the row once
        // its time has run out.
        if (data.getContent().isDestruct()) {
            updateCountDownView(holder, v, position, data);
        }

        displayUserInfo(holder, data);

        // A hidden tag collapses the time header and ends the bind here.
        if (tag.hide()) {
            holder.time.setVisibility(View.GONE);
            return;
        } else {

            // When the inherited timeGone flag is set, the time view keeps whatever text and
            // visibility it already had.
            if (!timeGone) {

                String date = RongDateUtils.getConversationFormatDate(data.getSentTime(), view.getContext());
                holder.time.setText(date);

                // Row 0 always shows its time. Any other row shows it only when isShowChatTime
                // judges the gap to the previous row's sent time large enough against the 3 * 60 =
                // 180 threshold.
                if (position == 0) {
                    holder.time.setVisibility(View.VISIBLE);
                } else {
                    UIMessage rcMessage = getItem(position - 1);

                    boolean isShow = RongDateUtils.isShowChatTime(data.getSentTime(), rcMessage.getSentTime(), 3 * 60);
                    if (isShow) {
                        holder.time.setVisibility(View.VISIBLE);
                    } else {
                        holder.time.setVisibility(View.GONE);
                    }
                }
            }

        }

        // The checkbox is display-only, so taps fall through to the row's listener, which does the
        // toggling.
        if (isShowCheckbox() && allowShowCheckButton(data.getMessage())) {
            holder.checkboxLayout.setVisibility(View.VISIBLE);
            holder.message_check.setChecked(data.isChecked());
            holder.message_check.setFocusable(false);
            holder.message_check.setClickable(false);
        } else {
            // Rows that cannot be selected are unchecked on every bind, so they never count in
            // getCheckedMessage even if they were checked earlier.
            holder.checkboxLayout.setVisibility(View.GONE);
            data.setChecked(false);
            holder.message_check.setChecked(data.isChecked());
        }

        // The any-checked state is reported after every bind, so the listener stays correct as
        // rows change.
        if (messageCheckedChanged != null) {
            if (getCheckedMessage().size() > 0) {
                messageCheckedChanged.onCheckedEnable(true);
            } else {
                messageCheckedChanged.onCheckedEnable(false);
            }
        }

        // Listeners are attached last so they capture this bind's position and data.
        bindViewClickEvent(v, view, position, data);
    }

    /**
     * Only messages with a read time are handled; a read time of 0 means the message is not yet
     * read, and nothing happens.
     */
    private void updateCountDownView(final ViewHolder viewHolder, final View view, final int position, final UIMessage data) {
        MessageContent content = data.getContent();
        final Message message = data.getMessage();
        if (message.getReadTime() > 0) {
             /*    参数说明：
             * 剩余时间 = 取到的销毁时间(秒) - (当前时间(毫秒) - 收到消息的时间(毫秒))/1000
             */
            long readTime = message.getReadTime();
            // The remaining time is destruct seconds minus elapsed seconds since the read time,
            // using the current time less the client's delta time. For example, destruct time 30,
            // read time 1,000,000 ms and adjusted now 1,012,000 ms give 30 - 12 = 18.
            long curTime = System.currentTimeMillis() - RongIMClient.getInstance().getDeltaTime();
            long time = (content.getDestructTime() - (curTime - readTime) / 1000);
            // Zero or less means the message has expired and its row is removed.
            if (time <= 0) {
                //销毁
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        int index = findPosition(data.getMessageId());
                        if (index >= 0) {
                            remove(index);
                            notifyDataSetChanged();
                        }
                    }
                });
                return;
            }
            if (data.getMessageDirection() == Message.MessageDirection.RECEIVE) {
                if (time <= 30) {
                    mContext.getResources().getString(cn.rongcloud.rce.kit.R.string.rc_time_count_down, time);
                } else {
                    mContext.getResources().getDrawable(cn.rongcloud.rce.kit.R.drawable.rc_count_down_message_bubble);
                }
            } else {
                if (time <= 30) {
                    mContext.getResources().getString(cn.rongcloud.rce.kit.R.string.rc_time_count_down, time);
                } else {
                    mContext.getResources().getDrawable(cn.rongcloud.rce.kit.R.drawable.rc_count_down_message_bubble);
                }
            }
            viewHolder.time.setTag(data.getMessage().getMessageId());
        }
    }


    /**
     * Resolves the sender's display name and avatar. It tries the message's own UserInfo, then the
     * user cache, a public-service profile, a group nickname, the local staff database, and
     * finally a server request or a generated avatar.
     */
    private void displayUserInfo(final ViewHolder holder, final UIMessage data) {
        String nickname = "";
        String portraitUri = "";
        UserInfo userInfo = data.getUserInfo();
        // The cache is consulted when the message has no UserInfo, except for public-service
        // messages whose sender is the service itself (target id equals sender id); those take the
        // service profile below.
        if (userInfo == null &&
                (!data.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE) && !data.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)
                        || !data.getTargetId().equals(data.getSenderUserId()))) {
            userInfo = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId());
        }

        if (userInfo != null) {
            nickname = userInfo.getName();
            // A missing portrait becomes null rather than empty; both are treated as missing
            // further down.
            if (userInfo.getPortraitUri() != null) {
                portraitUri = userInfo.getPortraitUri().toString();
            } else {
                portraitUri = null;
            }
        } else {
            // With no UserInfo the raw sender id is shown as the name.
            nickname = data.getSenderUserId();

            if ((data.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE) || data.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE))
                    && data.getTargetId().equals(data.getSenderUserId())) {

                // The service profile is read only from the in-memory cache, keyed by target id
                // and conversation type; a cache miss leaves the avatar empty.
                ConversationKey conversationKey = ConversationKey.obtain(data.getTargetId(), data.getConversationType());
                PublicServiceProfile publicServiceProfile = RongContext.getInstance().getPublicServiceInfoFromCache(conversationKey.getKey());
                if (publicServiceProfile != null && publicServiceProfile.getPortraitUri() != null) {
                    portraitUri = publicServiceProfile.getPortraitUri().toString();
                }
            }

        }

        // In group conversations a non-empty group nickname replaces the resolved name.
        if (data.getConversationType() == Conversation.ConversationType.GROUP) {
            GroupUserInfo groupUserInfo = RongUserInfoManager.getInstance().getGroupUserInfo(data.getTargetId(), data.getSenderUserId());
            if (groupUserInfo != null && groupUserInfo.getNickname() != null && !groupUserInfo.getNickname().isEmpty()) {
                nickname = groupUserInfo.getNickname();
            }
        }
        holder.nameView.setText(nickname);
        // With no avatar yet, the local staff record is tried first, using the resolved user's id
        // or the sender id.
        if (portraitUri == null || portraitUri.isEmpty()) {
            final String userId = null != userInfo ? userInfo.getUserId() : data.getSenderUserId();
            /**
             * 从本地数据库获取头像
             */
            StaffInfo staffInfo = UserTask.getInstance().getStaffInfoFromDB(userId);
            if (null != staffInfo) {
                portraitUri = staffInfo.getPortraitUrl();
                if (portraitUri != null && !portraitUri.isEmpty()) {
                    // A database hit is written back to the IM user cache, so later binds find the
                    // avatar in the cache. The name is empty when no UserInfo was resolved.
                    RongIM.getInstance().refreshUserInfoCache(new UserInfo(userId, (null == userInfo) ? "" : userInfo.getName(),
                            Uri.parse(portraitUri)));
                }
            }
            // Still no avatar means a server request. Until it answers, the lines at the end of
            // this method set the missing (null or empty) avatar on both portrait views.
            if (portraitUri == null || portraitUri.isEmpty()) {
                /**
                 * 从服务器获取头像并刷新缓存
                 */
                final UserInfo finalUserInfo = userInfo;
                // The server result arrives later and, unless the row was rebound meanwhile,
                // overwrites the avatar set at the end of this method with the URL or a generated image.
                UserTask.getInstance().getStaffInfoFromServer(userId, new SimpleResultCallback<StaffInfo>() {
                    @Override
                    public void onSuccessOnUiThread(StaffInfo staffInfo) {
                        // The result is dropped if this holder has since been bound to another
                        // message.
                        if (boundMessages.get(holder) != data) {
                            return;
                        }
                        if (null != staffInfo && staffInfo.getPortraitUrl() != null && !staffInfo.getPortraitUrl().isEmpty()) {
                            holder.rightIconView.setAvatar(staffInfo.getPortraitUrl(), 0);
                            holder.leftIconView.setAvatar(staffInfo.getPortraitUrl(), 0);
                            RongIM.getInstance().refreshUserInfoCache(new UserInfo(userId, (null == finalUserInfo) ? "" : finalUserInfo.getName(),
                                    Uri.parse(staffInfo.getPortraitUrl())));
                        } else {
                            // 获取不到头像，自动生成头像
                            createUserPortrait(userId, finalUserInfo, holder.rightIconView, holder.leftIconView);
                        }

                    }
                });
            }

        }
        // Both portrait views get the same avatar; setViewVisibility has already left at most one
        // of them visible, by message direction.
        holder.rightIconView.setAvatar(portraitUri, 0);
        holder.leftIconView.setAvatar(portraitUri, 0);
    }

    /**
     * Needs the resolved UserInfo; when it is null nothing is generated and the avatar stays as
     * bindView left it. The image is assembled 75 dp wide, converted to pixels for this context,
     * from a one-item user list.
     */
    private void createUserPortrait(final String userId, final UserInfo userInfo, final AsyncImageView rightIconView, final AsyncImageView leftIconView) {
        if (userInfo == null) {
            return;
        }
        List<UserInfo> userInfos = new ArrayList<>();
        userInfos.add(userInfo);
        PortraitUtils portraitUtils = PortraitUtils.getInstance();
        int imageWidth = 75;
        int width = PortraitUtils.dip2px(mContext, imageWidth);
        portraitUtils.assembleAvatar(userId, width, new PortraitUtils.CreatePortraitCallback() {
            @Override
            public void onCreated(Bitmap bitmap, File portraitFile) {
                // The generated file's URI is applied to both portraits and written to the IM user
                // cache under the same user id and name. A failed generation leaves everything
                // unchanged.
                Uri portraitUri = Uri.fromFile(portraitFile);
                rightIconView.setAvatar(portraitUri);
                leftIconView.setAvatar(portraitUri);
                //更新IM缓存
                RongIM.getInstance().refreshUserInfoCache(new UserInfo(userId, userInfo.getName(),
                        portraitUri));
            }

            @Override
            public void onError() {

            }
        }, userInfos);
    }

    /**
     * A hidden tag collapses every part of the row and removes the item padding. Otherwise only
     * the content and item layout are made visible here, and the portraits and name are set in the
     * direction branches below.
     */
    private void setViewVisibility(ViewHolder holder, UIMessage data, ProviderTag tag) {
        if (tag.hide()) {
            holder.contentView.setVisibility(View.GONE);
            holder.time.setVisibility(View.GONE);
            holder.nameView.setVisibility(View.GONE);
            holder.leftIconView.setVisibility(View.GONE);
            holder.rightIconView.setVisibility(View.GONE);
            holder.layoutItem.setVisibility(View.GONE);
            holder.layoutItem.setPadding(0, 0, 0, 0);
        } else {
            holder.contentView.setVisibility(View.VISIBLE);
            holder.layoutItem.setVisibility(View.VISIBLE);
        }

        // Tags without portraits hide both icons before the direction branches, which change icon
        // visibility only when showPortrait is true.
        if (!tag.showPortrait()) {
            holder.leftIconView.setVisibility(View.GONE);
            holder.rightIconView.setVisibility(View.GONE);
        }

        // All status and receipt indicators start hidden, so a recycled row never keeps a previous
        // message's spinner, warning or receipt text.
        holder.progressBar.setVisibility(View.GONE);
        holder.warning.setVisibility(View.GONE);
        holder.readReceipt.setVisibility(View.GONE);
        holder.readReceiptRequest.setVisibility(View.GONE);
        holder.readReceiptStatus.setVisibility(View.GONE);

        if (data.getMessageDirection() == Message.MessageDirection.SEND) {

            // A failed send with a pending resend shows a spinner in place of the warning, except
            // for image, GIF and sight content, which show neither. A failure without a pending
            // resend shows the warning.
            if (data.getSentStatus() == Message.SentStatus.SENDING && tag.showProgress()) {
                holder.progressBar.setVisibility(View.VISIBLE);
            } else if (data.getSentStatus() == Message.SentStatus.FAILED && tag.showWarning()) {
                if (ResendManager.getInstance().needResend(data.getMessageId())) {
                    if (data.getMessage().getContent() instanceof ImageMessage || data.getMessage().getContent() instanceof GIFMessage || data.getMessage().getContent() instanceof SightMessage) {
                        holder.progressBar.setVisibility(View.GONE);
                    } else {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                    holder.warning.setVisibility(View.GONE);
                } else {
                    holder.warning.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                }
            } else if (data.getSentStatus() == Message.SentStatus.SENT) {
                holder.progressBar.setVisibility(View.GONE);
                holder.warning.setVisibility(View.GONE);
            }

            // In a private chat, senders on the robot-without-avatar list get no portrait on
            // either side; otherwise an outgoing message shows only the right portrait.
            if (tag.showPortrait()) {
                //单聊中不显示头像的机器人消息隐藏两侧头像
                if (data.getConversationType() == Conversation.ConversationType.PRIVATE && isPortraitINVisible(data.getSenderUserId())) {
                    holder.leftIconView.setVisibility(View.GONE);
                    holder.rightIconView.setVisibility(View.GONE);
                } else {
                    holder.rightIconView.setVisibility(View.VISIBLE);
                    holder.leftIconView.setVisibility(View.GONE);
                }
            }

            // Those same robot senders in a private chat get centered content with a transparent
            // container background, as if their tag centered them. Other outgoing content is
            // aligned right.
            if (!tag.centerInHorizontal()) {
                //单聊中不显示头像的机器人消息居中显示
                if (data.getConversationType() == Conversation.ConversationType.PRIVATE && isPortraitINVisible(data.getSenderUserId())) {
                    setGravity(holder.layout, Gravity.CENTER);
                    holder.contentView.containerViewCenter();
                    holder.nameView.setGravity(Gravity.CENTER_HORIZONTAL);
                    holder.contentView.setBackgroundColor(0x00000000);
                } else {
                    setGravity(holder.layout, Gravity.RIGHT);
                    holder.contentView.containerViewRight();
                    holder.nameView.setGravity(Gravity.RIGHT);
                }
            } else {
                setGravity(holder.layout, Gravity.CENTER);
                holder.contentView.containerViewCenter();
                holder.nameView.setGravity(Gravity.CENTER_HORIZONTAL);
                holder.contentView.setBackgroundColor(0x00000000);
            }

            // The user's own messages never show a sender name.
            holder.nameView.setVisibility(View.GONE);

        } else {
            // Received messages mirror the outgoing case: only the left portrait, with the same
            // exception for robots in private chats.
            if (tag.showPortrait()) {
                //单聊中不显示头像的机器人消息隐藏两侧头像
                if (data.getConversationType() == Conversation.ConversationType.PRIVATE && isPortraitINVisible(data.getSenderUserId())) {
                    holder.leftIconView.setVisibility(View.GONE);
                    holder.rightIconView.setVisibility(View.GONE);
                } else {
                    holder.rightIconView.setVisibility(View.GONE);
                    holder.leftIconView.setVisibility(View.VISIBLE);
                }
            }

            if (!tag.centerInHorizontal()) {
                //单聊中不显示头像的机器人消息居中显示
                if (data.getConversationType() == Conversation.ConversationType.PRIVATE && isPortraitINVisible(data.getSenderUserId())) {
                    setGravity(holder.layout, Gravity.CENTER);
                    holder.contentView.containerViewCenter();
                    holder.nameView.setGravity(Gravity.CENTER_HORIZONTAL);
                    holder.contentView.setBackgroundColor(0x00000000);
                } else {
                    setGravity(holder.layout, Gravity.LEFT);
                    holder.contentView.containerViewLeft();
                    holder.nameView.setGravity(Gravity.LEFT);
                }
            } else {
                setGravity(holder.layout, Gravity.CENTER);
                holder.contentView.containerViewCenter();
                holder.nameView.setGravity(Gravity.CENTER_HORIZONTAL);
                holder.contentView.setBackgroundColor(0x00000000);
            }

            // A received message shows its sender name only outside private and encrypted chats,
            // when the tag allows a name, and never in public-service conversations.
            if ((data.getConversationType() != Conversation.ConversationType.PRIVATE &&
                    data.getConversationType() != Conversation.ConversationType.ENCRYPTED)
                    && tag.showSummaryWithName()) {

                if (data.getConversationType() == Conversation.ConversationType.PUBLIC_SERVICE
                        || data.getConversationType() == Conversation.ConversationType.APP_PUBLIC_SERVICE) {
                    holder.nameView.setVisibility(View.GONE);
                } else {
                    holder.nameView.setVisibility(View.VISIBLE);
                }
            } else {
                holder.nameView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the receipt text for an outgoing message and installs the request and status click
     * handlers. The handlers are installed on every call, whatever the conversation type.
     */
    private void updateReadReceiptView(IContainerItemProvider.MessageProvider provider, final View view, final ViewHolder holder, final UIMessage data, final int position, ProviderTag tag) {
        Resources resource;
        boolean isReadReceiptMsg = false;

        // The rc_read_receipt flag defaults to off when the resource is missing. The interval
        // lookup shares the try, so if only the interval is missing, the flag keeps the value
        // already read.
        try {
            resource = mContext.getResources();
            isReadReceiptMsg = resource.getBoolean(R.bool.rc_read_receipt);
            MultiDexApp.getContext().getResources().getInteger(R.integer.rc_read_receipt_request_interval);
        } catch (Resources.NotFoundException e) {
            SLog.e("Teams-Log", TAG, "rc_read_receipt not configure in rc_config.xml");
            e.printStackTrace();
        }

        if (isReadReceiptMsg && RongContext.getInstance().isReadReceiptConversationType(data.getConversationType()) && data.getMessageDirection().equals(Message.MessageDirection.SEND)) {

            // Private and encrypted chats show a read or unread label from the send status: READ
            // gives the read text in gray and SENT the unread text. Any other status leaves the
            // label hidden. The file-transfer robot's conversation never shows it.
            if (data.getConversationType().equals(Conversation.ConversationType.PRIVATE)
                    || data.getConversationType() == Conversation.ConversationType.ENCRYPTED) {
                //私聊展示消息已读状态
                if (data.getContent() != null) {
                    tag = RongContext.getInstance().getMessageProviderTag(data.getContent().getClass());
                }
                if (tag != null && tag.showReadState() && !(data.getTargetId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId()))) {
                    holder.readReceipt.setVisibility(View.GONE);
                    if (data.getSentStatus().equals(Message.SentStatus.READ)) {
                        holder.readReceipt.setVisibility(View.VISIBLE);
                        holder.readReceipt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.readReceipt.setText(view.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_read_receipt_private_read));
                        holder.readReceipt.setTextColor(view.getContext().getResources().getColor(cn.rongcloud.rce.kit.R.color.color_gray_text));
                    } else if (data.getSentStatus().equals(Message.SentStatus.SENT)) {
                        holder.readReceipt.setVisibility(View.VISIBLE);
                        holder.readReceipt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.readReceipt.setText(view.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_read_receipt_private_unread));
                        holder.readReceipt.setTextColor(view.getContext().getResources().getColor(cn.rongcloud.rce.kit.R.color.rc_read_receipt_status));
                    }
                }
            } else if ((data.getConversationType().equals(Conversation.ConversationType.GROUP) ||
                    data.getConversationType().equals(Conversation.ConversationType.DISCUSSION))
                    && allowReadReceiptRequest(data.getMessage())
                    && !TextUtils.isEmpty(data.getUId())) {
                ReadReceiptInfo readReceiptInfo = data.getReadReceiptInfo();
                // With no receipt info yet, or while selecting, the full memberCount is shown as
                // unread; a count of 0 leaves the label hidden.
                if (readReceiptInfo == null || isShowCheckbox()) {
                    if (memberCount != 0) {
                        holder.readReceiptStatus.setText(String.format(view.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_read_receipt_unread_number), memberCount));
                        holder.readReceiptStatus.setTextColor(view.getContext().getResources().getColor(cn.rongcloud.rce.kit.R.color.rc_read_receipt_status));
                        holder.readReceiptStatus.setVisibility(View.VISIBLE);
                    }
                } else {
                    HashMap<String, Long> userIdList = readReceiptInfo.getRespondUserIdList();
                    if (userIdList == null || userIdList.size() == 0) {
                        if (memberCount != 0) {
                            holder.readReceiptStatus.setText(String.format(view.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_read_receipt_unread_number), memberCount));
                            holder.readReceiptStatus.setTextColor(view.getContext().getResources().getColor(cn.rongcloud.rce.kit.R.color.rc_read_receipt_status));
                            holder.readReceiptStatus.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The ids of users who responded are counted against current group
                        // members, so readers who have since left the group are not counted.
                        Set<String> keys = userIdList.keySet();
                        ArrayList<String> readers = new ArrayList<>(keys);
                        GroupTask.getInstance().membersCountInGroup(data.getTargetId(), readers, new SimpleResultCallback<Integer>() {
                            @Override
                            public void onSuccessOnUiThread(Integer result) {
                                if (boundMessages.get(holder) != data) {
                                    return;
                                }
                                int readCount = result.intValue();
                                // Unread is memberCount minus the readers still in the group. For
                                // example, memberCount 9 with 4 such readers shows 5 unread; 9 or
                                // more shows the all-read text, and the label stops taking clicks.
                                int unreadCount = memberCount - readCount;
                                if (unreadCount <= 0) {
                                    holder.readReceiptStatus.setText(view.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_read_receipt_all_read));
                                    holder.readReceiptStatus.setTextColor(view.getContext().getResources().getColor(cn.rongcloud.rce.kit.R.color.color_gray_text));
                                    holder.readReceiptStatus.setClickable(false);
                                } else {
                                    holder.readReceiptStatus.setText(String.format(view.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_read_receipt_unread_number), unreadCount));
                                    holder.readReceiptStatus.setTextColor(view.getContext().getResources().getColor(cn.rongcloud.rce.kit.R.color.rc_read_receipt_status));
                                }
                                holder.readReceiptStatus.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        }

        // After a successful request the message's receipt info is created if missing and marked
        // as a receipt message. The label then shows memberCount as unread, or the all-read text
        // when it is 0, and the request button is hidden.
        holder.readReceiptRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RongIMClient.getInstance().sendReadReceiptRequest(data.getMessage(), new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        ReadReceiptInfo readReceiptInfo = data.getReadReceiptInfo();
                        if (readReceiptInfo == null) {
                            readReceiptInfo = new ReadReceiptInfo();
                            data.setReadReceiptInfo(readReceiptInfo);
                        }
                        readReceiptInfo.setIsReadReceiptMessage(true);

                        if (memberCount == 0) {
                            holder.readReceiptStatus.setText(view.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_read_receipt_all_read));
                            holder.readReceiptStatus.setTextColor(view.getContext().getResources().getColor(cn.rongcloud.rce.kit.R.color.color_gray_text));
                            holder.readReceiptStatus.setClickable(false);

                        } else {
                            holder.readReceiptStatus.setText(String.format(view.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_read_receipt_unread_number), memberCount));
                            holder.readReceiptStatus.setTextColor(view.getContext().getResources().getColor(cn.rongcloud.rce.kit.R.color.rc_read_receipt_status));
                        }

                        holder.readReceiptRequest.setVisibility(View.GONE);
                        holder.readReceiptStatus.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        RLog.e(TAG, "sendReadReceiptRequest failed, errorCode = " + errorCode);
                    }
                });
            }
        });
        // Tapping the status label sends the request again, and the item handler is told of the
        // tap only after the request succeeds.
        holder.readReceiptStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RongIMClient.getInstance().sendReadReceiptRequest(data.getMessage(), new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        if (getItemHandlerListener() != null) {
                            getItemHandlerListener().onReadReceiptStateClick(data.getMessage());
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        RLog.e(TAG, "sendReadReceiptRequest failed, errorCode = " + errorCode);
                    }
                });
            }
        });

        // Selection mode keeps the request button hidden, so no receipt request can be sent while
        // messages are being picked.
        if (isShowCheckbox()) {
            holder.readReceiptRequest.setVisibility(View.GONE);
        }
    }


    @Override
    protected View newView(Context context, int position, ViewGroup group) {
        // Row creation is left to the superclass; bindView casts the row's tag to ViewHolder, so
        // the row it returns must carry one.
        View result = super.newView(context, position, group);
        ViewHolder holder = (ViewHolder) result.getTag();

        return result;
    }


    @Override
    public boolean allowReadReceiptRequest(Message message) {
        if (message != null) {
            MessageContent content = message.getContent();
            if (content != null) {
                String objectName = null;
                MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
                if (tag != null) {
                    objectName = tag.value();
                }

                // Accepts text, voice, any MediaMessageContent subclass, location, group notices
                // and URL-preview content, plus the card and sticker object names. Anything else,
                // and null messages or content, cannot request receipts.
                if (content instanceof TextMessage
                        || content instanceof VoiceMessage
                        || content instanceof MediaMessageContent
                        || content instanceof LocationMessage
                        || "RC:CardMsg".equals(objectName)
                        || StickerModule.stickerEmojiMessage.equals(objectName)
                        || StickerModule.stickerMessage.equals(objectName)
                        || content instanceof GroupNoticeMessage
                        || content instanceof OGUrlParserContentMessage) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean allowShowCheckButton(Message message) {
        if (message != null) {
            try {
                MessageContent content = message.getContent();
                if (content == null) {
                    return true;
                }

                if (content instanceof InformationNotificationMessage || content instanceof GroupMemberChangedNotifyMessage ||
                        content instanceof GroupNotifyMessage || content instanceof RecallNotificationMessage
                        || content instanceof ZJCallSTerminateMessage
                        || content instanceof UnknownMessage
                        || content instanceof RealTimeLocationJoinMessage) {
                    return false;
                }
            } catch (Exception e) {
            }
        }
        return true;

    }

    /**
     * True for a TextMessage whose extra parses to a WorkNoticeInfo with a non-empty source, even
     * a source getWorkNoticeProvider does not recognise; such a source then falls back to the
     * TextMessage template.
     */
    private boolean isWorkNotice(UIMessage data) {
        if (data.getContent() instanceof TextMessage) {
            TextMessage message = (TextMessage) data.getContent();
            String extra = message.getExtra();
            if (TextUtils.isEmpty(extra)) {
                return false;
            }
            WorkNoticeInfo workNoticeInfo = parseWorkNoticeInfo(extra);
            if (workNoticeInfo == null) {
                return false;
            }
            String source = workNoticeInfo.source;
            if (TextUtils.isEmpty(source)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Each call builds a new Gson. Malformed JSON is logged and returns null, which both callers
     * treat as not a work notice.
     */
    private WorkNoticeInfo parseWorkNoticeInfo(String extra) {
        try {
            return new Gson().fromJson(extra, WorkNoticeInfo.class);
        } catch (JsonParseException e) {
            RLog.e(TAG, "parse work notice extra failed: " + e.getMessage());
            return null;
        }
    }

    private boolean isNewWorkNotice(UIMessage uiMessage) {
        return uiMessage.getContent() instanceof WorkNoticeContentMessage;
    }

    /**
     * Matches the sender id exactly against the configured list of robot ids shown without
     * avatars.
     */
    private boolean isPortraitINVisible(String senderUserId) {
        return FeatureConfigManager.getInstance().getRobotNoAvatarUids().contains(senderUserId);
    }

    /**
     * Maps the source field to its cached provider, creating it on first use. An empty or
     * unparseable extra, an unrecognised source or non-TextMessage content all return the template
     * registered for the content class.
     */
    private IContainerItemProvider.MessageProvider getWorkNoticeProvider(UIMessage data) {
        if (data.getContent() instanceof TextMessage) {
            TextMessage message = (TextMessage) data.getContent();
            String extra = message.getExtra();
            System.out.println("===========" + extra);
            if (TextUtils.isEmpty(extra)) {
                return RongContext.getInstance().getMessageTemplate(data.getContent().getClass());
            }
            WorkNoticeInfo workNoticeInfo = parseWorkNoticeInfo(extra);
            if (workNoticeInfo == null) {
                return RongContext.getInstance().getMessageTemplate(data.getContent().getClass());
            }
            String source = workNoticeInfo.source;
            if (TextUtils.equals(source, "WEEKLY")) {
                if (rceWorkNoticeWeeklyItemProvider == null) {
                    rceWorkNoticeWeeklyItemProvider = new RceWorkNoticeWeeklyItemProvider();
                }
                return rceWorkNoticeWeeklyItemProvider;
            } else if (TextUtils.equals(source, "OKR")) {
                if (rceWorkNoticeOKRItemProvider == null) {
                    rceWorkNoticeOKRItemProvider = new RceWorkNoticeOKRItemProvider();
                }
                return rceWorkNoticeOKRItemProvider;
            } else if (TextUtils.equals(source, "MEETING")) {
                if (rceWorkNoticeMeetingItemProvider == null) {
                    rceWorkNoticeMeetingItemProvider = new RceWorkNoticeMeetingItemProvider();
                }
                return rceWorkNoticeMeetingItemProvider;
            } else if (TextUtils.equals(source, "SCHEDULE")) {
                if (rceWorkNoticeScheduleItemProvider == null) {
                    rceWorkNoticeScheduleItemProvider = new RceWorkNoticeScheduleItemProvider();
                }
                return rceWorkNoticeScheduleItemProvider;
            } else if (TextUtils.equals(source, "APPROVAL")) {
                if (rceWorkNoticeApprovalItemProvider == null) {
                    rceWorkNoticeApprovalItemProvider = new RceWorkNoticeApprovalItemProvider();
                }
                return rceWorkNoticeApprovalItemProvider;
            } else if (TextUtils.equals(source, "SHIMO")) {
                if (rceWorkNoticeCloudDocItemProvider == null) {
                    rceWorkNoticeCloudDocItemProvider = new RceWorkNoticeCloudDocItemProvider();
                }
                return rceWorkNoticeCloudDocItemProvider;
            } else if (TextUtils.equals(source, "CYCLE_ASSESS")) {     //周期考核通知
                if (rceWorkNoticeCycleItemProvider == null) {
                    rceWorkNoticeCycleItemProvider = new RceWorkNoticeCycleItemProvider();
                }
                return rceWorkNoticeCycleItemProvider;
            } else
                return RongContext.getInstance().getMessageTemplate(data.getContent().getClass());
        }
        return RongContext.getInstance().getMessageTemplate(data.getContent().getClass());
    }
}
