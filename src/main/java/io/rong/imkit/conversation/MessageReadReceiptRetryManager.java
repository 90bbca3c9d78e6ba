/*
 * Keeps, for each group conversation, the message UIDs whose read receipts still need resending,
 * and stores them as JSON in shared data. The whole state is one map held in an AtomicReference.
 * Writers copy the map, edit the copy and compareAndSet it back, so readers get a complete
 * snapshot without locking. Lookups and updates that pass their argument checks call
 * ensureRestored first, and that loads the saved list once. Each change schedules a debounced
 * write on the main thread, and flushPendingReceipts forces an immediate one. Additions and
 * successful removals are also reported through SentryReportUtil.
 */
package io.rong.imkit.conversation;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.cache.ShareData;
import cn.rongcloud.cache.TeamsShareDataManager;
import cn.rongcloud.sentry.SentryReportUtil;
import cn.rongcloud.utils.GsonUtil;

import com.google.gson.reflect.TypeToken;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/** 消息已读待重发管理器 - 使用COW模式实现无锁并发访问 统一管理所有群聊的消息已读回执重试信息，支持多个回话的消息已读回执重试信息保存 */
public class MessageReadReceiptRetryManager {
    private static final String TAG = "MsgReadReceiptRetry";
    /**
     * Key under which the JSON list of pending receipts is stored in the TEAMS share data.
     */
    private static final String SP_KEY = "pending_message_read_receipts";
    /**
     * Writes wait this long after the last change, and any further change inside the window
     * restarts the timer.
     */
    private static final long PERSIST_DEBOUNCE_DELAY_MS = 500;

    private static volatile MessageReadReceiptRetryManager instance;

    // 持久化相关
    private final AtomicReference<Map<String, PendingMessageReceipt>> pendingReceiptsRef;
    /**
     * Set once the saved data has been loaded, found missing or found unreadable. It is volatile
     * so that the unlocked check in ensureRestored sees writes made by other threads.
     */
    private volatile boolean hasRestored = false;
    private final Object persistenceLock = new Object(); // 用于持久化操作的同步
    /**
     * Bound to the main looper, so debounced persistence always runs on the main thread whichever
     * thread made the change.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so that removeCallbacks cancels exactly the runnable that
     * postDelayed queued. A fresh method reference each time would not match it.
     */
    private final Runnable persistRunnable = this::doPersistToSp;

    private MessageReadReceiptRetryManager() {
        // Starts empty. The saved state replaces this map on the first ensureRestored call.
        pendingReceiptsRef = new AtomicReference<>(new HashMap<>());
    }

    /**
     * Lazy singleton using double-checked locking. The volatile field stops other threads from
     * seeing a half-built instance.
     */
    public static MessageReadReceiptRetryManager getInstance() {
        if (instance == null) {
            synchronized (MessageReadReceiptRetryManager.class) {
                if (instance == null) {
                    instance = new MessageReadReceiptRetryManager();
                }
            }
        }
        return instance;
    }

