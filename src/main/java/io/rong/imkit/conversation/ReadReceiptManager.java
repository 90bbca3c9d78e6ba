/*
 * Keeps a singleton set of read receipts still to be resent, at most one per targetId and type
 * pair, each holding the highest sendTime seen. Every public method takes the lock, loads the set
 * from shared storage once, and then changes or copies it. Each change schedules a debounced write
 * on the main thread that serializes the whole set to JSON, or removes the key when the set is
 * empty. Adding a new entry reports a failure event, and a successful removal reports a resend
 * success.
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 已读回执管理器
 *
 * <p>职责：维护一个需要补发的「（targetId, type, sendTime）」待处理队列。
 *
 * <p>持久化：队列保存在 {@link TeamsShareDataManager} 中，首次访问时从 SP 恢复。
 * <ul>
 *     <li>与「待上报队列」同步（{@link #addPending}/{@link #removePending}）：变更后延迟 500ms 落盘</li>
 * </ul>
 */
public class ReadReceiptManager {
    private static final String TAG = "ReadReceiptManager";
    /** SP key：待上报队列 JSON */
    private static final String SP_KEY_PENDING_RECEIPTS = "pending_read_receipts";
    /** 落盘节流窗口：500ms 内的多次变更合并为一次写盘 */
    private static final long PERSIST_DEBOUNCE_DELAY_MS = 500;

    /**
     * volatile is required for the double-checked locking in getInstance, so other threads never
     * see a partly constructed instance.
     */
    private static volatile ReadReceiptManager instance;

    /**
     * Guards pendingReceipts, the in-place sendTime updates and the one-time restore; the disk
     * write takes it too.
     */
    private final Object lock = new Object();

    /** 是否已从 SP 恢复过，避免重复读取 */
    private volatile boolean hasRestored = false;

    /** 待补发的已读回执 */
    private final Set<PendingReadReceipt> pendingReceipts = new HashSet<>();

    /** 主线程 Handler，用于延迟落盘任务 */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks in schedulePersist cancel the earlier
     * pending write.
     */
    private final Runnable persistRunnable = this::doPersistToSp;

    private ReadReceiptManager() {
    }

    public static ReadReceiptManager getInstance() {
        if (instance == null) {
            synchronized (ReadReceiptManager.class) {
                if (instance == null) {
                    instance = new ReadReceiptManager();
                }
            }
        }
        return instance;
    }

    /**
     * 添加一个待上报的已读回执记录，用于后续补发。
     *
     * @param targetId 会话目标 ID
     * @param type     会话类型
     * @param sendTime 消息的发送时间
     */
    public void addPending(String targetId, Conversation.ConversationType type, long sendTime) {
        // Rejects an empty id, a null type or a non-positive time without touching the set or
        // storage.
        if (TextUtils.isEmpty(targetId) || type == null || sendTime <= 0) {
            Log.w(TAG, "addPending: invalid parameters");
            return;
        }

        boolean shouldReport = false;
        synchronized (lock) {
            ensureRestored();
            // 查找是否已经存在相同的 targetId 和 type
            PendingReadReceipt existing = null;
            // PendingReadReceipt does not override equals or hashCode, so the HashSet compares by
            // identity; this scan is what keeps a single entry per pair.
            for (PendingReadReceipt item : pendingReceipts) {
                if (TextUtils.equals(item.targetId, targetId) && item.type == type) {
                    existing = item;
                    break;
                }
            }

            if (existing != null) {
                // 更新已存在记录的发送时间（取更大值）
                if (sendTime > existing.sendTime) {
                    existing.sendTime = sendTime;
                    Log.d(TAG, "addPending: updated existing receipt, new sendTime=" + sendTime);
                } else {
                    Log.d(TAG, "addPending: existing receipt has larger sendTime, skip");
                }
            } else {
                // 新建记录
                PendingReadReceipt receipt = new PendingReadReceipt();
                receipt.targetId = targetId;
                receipt.type = type;
                receipt.sendTime = sendTime;
                pendingReceipts.add(receipt);
                shouldReport = true;
                Log.d(TAG, "addPending: added new receipt");
            }
            // A write is scheduled even when the existing entry was left unchanged.
            schedulePersist();
        }
        // Runs outside the lock and only for a new entry, so raising the time of an existing entry
        // reports nothing.
        if (shouldReport) {
            SentryReportUtil.getInstance().reportSendReadReceiptResponseFailedError(false, targetId, 1);
        }
    }

