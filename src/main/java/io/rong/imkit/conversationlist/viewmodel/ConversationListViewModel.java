/*
 * Keeps the conversation list's rows and posts them to the screen through LiveData.
 * getConversationList loads and filters every conversation, folds each gathered type into one row
 * and drops rows that are no longer present. refreshConversation re-reads a single conversation
 * when a message arrives or a kit event names it, and falls back to a full load for gathered
 * types. Rows live both in mUiConversationList, in shown order, and in mConversationMap under keys
 * from generateKey, which the row factories reach through the public helpers. Cache observers and
 * the event bus patch titles, types and notices in place; the constructor registers every listener
 * and onCleared removes them.
 */
package io.rong.imkit.conversationlist.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.rong.imkit.IMCenter;
import io.rong.imkit.message.UpdateStatusMessage;
import io.rong.imkit.config.DataProcessor;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.conversationlist.conversationfactory.BaseUiConversationFactoryImpl;
import io.rong.imkit.conversationlist.messagehandler.MessageHandlerFactory;
import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.conversationlist.model.GatheredConversation;
import io.rong.imkit.conversationlist.model.GroupConversation;
import io.rong.imkit.conversationlist.model.SingleConversation;
import io.rong.imkit.model.AppNotificationInfo;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.AppNotificationTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The data of the conversation list. It loads the conversations the list's data processor lets
 * through, turns each into a row (one row per gathered type), keeps the rows in step with arriving
 * and recalled messages and with user and group info, and hands the sorted rows to the list:
 * pinned rows first, then the newest.
 */
public class ConversationListViewModel extends AndroidViewModel implements UserDataCacheManager.UserDataObserver {

    /**
     * The rows in shown order. sort reorders this list in place, and refreshConversationList posts
     * a copy of it.
     */
    public final List<BaseUiConversation> mUiConversationList = new ArrayList<>();
    /**
     * Read from the config in the constructor and again on each full load. When null, every
     * conversation is shown and none is gathered.
     */
    public DataProcessor<Conversation> mDataFilter;

    /**
     * Rows under their generateKey keys. A row removed from the list is also removed from here, by
     * value.
     */
    private final Map<String, BaseUiConversation> mConversationMap = new HashMap<>();
    private final MutableLiveData<List<BaseUiConversation>> mConversationListLiveData = new MutableLiveData<>();
    private final MessageHandlerFactory mMessageHandlerFactory;