    /**
     * 添加或更新待重发的已读消息
     *
     * @param conversationType 会话类型
     * @param targetId 会话ID
     * @param messages 待重发的消息列表
     */
    public void addPending(
            Conversation.ConversationType conversationType, String targetId, List<Message> messages) {
        // Only group conversations are recorded, and only when at least one message has a
        // non-empty UID. Any other input returns without loading, persisting or reporting
        // anything.
        if (messages == null || messages.isEmpty()) {
            return;
        }

        // 检查会话ID和会话类型的有效性
        if (TextUtils.isEmpty(targetId)) {
            return;
        }

        // 检查是否是群聊消息
        if (conversationType == null
                || conversationType.getValue() != Conversation.ConversationType.GROUP.getValue()) {
            return; // 不是群聊消息，不处理
        }

        // 提取消息UID
        List<String> messageUIds = new ArrayList<>();
        for (Message message : messages) {
            if (message != null && !TextUtils.isEmpty(message.getUId())) {
                messageUIds.add(message.getUId());
            }
        }

        if (messageUIds.isEmpty()) {
            return;
        }

        // Loading has to happen before the copy-and-swap below, because restoreFromSp sets the
        // reference outright and would otherwise overwrite this new entry with the stored map.
        ensureRestored();

        String sessionKey = generateKey(conversationType, targetId);

        // 使用 compareAndSet 循环实现无锁更新
        Map<String, PendingMessageReceipt> oldMap, newMap;
        // Each attempt copies the current map and retries if another thread swapped in a different
        // map in the meantime, so concurrent adds are not lost. If the entry holds a, b and the
        // new UIDs are b, c, the merged list is a, b, c in first-seen order. A new entry keeps the
        // UIDs exactly as given.
        do {
            oldMap = pendingReceiptsRef.get();
            newMap = new HashMap<>(oldMap);

            PendingMessageReceipt existingReceipt = newMap.get(sessionKey);
            if (existingReceipt != null) {
                // 合并 UID 列表，去重
                Set<String> mergedUIds = new LinkedHashSet<>(existingReceipt.messageUIds);
                mergedUIds.addAll(messageUIds);

                List<String> finalUIds = new ArrayList<>(mergedUIds);
                newMap.put(sessionKey, new PendingMessageReceipt(conversationType, targetId, finalUIds));
            } else {
                // 新建待重发项
                newMap.put(sessionKey, new PendingMessageReceipt(conversationType, targetId, messageUIds));
            }
        } while (!pendingReceiptsRef.compareAndSet(oldMap, newMap));

        // The count that is logged and reported is the number of UIDs passed in this call, not the
        // session's total after merging.
        Log.d(TAG, "Added pending receipt: " + sessionKey + ", uidCount: " + messageUIds.size());
        schedulePersistToSp();
        SentryReportUtil.getInstance().reportSendReadReceiptResponseFailedError(true, targetId, messageUIds.size());
    }

    /**
     * 移除成功的消息UID
     *
     * @param conversationType 会话类型
     * @param targetId 会话ID
     * @param successUids 消息UID列表
     */
    public void removePending(
            Conversation.ConversationType conversationType,
            String targetId,
            List<String> successUids) {
        if (successUids == null || successUids.isEmpty() || TextUtils.isEmpty(targetId)) {
            return;
        }

        // 检查是否是群聊消息
        if (conversationType == null
                || conversationType.getValue() != Conversation.ConversationType.GROUP.getValue()) {
            return; // 不是群聊消息，不处理
        }

        ensureRestored();

        String sessionKey = generateKey(conversationType, targetId);

        // 使用 compareAndSet 循环实现无锁更新
        boolean updated = false;
        Map<String, PendingMessageReceipt> oldMap, newMap;
        do {
            oldMap = pendingReceiptsRef.get();
            newMap = new HashMap<>(oldMap);

            PendingMessageReceipt existingReceipt = newMap.get(sessionKey);
            if (existingReceipt != null) {
                // Stored UIDs that are not in successUids remain. For stored a, b, c and successes
                // b, d, the entry becomes a, c. When nothing remains, the session key is removed
                // entirely.
                Set<String> successUIdSet = new HashSet<>(successUids);
                List<String> remainingUIds = new ArrayList<>();
                for (String uid : existingReceipt.messageUIds) {
                    if (!successUIdSet.contains(uid)) {
                        remainingUIds.add(uid);
                    }
                }

                if (!remainingUIds.isEmpty()) {
                    // 还有剩余的UID，更新列表
                    newMap.put(sessionKey, new PendingMessageReceipt(conversationType, targetId, remainingUIds));
                } else {
                    // 所有UID都成功了，移除整个会话
                    newMap.remove(sessionKey);
                }
                updated = true;
            }
        } while (!pendingReceiptsRef.compareAndSet(oldMap, newMap));

        // Persisting and reporting happen only when the session had an entry. For an unknown
        // session an equal copy is swapped in, but no write is scheduled.
        if (updated) {
            Log.d(TAG, "Removed pending receipt uids: " + successUids.size() + " for " + sessionKey);
            schedulePersistToSp();
            SentryReportUtil.getInstance().reportSendReadReceiptResponseResendSuccess(true, targetId, successUids.size());
        }
    }