    /**
     * 移除已成功上报的已读回执记录。
     *
     * @param targetId 会话目标 ID
     * @param type     会话类型
     */
    public void removePending(String targetId, Conversation.ConversationType type) {
        if (TextUtils.isEmpty(targetId) || type == null) {
            Log.w(TAG, "removePending: invalid parameters");
            return;
        }

        boolean removed;
        synchronized (lock) {
            ensureRestored();
            // Removes every entry matching the pair, and storage is rewritten only if something
            // was removed.
            removed = pendingReceipts.removeIf(item ->
                    TextUtils.equals(item.targetId, targetId) && item.type == type);
            if (removed) {
                Log.d(TAG, "removePending: removed receipt for " + targetId);
                schedulePersist();
            }
        }
        if (removed) {
            SentryReportUtil.getInstance().reportSendReadReceiptResponseResendSuccess(false, targetId, 1);
        }
    }

    /**
     * 获取所有待上报的已读回执记录。
     *
     * @return 待上报记录列表的副本
     */
    public List<PendingReadReceipt> getPendingReceipts() {
        // Restore runs lazily on first access, once, under the lock. The returned list is new, but its
        // entries are the same objects held in the set.
        synchronized (lock) {
            ensureRestored();
            return new ArrayList<>(pendingReceipts);
        }
    }

    // ===================== 持久化相关 =====================

    /**
     * 调度一次延迟落盘（500ms 内的多次调用合并为一次写盘）。
     */
    private void schedulePersist() {
        // Example: calls at 0 ms and 300 ms cancel the first post and write once at 800 ms.
        mainHandler.removeCallbacks(persistRunnable);
        mainHandler.postDelayed(persistRunnable, PERSIST_DEBOUNCE_DELAY_MS);
    }

    /**
     * 实际落盘逻辑。在主线程执行（{@link #persistRunnable} 投递到主线程），
     * 同时 {@link #lock} 保证对内存集合的读写安全。
     */
    private void doPersistToSp() {
        synchronized (lock) {
            // With no entries the key is deleted, so a later restore reads the empty default and
            // keeps the set empty.
            if (pendingReceipts.isEmpty()) {
                TeamsShareDataManager.getInstance().remove(ShareData.TEAMS, SP_KEY_PENDING_RECEIPTS);
                return;
            }
            try {
                // If serialization fails the error is only logged, and storage keeps the last
                // value that was written.
                String json = GsonUtil.getInstance().objToJson(pendingReceipts);
                TeamsShareDataManager.getInstance().put(SP_KEY_PENDING_RECEIPTS, json, ShareData.TEAMS);
            } catch (Exception e) {
                Log.e(TAG, "doPersistToSp failed", e);
            }
        }
    }

    /** 首次访问时从 SP 恢复，调用方需持有 {@link #lock} */
    private void ensureRestored() {
        // The flag is set even when the restore found nothing or failed, so loading runs at most
        // once per instance.
        if (!hasRestored) {
            restoreFromSp();
            hasRestored = true;
        }
    }

    /**
     * 从 SP 恢复待上报队列，用于重建内存中的队列。
     */
    private void restoreFromSp() {
        String json = TeamsShareDataManager.getInstance().getString(SP_KEY_PENDING_RECEIPTS, "", ShareData.TEAMS);
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            Type type = new TypeToken<Set<PendingReadReceipt>>() {}.getType();
            Set<PendingReadReceipt> restored = GsonUtil.getInstance().fromJson(json, type);
            if (restored != null) {
                // Every accessor calls ensureRestored before changing the set, so clearing here
                // cannot drop entries added in memory.
                pendingReceipts.clear();
                pendingReceipts.addAll(restored);
                Log.d(TAG, "restoreFromSp: restored " + restored.size() + " receipts");
            }
        } catch (Exception e) {
            Log.e(TAG, "restoreFromSp failed", e);
        }
    }

    /** 一条待补发的已读回执（会话 + 已读到的消息发送时间） */
    public static class PendingReadReceipt {
        /**
         * Public and mutable: addPending updates sendTime in place, and getPendingReceipts hands
         * out these same objects.
         */
        public String targetId;
        public Conversation.ConversationType type;
        public long sendTime;
    }
}