    private final RongIMClient.OnReceiveMessageWrapperListener mReceiveListener =
            new RongIMClient.OnReceiveMessageWrapperListener() {
                @Override
                public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                    // Hands each received message to onMessageReceived, which filters it and
                    // applies it to its row.
                    onMessageReceived(message);
                    return false;
                }
            };

    /** Messages sent, inserted, deleted, recalled or cleared through the kit change their row. */
    private final IMCenter.MessageEventListener mMessageEventListener = new IMCenter.MessageEventListener() {
        @Override
        public void onSendMessage(Message message) {
            refreshConversation(message.getConversationType(), message.getTargetId());
        }

        @Override
        public void onInsertMessage(Message message) {
            refreshConversation(message.getConversationType(), message.getTargetId());
        }

        @Override
        public void onDeleteMessage(Conversation.ConversationType type, String targetId, int[] messageIds) {
            refreshConversation(type, targetId);
        }

        @Override
        public void onRecallMessage(Message message) {
            refreshConversation(message.getConversationType(), message.getTargetId());
        }

        @Override
        public void onClearMessages(Conversation.ConversationType type, String targetId) {
            refreshConversation(type, targetId);
        }
    };

    /** Pinning, muting, marking unread, reading, drafts and removal change the list. */
    private final IMCenter.ConversationEventListener mConversationEventListener =
            new IMCenter.ConversationEventListener() {
                @Override
                public void onConversationRemoved(Conversation.ConversationType type, String targetId) {
                    // A removal reloads the whole list, so the removed row is dropped by the sweep
                    // in onConversationListLoaded.
                    getConversationList();
                }

                @Override
                public void onClearedUnreadStatus(Conversation.ConversationType type, String targetId) {
                    refreshConversation(type, targetId);
                }

                @Override
                public void onConversationStatusChanged(Conversation.ConversationType type, String targetId) {
                    refreshConversation(type, targetId);
                }

                @Override
                public void onConversationSignUnread(Conversation.ConversationType type, String targetId,
                                                     UpdateStatusMessage.OperationType operationType) {
                    // Marking a conversation unread reloads the whole list rather than one row.
                    getConversationList();
                }

                @Override
                public void onClearedMessage(Conversation.ConversationType type, String targetId) {
                    refreshConversation(type, targetId);
                }

                @Override
                public void onSaveDraft(Conversation.ConversationType type, String targetId, String content) {
                    refreshConversation(type, targetId);
                }
            };

    public ConversationListViewModel(@NonNull Application application) {
        super(application);
        // The processor decides supported types, filtering and gathering. getConversationList
        // reads it again.
        mDataFilter = RongConfigCenter.conversationListConfig().getDataProcessor();
        mMessageHandlerFactory = new MessageHandlerFactory(this);
        // Registers the listeners and the observer that onCleared removes. Without that removal,
        // the singletons would keep this view model reachable.
        IMCenter.getInstance().addOnReceiveMessageListener(mReceiveListener);
        IMCenter.getInstance().addMessageEventListener(mMessageEventListener);
        IMCenter.getInstance().addConversationEventListener(mConversationEventListener);
        UserDataCacheManager.getInstance().addUserDataObserver(this);
        // EventBus needs at least one @Subscribe method on the registered object;
        // onEventMainThread provides it.
        EventBus.getDefault().register(this);
    }

    public LiveData<List<BaseUiConversation>> getConversationListLiveData() {
        return mConversationListLiveData;
    }

    /**
     * Loads the conversations again from the client: rows of conversations that are gone are
     * dropped, the others are updated or created.
     */
    public void getConversationList() {
        // Re-read so that a processor changed in the config since construction takes effect for
        // this load.
        mDataFilter = RongConfigCenter.conversationListConfig().getDataProcessor();
        RongIMClient.ResultCallback<List<Conversation>> callback = new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                // A null result counts as no conversations, so every row is dropped. The new
                // ArrayList gives the processor's filter a list of its own.
                onConversationListLoaded(conversations == null ? new ArrayList<>() : new ArrayList<>(conversations));
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                // On failure, the current rows are posted unchanged.
                refreshConversationList();
            }
        };
        // With no processor, or a processor naming no types, the client is asked for every type.
        Conversation.ConversationType[] types = mDataFilter == null ? null : mDataFilter.supportedTypes();
        if (types == null || types.length == 0) {
            RongIMClient.getInstance().getConversationList(callback);
        } else {
            RongIMClient.getInstance().getConversationList(callback, types);
        }
    }

    private void onConversationListLoaded(List<Conversation> conversations) {
        if (mDataFilter != null) {
            conversations = mDataFilter.filtered(conversations);
        }
        // One row per gathered type: the newest of its conversations, with their unread added up.
        Map<Conversation.ConversationType, Conversation> gathered = new LinkedHashMap<>();
        Map<Conversation.ConversationType, Integer> gatheredUnread = new HashMap<>();
        List<Conversation> rows = new ArrayList<>();
        // Example: three conversations of one gathered type with unread counts 2, 0 and 5 leave 7
        // for the type, and the newest of them by sortTime stands for the row.
        for (Conversation conversation : conversations) {
            if (isGathered(conversation)) {
                Conversation.ConversationType type = conversation.getConversationType();
                Integer unread = gatheredUnread.get(type);
                gatheredUnread.put(type, (unread == null ? 0 : unread) + conversation.getUnreadMessageCount());
                Conversation newest = gathered.get(type);
                // On equal times the first one met is kept, because only a strictly later time
                // replaces it.
                if (newest == null || sortTime(conversation) > sortTime(newest)) {
                    gathered.put(type, conversation);
                }
            } else {
                rows.add(conversation);
            }
        }
        // Gathered rows follow the ordinary ones, in the order their types were first met. The
        // final sort reorders them anyway.
        for (Map.Entry<Conversation.ConversationType, Conversation> entry : gathered.entrySet()) {
            // The summed count is written onto the chosen Conversation object itself, so the row
            // built from it shows the total for the whole type.
            entry.getValue().setUnreadMessageCount(gatheredUnread.get(entry.getKey()));
            rows.add(entry.getValue());
        }
        Set<BaseUiConversation> seen = new HashSet<>();
        for (Conversation conversation : rows) {
            // The factory handles the conversation, and then the row is looked up in the list.
            // Only rows found there are marked as still present.
            BaseUiConversationFactoryImpl.getFactory(conversation, this).handleConversation(conversation);
            BaseUiConversation row = findConversationFromList(conversation.getConversationType(),
                    conversation.getTargetId(), isGathered(conversation));
            if (row != null) {
                seen.add(row);
            }
        }
        // Sweep: a row that no loaded conversation matched is removed from the list, and from the
        // map through its value, so the map keeps no row the list has lost.
        Iterator<BaseUiConversation> iterator = mUiConversationList.iterator();
        while (iterator.hasNext()) {
            BaseUiConversation row = iterator.next();
            if (!seen.contains(row)) {
                iterator.remove();
                mConversationMap.values().remove(row);
            }
        }
        // On each full load, group types are read from the cache, and app notice signs are read
        // for one-to-one rows that have none yet.
        for (BaseUiConversation row : mUiConversationList) {
            if (row instanceof GroupConversation) {
                setGroupType((GroupConversation) row);
            } else if (row instanceof SingleConversation && ((SingleConversation) row).getAppNotificationInfos() == null) {
                setAppNotificationSign((SingleConversation) row);
            }
        }
        // On an empty list sort(0) does nothing, since 0 is not below the size.
        sort(0);
        refreshConversationList();
    }

    private void onMessageReceived(Message message) {
        // Messages without content or a conversation type are ignored, as is any message the list
        // would not show.
        if (message == null || message.getContent() == null || message.getConversationType() == null) {
            return;
        }
        if (!isShownInList(message)) {
            return;
        }
        // The handler updates the row from the message first. refreshConversation then re-reads
        // the counts from the client.
        mMessageHandlerFactory.createHandler(message).handleMessage(message);
        refreshConversation(message.getConversationType(), message.getTargetId());
    }

    /** Whether the message belongs to a conversation this list shows (its type, its processor). */
    private boolean isShownInList(Message message) {
        if (mDataFilter == null) {
            return true;
        }
        if (!isSupportedType(message.getConversationType())) {
            return false;
        }
        // A minimal Conversation built from the message lets the processor judge it through the
        // same filtered call used for loaded lists.
        Conversation probe = new Conversation();
        probe.setConversationType(message.getConversationType());
        probe.setTargetId(message.getTargetId());
        probe.setMessage(message);
        // The processor may filter by state the message alone doesn't show (unread mentions); such
        // a list is loaded again instead.
        if (!isKeptByFilter(probe)) {
            getConversationList();
            return false;
        }
        return true;
    }

    /** Whether the data processor names no types, or names this one. */
    private boolean isSupportedType(Conversation.ConversationType conversationType) {
        // Called only when mDataFilter is non-null. A null or empty array means every type is
        // supported.
        Conversation.ConversationType[] types = mDataFilter.supportedTypes();
        if (types == null || types.length == 0) {
            return true;
        }
        for (Conversation.ConversationType type : types) {
            if (type == conversationType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the conversation's counts and latest message from the client again (for a gathered
     * row, all conversations of its type) and shows them.
     */
    private void refreshConversation(final Conversation.ConversationType type, final String targetId) {
        // Events without a type or target id change nothing.
        if (type == null || TextUtils.isEmpty(targetId)) {
            return;
        }
        // A gathered row sums many conversations, so one conversation alone can't update it; the
        // full load rebuilds the sum.
        if (mDataFilter != null && mDataFilter.isGathered(type)) {
            getConversationList();
            return;
        }
        RongIMClient.getInstance().getConversation(type, targetId, new RongIMClient.ResultCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {
                // If the client returns no conversation, the row stays as it is.
                if (conversation == null) {
                    return;
                }
                // Looked up as non-gathered, since gathered types returned earlier.
                BaseUiConversation row = findConversationFromList(type, targetId, false);
                // A conversation the processor now rejects loses its row. The list is posted only
                // if a row was actually removed.
                if (!isKeptByFilter(conversation)) {
                    if (row != null) {
                        mUiConversationList.remove(row);
                        mConversationMap.values().remove(row);
                        refreshConversationList();
                    }
                    return;
                }
                if (row == null) {
                    // With no row yet, the factory handles the conversation, and the row is looked
                    // up again so it can be sorted.
                    BaseUiConversationFactoryImpl.getFactory(conversation, ConversationListViewModel.this)
                            .handleConversation(conversation);
                    row = findConversationFromList(type, targetId, false);
                } else {
                    row.onConversationUpdate(conversation);
                    // The title is refilled from the caches only when empty, so a known title is
                    // not overwritten on every message.
                    if (TextUtils.isEmpty(row.mCore.getConversationTitle())) {
                        setConversationInfo(row);
                    }
                }
                sortAndRefreshAllConversation(row, targetId);
            }

            // A failed read leaves the row as it was.
            @Override
            public void onError(RongIMClient.ErrorCode e) {
            }
        });
    }

    /** Whether the conversation's type is supported and the data processor keeps it. */
    private boolean isKeptByFilter(Conversation conversation) {
        if (mDataFilter == null) {
            return true;
        }
        if (!isSupportedType(conversation.getConversationType())) {
            return false;
        }
        List<Conversation> one = new ArrayList<>();
        one.add(conversation);
        List<Conversation> kept = mDataFilter.filtered(one);
        return kept != null && !kept.isEmpty();
    }

    /**
     * Gathered rows share one key per type and ignore targetId. Other rows are keyed by type name
     * and target id, so target "42" under two types gives two keys such as "A:42" and "B:42".
     */
    public String generateKey(Conversation.ConversationType type, String targetId, boolean isGathered) {
        if (isGathered) {
            return "gathered:" + type.getName();
        }
        return type.getName() + ":" + targetId;
    }

    public BaseUiConversation getBaseUiConversationFromMap(String key) {
        return mConversationMap.get(key);
    }

    public void cacheBaseUiConversationToMap(String key, BaseUiConversation conversation) {
        mConversationMap.put(key, conversation);
    }

    /**
     * Scans the list, not the map. A gathered lookup matches only gathered rows of that type. A
     * plain lookup skips gathered rows, so it never returns the row that covers a whole type.
     */
    public BaseUiConversation findConversationFromList(Conversation.ConversationType type, String targetId,
                                                      boolean isGathered) {
        for (BaseUiConversation row : mUiConversationList) {
            if (isGathered) {
                if (row instanceof GatheredConversation && ((GatheredConversation) row).mGatheredType == type) {
                    return row;
                }
            } else if (!(row instanceof GatheredConversation) && row.mCore.getConversationType() == type
                    && TextUtils.equals(row.mCore.getTargetId(), targetId)) {
                return row;
            }
        }
        return null;
    }

    private boolean isGathered(Conversation conversation) {
        // Without a processor, nothing is gathered.
        return mDataFilter != null && mDataFilter.isGathered(conversation.getConversationType());
    }

    /** A mention of everyone, or of the current user by name. */
    public static boolean isContainMe(MentionedInfo mentionedInfo) {
        // A null info or a null type means no mention.
        if (mentionedInfo == null || mentionedInfo.getType() == null) {
            return false;
        }
        // A mention of everyone counts without looking at the user list.
        if (mentionedInfo.getType() == MentionedInfo.MentionedType.ALL) {
            return true;
        }
        List<String> userIds = mentionedInfo.getMentionedUserIdList();
        String currentUserId = RongIMClient.getInstance().getCurrentUserId();
        // False when the user list or the current user id is missing.
        return userIds != null && currentUserId != null && userIds.contains(currentUserId);
    }

    /** What kind of user the other side is, and their pendant, from the staff cache. */
    public void setUserType(SingleConversation conversation) {
        StaffInfo staffInfo = UserDataCacheManager.getInstance()
                .getStaffInfoOnlyCache(conversation.mCore.getTargetId(), false);
        // A null result leaves the row's user type and pendant as they were.
        if (staffInfo != null) {
            conversation.setUserType(staffInfo.getUserType());
            conversation.setPendantUrl(staffInfo.getPendantUrl());
        }
    }

    /** The row's title and portrait from the user or group cache. */
    public void setConversationInfo(BaseUiConversation conversation) {
        String targetId = conversation.mCore.getTargetId();
        if (conversation instanceof GroupConversation) {
            Group group = UserDataCacheManager.getInstance().getGroup(targetId);
            if (group != null) {
                conversation.mCore.setConversationTitle(group.getName());
                // The portrait is set only when present, so a group without one keeps its earlier
                // portrait.
                if (group.getPortraitUri() != null) {
                    conversation.mCore.setPortraitUrl(group.getPortraitUri().toString());
                }
            }
        } else if (conversation instanceof SingleConversation) {
            UserInfo userInfo = UserDataCacheManager.getInstance().getUserInfo(targetId);
            if (userInfo != null) {
                // A non-empty alias wins over the name.
                conversation.mCore.setConversationTitle(!TextUtils.isEmpty(userInfo.getAlias())
                        ? userInfo.getAlias() : userInfo.getName());
                if (userInfo.getPortraitUri() != null) {
                    conversation.mCore.setPortraitUrl(userInfo.getPortraitUri().toString());
                }
            }
        }
    }

    /** The group's type (department, company, all staff or self-made) from the group cache. */
    public void setGroupType(GroupConversation conversation) {
        GroupInfo groupInfo = UserDataCacheManager.getInstance()
                .getGroupInfoOnlyCacheNoPortrait(conversation.mCore.getTargetId());
        if (groupInfo != null) {
            conversation.setGroupType(groupInfo.getType());
        }
    }

    /** The app notices (OKR, weekly) waiting from the other side, from the notice store. */
    public void setAppNotificationSign(SingleConversation conversation) {
        List<AppNotificationInfo> infos = AppNotificationTask.getInstance()
                .getAppNotificationInfosFromDB(conversation.mCore.getTargetId());
        // Only a non-null result replaces the row's notice list.
        if (infos != null) {
            conversation.updateAppNotificationList(infos);
        }
    }

    public void sortAndRefreshAllConversation(BaseUiConversation conversation, String targetId) {
        sort(0);
        refreshConversationList();
    }

    /** Sorts the rows from the position on: pinned first, then by the time of the latest message. */
    public void sort(int fromPosition) {
        // A start outside the list sorts nothing. Sorting through subList reorders
        // mUiConversationList itself.
        if (fromPosition < 0 || fromPosition >= mUiConversationList.size()) {
            return;
        }
        List<BaseUiConversation> tail = mUiConversationList.subList(fromPosition, mUiConversationList.size());
        Collections.sort(tail, (a, b) -> {
            if (a.mCore.isTop() != b.mCore.isTop()) {
                return a.mCore.isTop() ? -1 : 1;
            }
            // Example: pinned rows at times 100 and 300 and an unpinned row at 500 come out as
            // 300, 100, 500. Pinned rows come first, and each group is newest first.
            return Long.compare(sortTime(b.mCore), sortTime(a.mCore));
        });
    }

    private static long sortTime(Conversation conversation) {
        // The later of sent time and operation time, so sent 1000 and operation 1500 sort as 1500.
        // The same rule picks the newest conversation of a gathered type.
        return Math.max(conversation.getSentTime(), conversation.getOperationTime());
    }

    /** Hands a copy of the rows to the list. */
    public void refreshConversationList() {
        // Posting a copy keeps later edits of the list away from the list observers hold.
        // postValue may be called from any thread and delivers on the main thread.
        mConversationListLiveData.postValue(new ArrayList<>(mUiConversationList));
    }

    @Override
    public void onUserUpdate(UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }
        boolean changed = false;
        for (BaseUiConversation row : mUiConversationList) {
            // A one-to-one row whose target is this user gets a new title, portrait and user type.
            // Any other row whose latest sender is this user is only marked through change().
            if (row instanceof SingleConversation && TextUtils.equals(row.mCore.getTargetId(), userInfo.getUserId())) {
                setConversationInfo(row);
                setUserType((SingleConversation) row);
                changed = true;
            } else if (TextUtils.equals(row.mCore.getSenderUserId(), userInfo.getUserId())) {
                row.change();
                changed = true;
            }
        }
        // One post covers every row touched.
        if (changed) {
            refreshConversationList();
        }
    }

    @Override
    public void onGroupUpdate(Group group) {
        if (group == null) {
            return;
        }
        for (BaseUiConversation row : mUiConversationList) {
            // Stops at the first matching row.
            if (row instanceof GroupConversation && TextUtils.equals(row.mCore.getTargetId(), group.getId())) {
                setConversationInfo(row);
                setGroupType((GroupConversation) row);
                refreshConversationList();
                return;
            }
        }
    }

    @Override
    public void onGroupUserInfoUpdate(GroupUserInfo groupUserInfo) {
    }

    @Override
    public void onGroupInfoUpdate(GroupInfo groupInfo) {
        if (groupInfo == null) {
            return;
        }
        for (BaseUiConversation row : mUiConversationList) {
            if (row instanceof GroupConversation && TextUtils.equals(row.mCore.getTargetId(), groupInfo.getId())) {
                // An empty name leaves the title as it is; the group type is set either way.
                if (!TextUtils.isEmpty(groupInfo.getName())) {
                    row.mCore.setConversationTitle(groupInfo.getName());
                }
                ((GroupConversation) row).setGroupType(groupInfo.getType());
                refreshConversationList();
                return;
            }
        }
    }

    @Override
    public void onGroupMemberInfoUpdate(GroupMemberInfo groupMemberInfo) {
    }

    @Override
    public void onStaffUpdate(StaffInfo staffInfo) {
        if (staffInfo == null) {
            return;
        }
        for (BaseUiConversation row : mUiConversationList) {
            // Staff changes reach only one-to-one rows, and the first match ends the loop.
            if (row instanceof SingleConversation && TextUtils.equals(row.mCore.getTargetId(), staffInfo.getUserId())) {
                ((SingleConversation) row).setUserType(staffInfo.getUserType());
                ((SingleConversation) row).setPendantUrl(staffInfo.getPendantUrl());
                refreshConversationList();
                return;
            }
        }
    }

    /** An app's notices for a one-to-one conversation changed (read or new). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.AppUpdateNoticeConversationListEvent event) {
        // An event without notice info is ignored. Otherwise the first one-to-one row whose target
        // is the notice's uid re-reads its notices from the store.
        AppNotificationInfo info = event.appNotificationInfo;
        if (info == null) {
            return;
        }
        for (BaseUiConversation row : mUiConversationList) {
            if (row instanceof SingleConversation && TextUtils.equals(row.mCore.getTargetId(), info.getUid())) {
                setAppNotificationSign((SingleConversation) row);
                refreshConversationList();
                return;
            }
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Removes each listener and the observer added in the constructor.
        IMCenter.getInstance().removeOnReceiveMessageListener(mReceiveListener);
        IMCenter.getInstance().removeMessageEventListener(mMessageEventListener);
        IMCenter.getInstance().removeConversationEventListener(mConversationEventListener);
        UserDataCacheManager.getInstance().removeUserDataObserver(this);
        EventBus.getDefault().unregister(this);
    }
}