    /**
     * 移除指定会话的所有待重发已读回执
     *
     * @param conversationType 会话类型
     * @param targetId 会话ID
     * @param successUIds 用于上报数量的消息UID列表，可为null
     */
    public void removeAllPending(Conversation.ConversationType conversationType, String targetId, List<String> successUIds) {
        // The whole session is removed whatever UIDs it held. successUIds only sets the count sent
        // to the success report, and null reports zero.
        if (TextUtils.isEmpty(targetId)) {
            return;
        }

        // 检查是否是群聊消息
        if (conversationType == null
                || conversationType.getValue() != Conversation.ConversationType.GROUP.getValue()) {
            return; // 不是群聊消息，不处理
        }

        ensureRestored();

        String sessionKey = generateKey(conversationType, targetId);

        // 使用 compareAndSet 循环实现无锁更新
        boolean removed = false;
        Map<String, PendingMessageReceipt> oldMap, newMap;
        do {
            oldMap = pendingReceiptsRef.get();
            newMap = new HashMap<>(oldMap);

            if (newMap.containsKey(sessionKey)) {
                newMap.remove(sessionKey);
                removed = true;
            }
        } while (!pendingReceiptsRef.compareAndSet(oldMap, newMap));

        if (removed) {
            Log.d(TAG, "Removed all pending receipts for " + sessionKey);
            schedulePersistToSp();
            SentryReportUtil.getInstance().reportSendReadReceiptResponseResendSuccess(true, targetId, successUIds != null ? successUIds.size():0);
        }
    }

    /**
     * 获取所有待重发的已读回执（包含UID列表）
     *
     * @return 待重发回执列表的副本，确保线程安全
     */
    public List<PendingMessageReceipt> getPendingReceipts() {
        // Returns a new list over the snapshot's values. The receipt objects are shared, but their
        // UID lists are read-only.
        ensureRestored();
        // 获取当前状态的快照，无锁读取
        Map<String, PendingMessageReceipt> currentMap = pendingReceiptsRef.get();
        return new ArrayList<>(currentMap.values());
    }

    /**
     * 获取指定会话的待重发已读回执（包含UID列表）
     *
     * @param conversationType 会话类型
     * @param targetId 会话ID
     * @return 待重发已读回执，如果不存在返回null
     */
    public PendingMessageReceipt getPendingReceipt(
            Conversation.ConversationType conversationType, String targetId) {
        if (TextUtils.isEmpty(targetId) || conversationType == null) {
            return null;
        }

        // 检查是否是群聊消息
        if (conversationType.getValue() != Conversation.ConversationType.GROUP.getValue()) {
            return null; // 不是群聊消息，不处理
        }

        ensureRestored();
        String sessionKey = generateKey(conversationType, targetId);
        Map<String, PendingMessageReceipt> currentMap = pendingReceiptsRef.get();
        return currentMap.get(sessionKey);
    }

    /**
     * 检查指定消息UID是否在待重发列表中
     *
     * @param conversationType 会话类型
     * @param targetId 会话ID
     * @param messageUid 消息UID
     * @return 是否存在
     */
    public boolean containsUid(
            Conversation.ConversationType conversationType, String targetId, String messageUid) {
        // No group-type check is made here. The answer depends only on whether the key built from
        // type and id has an entry that contains the UID.
        if (TextUtils.isEmpty(targetId)
                || conversationType == null
                || TextUtils.isEmpty(messageUid)) {
            return false;
        }

        ensureRestored();
        String sessionKey = generateKey(conversationType, targetId);
        Map<String, PendingMessageReceipt> currentMap = pendingReceiptsRef.get();
        PendingMessageReceipt receipt = currentMap.get(sessionKey);
        return receipt != null && receipt.messageUIds.contains(messageUid);
    }

    /** 清空所有待重发记录 */
    public void clearAll() {
        // Loading first stops a later restore from replacing the cleared state with the stored
        // data. The empty map then makes the scheduled write delete the stored key.
        ensureRestored();
        // 直接设置为空Map，无锁操作
        pendingReceiptsRef.set(new HashMap<>());
        schedulePersistToSp();
    }

