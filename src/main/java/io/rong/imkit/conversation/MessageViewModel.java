/*
 * Keeps one list of UiMessage rows, oldest first, that every path edits in place. History loads go
 * through addOlder, while live and kit events go through addOrUpdate or direct row edits, and most
 * changes end in postList, which hands observers a copy. bindConversation must come first, because
 * every loader and listener compares against the type and target it stores; its listeners are
 * registered once and removed in onCleared. Scroll and highlight requests travel separately on the
 * page-event LiveData. The foreground flag gates marking read and answering receipts, and group
 * answers that fail go to MessageReadReceiptRetryManager, which the next bind drains.
 */
package io.rong.imkit.conversation;

import android.app.Application;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.rong.imkit.IMCenter;
import io.rong.imkit.R;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.event.uievent.BgColorEvent;
import io.rong.imkit.event.uievent.PageEvent;
import io.rong.imkit.event.uievent.ScrollEvent;
import io.rong.imkit.event.uievent.ScrollToEndEvent;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.rcelib.event.SpeechToTextEvent;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.widget.cache.MessageList;
import io.rong.imlib.RongCommonDefine;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.ReadReceiptInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The messages of the conversation on screen, oldest first: the latest page when it opens, older
 * pages on demand, and every change after that (received, sent, recalled, deleted, read by the
 * other side). While the screen is in front, received messages are marked read and their read
 * receipts answered; receipts that could not be answered are tried again the next time. Group
 * messages sent from it ask for read receipts.
 */
public class MessageViewModel extends AndroidViewModel implements IMCenter.MessageEventListener {

    /**
     * Rows per history request; a reply with fewer than this many rows is taken to mean no older
     * messages remain, which turns hasMore off.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Passed to the MessageList that backs uiMessages.
     */
    private static final int MAX_MESSAGES = 6000;

    /**
     * Receives copies of uiMessages from postList, never the live list, so observers can hold on
     * to a value while rows keep changing.
     */
    private final MutableLiveData<List<UiMessage>> uiMessageLiveData = new MutableLiveData<>();
    private final MutableLiveData<PageEvent> pageEventLiveData = new MutableLiveData<>();
    /**
     * The single source of truth for rows, ordered oldest first; it is returned as is by
     * getUiMessages, so outside changes affect the lookups here too.
     */
    private final List<UiMessage> uiMessages = new MessageList<>(MAX_MESSAGES);

    private Conversation.ConversationType conversationType;
    private String targetId;
    private boolean foreground;
    /**
     * Set while a loadMoreMessages request is in flight, so that repeated scroll-to-top calls
     * don't fire overlapping requests for the same page.
     */
    private boolean loadingMore;
    private boolean hasMore = true;
    /**
     * Makes the listener and EventBus registration in bindConversation happen once, and tells
     * onCleared whether there is anything to remove.
     */
    private boolean bound;