    /**
     * 获取待重发回执数量
     *
     * @return 待重发回执数量
     */
    public int getPendingCount() {
        // Counts sessions, not UIDs. getPendingUidCount gives the UID count for one session.
        ensureRestored();
        Map<String, PendingMessageReceipt> currentMap = pendingReceiptsRef.get();
        return currentMap.size();
    }

    /**
     * 获取指定会话的待重发消息数量
     *
     * @param conversationType 会话类型
     * @param targetId 会话ID
     * @return 待重发消息数量，会话不存在的返回0
     */
    public int getPendingUidCount(Conversation.ConversationType conversationType, String targetId) {
        if (TextUtils.isEmpty(targetId) || conversationType == null) {
            return 0;
        }

        ensureRestored();
        String sessionKey = generateKey(conversationType, targetId);
        Map<String, PendingMessageReceipt> currentMap = pendingReceiptsRef.get();
        PendingMessageReceipt receipt = currentMap.get(sessionKey);
        return receipt != null ? receipt.messageUIds.size() : 0;
    }

    /** 确保数据已从持久化存储恢复 */
    private void ensureRestored() {
        // Double-checked: the unlocked read avoids taking the lock once loading is done, and the
        // second check inside the lock stops two threads from both restoring.
        if (!hasRestored) {
            synchronized (persistenceLock) {
                if (!hasRestored) {
                    restoreFromSp();
                    hasRestored = true;
                }
            }
        }
    }

    /** 立即将待重发回执持久化到SP 取消防抖定时器并立即执行持久化 */
    public void flushPendingReceipts() {
        // Runs on the calling thread, unlike the debounced write, and first cancels any queued
        // write so the same state is not written twice.
        synchronized (persistenceLock) {
            // 取消防抖定时器
            mainHandler.removeCallbacks(persistRunnable);
            // 立即执行持久化
            doPersistToSp();
        }
    }

    /** 防抖持久化：取消之前的定时器并重新计时 */
    private void schedulePersistToSp() {
        // For three changes made 100 ms apart, the first two timers are cancelled and a single
        // write runs 500 ms after the third change.
        synchronized (persistenceLock) {
            // 取消之前的定时任务
            mainHandler.removeCallbacks(persistRunnable);
            // 重新计时，延迟执行持久化任务
            mainHandler.postDelayed(persistRunnable, PERSIST_DEBOUNCE_DELAY_MS);
        }
    }

    /** 执行实际的持久化操作 */
    public void doPersistToSp() {
        // Holding persistenceLock keeps a write from running while restoreFromSp is still filling
        // the map.
        synchronized (persistenceLock) {
            ensureRestored();
            try {
                Map<String, PendingMessageReceipt> currentMap = pendingReceiptsRef.get();

                // An empty map removes the stored key instead of writing an empty list, so the
                // next restore takes its empty-data path.
                if (currentMap.isEmpty()) {
                    // 如果没有待重发记录，删除SP中的数据
                    TeamsShareDataManager.getInstance().remove(ShareData.TEAMS, SP_KEY);
                } else {
                    List<PendingMessageReceipt> list = new ArrayList<>(currentMap.values());

                    // 序列化待重发消息列表
                    String jsonData = GsonUtil.getInstance().objToJson(list);

                    // If serialization produces nothing, the previously stored JSON is left in
                    // place.
                    if (!TextUtils.isEmpty(jsonData)) {
                        TeamsShareDataManager.getInstance().put(SP_KEY, jsonData, ShareData.TEAMS);
                    } else {
                        Log.w(TAG, "Failed to serialize pending receipts to JSON");
                    }
                }
            } catch (Exception e) {
                // The failure is logged and swallowed. The in-memory map is unaffected, and the
                // next change schedules another attempt.
                Log.e(TAG, "Failed to persist pending receipts", e);
            }
        }
    }

    /** 从SP恢复数据 */
    private void restoreFromSp() {
        // Java locks are reentrant, so the call from ensureRestored, which already holds this
        // lock, proceeds without blocking.
        synchronized (persistenceLock) {
            if (hasRestored) {
                return;
            }

            try {
                String jsonData = TeamsShareDataManager.getInstance().getString(SP_KEY, "", ShareData.TEAMS);
                if (TextUtils.isEmpty(jsonData)) {
                    // 初始化空数据
                    pendingReceiptsRef.set(new HashMap<>());
                    hasRestored = true;
                    return;
                }

                // 反序列化
                Type type = new TypeToken<List<PendingMessageReceipt>>() {}.getType();
                List<PendingMessageReceipt> list = GsonUtil.getInstance().fromJson(jsonData, type);

                if (list == null || list.isEmpty()) {
                    pendingReceiptsRef.set(new HashMap<>());
                } else {
                    // 使用临时Map合并可能重复的会话，确保相同session的data字段正确合并
                    Map<String, PendingMessageReceipt> mergedMap = new HashMap<>();
                    for (PendingMessageReceipt item : list) {
                        // Entries with no type, no target id or no UIDs are skipped. Two stored
                        // entries for the same session are merged into one deduplicated list in
                        // first-seen order.
                        if (item == null || item.type == null || TextUtils.isEmpty(item.targetId)
                                || item.messageUIds == null || item.messageUIds.isEmpty()) {
                            continue;
                        }

                        String sessionKey = generateKey(item);

                        // 如果已存在相同的session，合并messageUIds字段
                        PendingMessageReceipt existingReceipt = mergedMap.get(sessionKey);
                        if (existingReceipt != null) {
                            // 合并 UID 列表，去重
                            Set<String> mergedUIds = new LinkedHashSet<>(existingReceipt.messageUIds);
                            mergedUIds.addAll(item.messageUIds);

                            List<String> finalUids = new ArrayList<>(mergedUIds);
                            mergedMap.put(sessionKey, new PendingMessageReceipt(item.type, item.targetId, finalUids));
                        } else {
                            mergedMap.put(sessionKey, item);
                        }
                    }

                    // 设置到原子引用
                    pendingReceiptsRef.set(mergedMap);
                    Log.d(TAG, "Restored " + mergedMap.size() + " pending receipt sessions");
                }
            } catch (Exception e) {
                // Unreadable data is discarded and the manager starts empty. hasRestored is still
                // set below, so the load is not attempted again.
                Log.e(TAG, "Failed to restore pending message read receipts", e);
                pendingReceiptsRef.set(new HashMap<>());
            }

            hasRestored = true;
        }
    }

    /**
     * The key is the type's name, an underscore, then the target id. type must not be null, and
     * every caller checks this before building a key.
     */
    private String generateKey(Conversation.ConversationType type, String targetId) {
        return type.getName() + "_" + targetId;
    }

    private String generateKey(PendingMessageReceipt item) {
        return generateKey(item.type, item.targetId);
    }

    /** 待重发消息已读回执数据模型 使用final类型和List确保数据不可变性 */
    public static final class PendingMessageReceipt {
        public final Conversation.ConversationType type;
        public final String targetId;
        public final List<String> messageUIds;

        /**
         * The UID list is copied and wrapped read-only, so later changes to the caller's list
         * never reach a stored snapshot. A null list throws NullPointerException from the
         * ArrayList copy.
         */
        public PendingMessageReceipt(Conversation.ConversationType type, String targetId, List<String> messageUIds) {
            this.type = type;
            this.targetId = targetId;
            // 创建不可变列表副本
            this.messageUIds = Collections.unmodifiableList(new ArrayList<>(messageUIds));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PendingMessageReceipt that = (PendingMessageReceipt) o;
            // Enum types are compared by identity. The UID lists must hold the same UIDs in the
            // same order for the receipts to be equal.
            return type == that.type
                    && TextUtils.equals(targetId, that.targetId)
                    && messageUIds.equals(that.messageUIds);
        }

        @Override
        public int hashCode() {
            // Built from the same three fields that equals compares, so equal receipts get equal
            // hash codes.
            int result = type != null ? type.hashCode() : 0;
            result = 31 * result + (targetId != null ? targetId.hashCode() : 0);
            result = 31 * result + messageUIds.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "PendingMessageReceipt{"
                    + "type="
                    + type
                    + ", targetId='"
                    + targetId
                    + '\''
                    + ", messageUIds="
                    + messageUIds
                    + '}';
        }
    }
}