    private final RongIMClient.OnReceiveMessageWrapperListener receiveListener =
            new RongIMClient.OnReceiveMessageWrapperListener() {
                @Override
                public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                    onMessageReceived(message);
                    return false;
                }
            };

    private final RongIMClient.ReadReceiptListener readReceiptListener = new RongIMClient.ReadReceiptListener() {
        @Override
        public void onReadReceiptReceived(Message message) {
            // Listeners are global, so each callback drops events for conversations other than the
            // one bound.
            if (!isThisConversation(message.getConversationType(), message.getTargetId())) {
                return;
            }
            // The other side of a private chat has read everything sent up to this message.
            for (UiMessage uiMessage : uiMessages) {
                Message m = uiMessage.getMessage();
                // Example: rows sent at 100 and 200 with status SENT and a receipt for time 150
                // leave only the first row marked READ; failed or sending rows keep their status.
                if (m.getMessageDirection() == Message.MessageDirection.SEND
                        && m.getSentStatus() == Message.SentStatus.SENT && m.getSentTime() <= message.getSentTime()) {
                    m.setSentStatus(Message.SentStatus.READ);
                }
            }
            postList();
        }

        @Override
        public void onMessageReceiptRequest(Conversation.ConversationType type, String target, String messageUId) {
            // Requests are answered only while the screen is in front, and only for a message that
            // is loaded, matched by UID.
            if (!foreground || !isThisConversation(type, target)) {
                return;
            }
            int position = findPositionByMessageUid(messageUId);
            if (position >= 0) {
                List<Message> one = new ArrayList<>();
                one.add(uiMessages.get(position).getMessage());
                respondReadReceipts(one);
            }
        }

        @Override
        public void onMessageReceiptResponse(Conversation.ConversationType type, String target, String messageUId,
                                             HashMap<String, Long> respondUserIdList) {
            if (!isThisConversation(type, target)) {
                return;
            }
            int position = findPositionByMessageUid(messageUId);
            if (position < 0) {
                return;
            }
            Message message = uiMessages.get(position).getMessage();
            // An existing receipt info is reused so that its other fields survive; the list of
            // users who responded is replaced whole, not merged.
            ReadReceiptInfo info = message.getReadReceiptInfo() == null ? new ReadReceiptInfo()
                    : message.getReadReceiptInfo();
            info.setIsReadReceiptMessage(true);
            info.setHasRespond(true);
            info.setRespondUserIdList(respondUserIdList);
            message.setReadReceiptInfo(info);
            postList();
        }
    };

    public MessageViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<List<UiMessage>> getUiMessageLiveData() {
        return uiMessageLiveData;
    }

    public LiveData<PageEvent> getPageEventLiveData() {
        return pageEventLiveData;
    }

    /**
     * Shows the conversation: listens to its messages and loads the latest page, or the messages
     * around the one sent at focusTime (when above 0).
     */
    public void bindConversation(Conversation.ConversationType conversationType, String targetId, long focusTime) {
        // The ids are stored before loading, because refreshAllMessages, focusToMessage and the
        // retry all read them; a second bind to another conversation switches the filters without
        // registering again.
        this.conversationType = conversationType;
        this.targetId = targetId;
        if (!bound) {
            bound = true;
            IMCenter.getInstance().addOnReceiveMessageListener(receiveListener);
            IMCenter.getInstance().addMessageEventListener(this);
            IMCenter.getInstance().addReadReceiptListener(readReceiptListener);
            EventBus.getDefault().register(this);
        }
        // A positive focusTime replaces the latest-page load with a load around that message; 0 or
        // a negative value loads the latest page.
        if (focusTime > 0) {
            focusToMessage(focusTime);
        } else {
            refreshAllMessages();
        }
        // Runs on every bind, so group receipt answers that failed earlier are tried again
        // whenever the conversation is shown.
        retryPendingReadReceipts();
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    private boolean isThisConversation(Conversation.ConversationType type, String target) {
        // TextUtils.equals treats two nulls as equal, so an unset targetId matches an event that
        // also has none.
        return type == conversationType && TextUtils.equals(target, targetId);
    }

    /** The screen came to the front (marks what arrived as read) or left it. */
    public void setForeground(boolean foreground) {
        this.foreground = foreground;
        // Leaving the front only clears the flag; nothing is undone.
        if (foreground) {
            markRead();
        }
    }

    /** Loads the latest page again, dropping what was shown. */
    public void refreshAllMessages() {
        if (conversationType == null) {
            return;
        }
        // Passes -1 where loadMoreMessages passes the first row's id, and the reply replaces the
        // whole list.
        RongIMClient.getInstance().getHistoryMessages(conversationType, targetId, -1, PAGE_SIZE,
                new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        uiMessages.clear();
                        // The library returns the newest first; addOlder reverses the messages
                        // into display order.
                        addOlder(messages);
                        hasMore = messages != null && messages.size() >= PAGE_SIZE;
                        postList();
                        executePageEvent(new ScrollToEndEvent());
                        markRead();
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        // Posts the current list even on failure, so an observer waiting for the
                        // first value still gets one.
                        postList();
                    }
                });
    }

    /** Loads the page before the oldest message shown. */
    public void loadMoreMessages() {
        // Nothing happens before a bind, or with an empty list, since the first row's id anchors
        // the request.
        if (loadingMore || !hasMore || conversationType == null || uiMessages.isEmpty()) {
            return;
        }
        loadingMore = true;
        int oldestId = uiMessages.get(0).getMessageId();
        RongIMClient.getInstance().getHistoryMessages(conversationType, targetId, oldestId, PAGE_SIZE,
                new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        loadingMore = false;
                        // Rows already shown are skipped, so a reply of only duplicates adds 0,
                        // posts nothing and scrolls nowhere, though hasMore is still updated.
                        int added = addOlder(messages);
                        hasMore = messages != null && messages.size() >= PAGE_SIZE;
                        if (added > 0) {
                            postList();
                            // added - 1 is the newest of the inserted rows, the one just above the
                            // previous first row; with 20 added, rows 0 to 19 are new and the
                            // scroll goes to 19.
                            executePageEvent(new ScrollEvent(added - 1));
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        loadingMore = false;
                    }
                });
    }

    /** Adds messages given newest first before the ones shown; gives how many were new. */
    private int addOlder(List<Message> newestFirst) {
        if (newestFirst == null || newestFirst.isEmpty()) {
            return 0;
        }
        List<UiMessage> older = new ArrayList<>();
        for (Message message : newestFirst) {
            // The id lookup is a linear scan for each message, which keeps reloads and overlapping
            // pages from doubling rows.
            if (findPositionByMessageId(message.getMessageId()) < 0) {
                older.add(UiMessage.obtain(message));
            }
        }
        // Example: a reply of ids 30, 29, 28 (newest first) becomes 28, 29, 30 and is inserted at
        // index 0, ahead of the existing rows.
        Collections.reverse(older);
        uiMessages.addAll(0, older);
        return older.size();
    }

    /**
     * Shows the message sent at the time: it is scrolled to and lit up; when it is not among the
     * loaded ones, the messages around it are loaded instead of the latest.
     */
    public void focusToMessage(final long sentTime) {
        // A message that is already loaded is only highlighted, with no request.
        int position = findPositionBySentTime(sentTime);
        if (position >= 0) {
            executePageEvent(new BgColorEvent(sentTime, position, true));
            return;
        }
        if (conversationType == null) {
            return;
        }
        // Two requests, one page older than the time and one newer; the earlier page is asked from
        // sentTime + 1 and the later one from sentTime.
        RongIMClient.getInstance().getHistoryMessages(conversationType, targetId, null, sentTime + 1, PAGE_SIZE,
                RongCommonDefine.GetMessageDirection.FRONT, new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(final List<Message> before) {
                        // The second request is nested in the first, so the list is replaced only
                        // once both pages are in hand; an error in either leaves the shown rows as
                        // they were.
                        RongIMClient.getInstance().getHistoryMessages(conversationType, targetId, null, sentTime,
                                PAGE_SIZE, RongCommonDefine.GetMessageDirection.BEHIND,
                                new RongIMClient.ResultCallback<List<Message>>() {
                                    @Override
                                    public void onSuccess(List<Message> after) {
                                        uiMessages.clear();
                                        addOlder(before);
                                        // Only the older page decides hasMore, since
                                        // loadMoreMessages pages backwards from the first row.
                                        hasMore = before != null && before.size() >= PAGE_SIZE;
                                        if (after != null) {
                                            for (Message message : after) {
                                                // The newer messages go through addOrUpdate rather
                                                // than addOlder, so each is put in time order and
                                                // one already in the older page updates that row
                                                // instead of being added twice.
                                                addOrUpdate(message);
                                            }
                                        }
                                        postList();
                                        int found = findPositionBySentTime(sentTime);
                                        // The highlight is sent only if a row with exactly that
                                        // time arrived; otherwise the list is shown without one.
                                        if (found >= 0) {
                                            executePageEvent(new BgColorEvent(sentTime, found, true));
                                        }
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode e) {
                                    }
                                });
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                    }
                });
    }

    public void executePageEvent(PageEvent event) {
        // setValue needs the main thread, and an observer that is not active gets only the latest
        // event, so several events set in a row can collapse into the last one.
        pageEventLiveData.setValue(event);
    }

    public List<UiMessage> getUiMessages() {
        return uiMessages;
    }

    public int findPositionByMessageUid(String uid) {
        // A null or empty UID never matches, so messages not yet given a UID can't be found this
        // way.
        if (TextUtils.isEmpty(uid)) {
            return -1;
        }
        for (int i = 0; i < uiMessages.size(); i++) {
            if (uid.equals(uiMessages.get(i).getUId())) {
                return i;
            }
        }
        return -1;
    }

    public int findPositionByMessageId(int messageId) {
        for (int i = 0; i < uiMessages.size(); i++) {
            if (uiMessages.get(i).getMessageId() == messageId) {
                return i;
            }
        }
        return -1;
    }

    public int findPositionBySentTime(long sentTime) {
        for (int i = 0; i < uiMessages.size(); i++) {
            // The first row with the same time wins when two rows share a send time.
            if (uiMessages.get(i).getSentTime() == sentTime) {
                return i;
            }
        }
        return -1;
    }

    private void postList() {
        uiMessageLiveData.setValue(new ArrayList<>(uiMessages));
    }

    /** Adds the message where its time puts it, or updates the one with its id. */
    private void addOrUpdate(Message message) {
        int position = findPositionByMessageId(message.getMessageId());
        // Rows with an id of 0 or below are never merged; every such message is added as a new
        // row.
        if (position >= 0 && message.getMessageId() > 0) {
            copyState(message, uiMessages.get(position).getMessage());
            return;
        }
        int insertAt = uiMessages.size();
        // Walks back from the end past every row sent later. Example: times 10, 20, 40 and a new
        // 30 stop at index 2, giving 10, 20, 30, 40. A row with an equal time stays before the new
        // one, and a time of 0 or below skips the walk, so the message is appended.
        while (insertAt > 0 && uiMessages.get(insertAt - 1).getSentTime() > message.getSentTime()
                && message.getSentTime() > 0) {
            insertAt--;
        }
        uiMessages.add(insertAt, UiMessage.obtain(message));
    }

    private static void copyState(Message from, Message into) {
        // Copying a message onto itself is skipped.
        if (from == into) {
            return;
        }
        // Status and UID are always taken over, even when null; the time, content and receipt info
        // are taken only when present, so a partial update keeps what the row already had.
        into.setSentStatus(from.getSentStatus());
        into.setUId(from.getUId());
        if (from.getSentTime() > 0) {
            into.setSentTime(from.getSentTime());
        }
        if (from.getContent() != null) {
            into.setContent(from.getContent());
        }
        if (from.getReadReceiptInfo() != null) {
            into.setReadReceiptInfo(from.getReadReceiptInfo());
        }
    }

    private void onMessageReceived(Message message) {
        if (message == null || !isThisConversation(message.getConversationType(), message.getTargetId())) {
            return;
        }
        // Scrolls to the end even when the message only updated an existing row.
        addOrUpdate(message);
        postList();
        executePageEvent(new ScrollToEndEvent());
        if (foreground) {
            markRead();
            ReadReceiptInfo info = message.getReadReceiptInfo();
            // A group message that asks for a receipt and has not been answered is answered at
            // once, since the screen is in front.
            if (info != null && info.isReadReceiptMessage() && !info.hasRespond()) {
                List<Message> one = new ArrayList<>();
                one.add(message);
                respondReadReceipts(one);
            }
        }
    }

    /** Clears the conversation's unread count and tells a private chat's other side what was read. */
    private void markRead() {
        // Also checked here because refreshAllMessages and onMessageReceived call this whether or
        // not the screen is in front.
        if (conversationType == null || !foreground) {
            return;
        }
        IMCenter.getInstance().clearMessagesUnreadStatus(conversationType, targetId, null);
        if (conversationType == Conversation.ConversationType.PRIVATE) {
            // The private-chat receipt carries the latest send time among received rows; with no
            // received row loaded the time stays 0 and no receipt is sent.
            long lastReceived = 0;
            for (UiMessage uiMessage : uiMessages) {
                if (uiMessage.getMessageDirection() == Message.MessageDirection.RECEIVE) {
                    lastReceived = Math.max(lastReceived, uiMessage.getSentTime());
                }
            }
            if (lastReceived > 0) {
                RongIMClient.getInstance().sendReadReceiptMessage(conversationType, targetId, lastReceived);
            }
        }
    }

    /** Answers group read receipts; what fails is kept to be answered again later. */
    private void respondReadReceipts(final List<Message> messages) {
        // Only group conversations answer here; private chats are covered by markRead.
        if (conversationType != Conversation.ConversationType.GROUP || messages.isEmpty()) {
            return;
        }
        // The type and target are captured now, so a callback that arrives after a rebind to
        // another conversation still files under the right one.
        final Conversation.ConversationType type = conversationType;
        final String target = targetId;
        RongIMClient.getInstance().sendReadReceiptResponse(type, target, messages, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                List<String> uids = new ArrayList<>();
                for (Message message : messages) {
                    uids.add(message.getUId());
                }
                MessageReadReceiptRetryManager.getInstance().removePending(type, target, uids);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MessageReadReceiptRetryManager.getInstance().addPending(type, target, messages);
            }
        });
    }

    private void retryPendingReadReceipts() {
        MessageReadReceiptRetryManager.PendingMessageReceipt pending =
                MessageReadReceiptRetryManager.getInstance().getPendingReceipt(conversationType, targetId);
        if (pending == null || pending.messageUIds == null) {
            return;
        }
        // The loop runs over a copy, since the responses it starts remove UIDs from the pending
        // list. Each UID is fetched and answered on its own, so one failure does not block the
        // rest.
        for (String uid : new ArrayList<>(pending.messageUIds)) {
            RongIMClient.getInstance().getMessageByUid(uid, new RongIMClient.ResultCallback<Message>() {
                @Override
                public void onSuccess(Message message) {
                    if (message != null) {
                        List<Message> one = new ArrayList<>();
                        one.add(message);
                        respondReadReceipts(one);
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode e) {
                }
            });
        }
    }

    /**
     * A message sent through the kit: stored (it appears), then sent, failed or cancelled. Once a group message is
     * sent, it asks the members for read receipts.
     */
    @Override
    public void onSendMessage(Message message) {
        // show returns false for other conversations, so only this conversation's messages reach
        // requestReadReceipt, and only once their status is SENT.
        if (show(message) && message.getSentStatus() == Message.SentStatus.SENT) {
            requestReadReceipt(message);
        }
    }

    /** A message put into the store without sending (a notice, a placeholder). */
    @Override
    public void onInsertMessage(Message message) {
        show(message);
    }

    /** Shows the message of this conversation (added, or its row updated); false for another conversation's. */
    private boolean show(Message message) {
        if (message == null || !isThisConversation(message.getConversationType(), message.getTargetId())) {
            return false;
        }
        // Checked before addOrUpdate, because afterwards the message would always be found; only a
        // new row scrolls to the end.
        boolean isNew = findPositionByMessageId(message.getMessageId()) < 0;
        addOrUpdate(message);
        postList();
        if (isNew) {
            executePageEvent(new ScrollToEndEvent());
        }
        return true;
    }

    /**
     * Asks the group's members to tell when they read the sent message, where the config gives groups of its size
     * read receipts (the member count is 0 while the group is not cached, as the rows count it); its row then
     * shows how many have read it.
     */
    private void requestReadReceipt(final Message message) {
        ReadReceiptInfo requested = message.getReadReceiptInfo();
        // Messages already marked as asking for receipts are skipped, so a second SENT event does
        // not ask again.
        if (message.getConversationType() != Conversation.ConversationType.GROUP
                || requested != null && requested.isReadReceiptMessage()) {
            return;
        }
        GroupInfo group = UserDataCacheManager.getInstance().getGroupInfoOnlyCacheNoPortrait(message.getTargetId());
        int memberCount = group == null || group.getMemberCnt() == null ? 0 : group.getMemberCnt();
        if (!RongConfigCenter.conversationConfig().isShowReadReceiptRequest(Conversation.ConversationType.GROUP,
                memberCount)) {
            return;
        }
        RongIMClient.getInstance().sendReadReceiptRequest(message, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                // The row is looked up again, because the row object can differ from the message
                // sent after copyState merged into it, and the row may have been removed
                // meanwhile.
                int position = findPositionByMessageId(message.getMessageId());
                if (position < 0) {
                    return;
                }
                Message shown = uiMessages.get(position).getMessage();
                ReadReceiptInfo info = shown.getReadReceiptInfo() == null ? new ReadReceiptInfo()
                        : shown.getReadReceiptInfo();
                info.setIsReadReceiptMessage(true);
                shown.setReadReceiptInfo(info);
                postList();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
    }

    @Override
    public void onDeleteMessage(Conversation.ConversationType type, String target, int[] messageIds) {
        if (!isThisConversation(type, target) || messageIds == null) {
            return;
        }
        boolean removed = false;
        // Positions are looked up again for each id, so earlier removals shifting the rows do no
        // harm; ids not loaded are ignored.
        for (int id : messageIds) {
            int position = findPositionByMessageId(id);
            if (position >= 0) {
                uiMessages.remove(position);
                removed = true;
            }
        }
        if (removed) {
            // Posts only when a row was removed, which avoids redrawing for deletions elsewhere in
            // history.
            postList();
        }
    }

    /** The message was recalled: its row shows the recall notice its content now is. */
    @Override
    public void onRecallMessage(Message message) {
        if (message == null || !isThisConversation(message.getConversationType(), message.getTargetId())) {
            return;
        }
        int position = findPositionByMessageId(message.getMessageId());
        // Falls back to the UID when the recalled message's id does not match a loaded row.
        if (position < 0) {
            position = findPositionByMessageUid(message.getUId());
        }
        if (position >= 0) {
            Message shown = uiMessages.get(position).getMessage();
            shown.setContent(message.getContent());
            // The object name is changed together with the content, so both describe the notice.
            shown.setObjectName("RC:RcNtf");
            postList();
        }
    }

    @Override
    public void onClearMessages(Conversation.ConversationType type, String target) {
        if (isThisConversation(type, target)) {
            uiMessages.clear();
            postList();
        }
    }

    /** A voice message was turned into text (or it failed): its row shows the result. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SpeechToTextEvent event) {
        UiMessage uiMessage = event.getUiMessage();
        if (uiMessage == null) {
            return;
        }
        // The row is found by UID in this model's list, not by the event's UiMessage object, and
        // events for messages not loaded are ignored.
        int position = findPositionByMessageUid(uiMessage.getUId());
        if (position < 0) {
            return;
        }
        UiMessage shown = uiMessages.get(position);
        if (event.isSuccess() && event.getSpeechTextInfo() != null
                && !TextUtils.isEmpty(event.getSpeechTextInfo().getSpeechText())) {
            shown.setSpeechToTextSuccessContent(event.getSpeechTextInfo().getSpeechText());
            shown.setSpeechToTextHide(false);
        } else if (!event.isSuccess() || event.getSpeechTextInfo() == null) {
            shown.setExpand(false);
            if (!event.isSuccess()) {
                Toast.makeText(getApplication(), R.string.rc_voice_to_text_failed, Toast.LENGTH_SHORT).show();
            }
        }
        postList();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Unregisters only what bindConversation registered; a model that was never bound has
        // nothing to remove.
        if (bound) {
            IMCenter.getInstance().removeOnReceiveMessageListener(receiveListener);
            IMCenter.getInstance().removeMessageEventListener(this);
            IMCenter.getInstance().removeReadReceiptListener(readReceiptListener);
            EventBus.getDefault().unregister(this);
        }
    }
}
