/*
 * Stands in for the native part of SKDB2 (libSKDB2.so, the full-text index of the messages, which a JVM can't load):
 * one process-wide index, opened on a FTS database path, holding the messages put into it by message id and
 * finding those whose content holds every search term, newest first. The native library migrates the IM SDK's own
 * database into the index on init; the IM SDK stand-in keeps its messages in memory, so there is nothing to migrate
 * and init reports its progress as done at once. Under Robolectric, standin.skdb2.ShadowFTSManager binds
 * com.brivario.SKDB2.FTSManager's native methods to it.
 */
package standin.skdb2;

import com.brivario.SKDB2.FTSMessage;
import com.brivario.SKDB2.ProgressCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Skdb2Native {

    /** The indexes by FTS database path; they live as long as the process, as the database files do. */
    private static final Map<String, Map<Long, FTSMessage>> DATABASES = new HashMap<>();
    private static Map<Long, FTSMessage> open;

    private Skdb2Native() {
    }

    public static synchronized void reset() {
        DATABASES.clear();
        open = null;
    }

    public static synchronized boolean init(String ftsDbPath, ProgressCallback callback) {
        if (ftsDbPath == null || ftsDbPath.isEmpty()) {
            if (callback != null) {
                callback.onProgress(-1, "invalid fts db path");
            }
            return false;
        }
        open = DATABASES.computeIfAbsent(ftsDbPath, path -> new HashMap<>());
        if (callback != null) {
            callback.onProgress(100, "done");
        }
        return true;
    }

    public static synchronized boolean isOpen() {
        return open != null;
    }

    public static synchronized boolean close() {
        open = null;
        return true;
    }

    public static synchronized boolean put(FTSMessage... messages) {
        if (open == null || messages == null) {
            return false;
        }
        for (FTSMessage message : messages) {
            if (message != null) {
                open.put(message.getMessageId(), message);
            }
        }
        return true;
    }

    /** Messages of the conversation (categoryId, targetId) in the time range whose content holds every term. */
    public static synchronized FTSMessage[] search(String keyword, String[] types, int categoryId, String targetId,
            long begin, long end, int limit) {
        if (open == null || keyword == null || keyword.trim().isEmpty()) {
            return new FTSMessage[0];
        }
        String[] terms = keyword.trim().toLowerCase().split("\\s+");
        List<FTSMessage> found = new ArrayList<>();
        for (FTSMessage m : open.values()) {
            String content = m.getContent() == null ? "" : m.getContent().toLowerCase();
            if (m.getCategoryId() == categoryId && targetId.equals(m.getTargetId())
                    && m.getSendTime() >= begin && m.getSendTime() <= end
                    && (types == null || Arrays.asList(types).contains(m.getClazzName()))
                    && Arrays.stream(terms).allMatch(content::contains)) {
                found.add(m);
            }
        }
        found.sort(Comparator.comparingLong(FTSMessage::getSendTime).reversed());
        return found.subList(0, Math.min(limit, found.size())).toArray(new FTSMessage[0]);
    }

    public static synchronized boolean delete(long[] messageIds) {
        if (open == null || messageIds == null) {
            return false;
        }
        for (long id : messageIds) {
            open.remove(id);
        }
        return true;
    }

    public static synchronized boolean deleteConversation(String targetId, int categoryId) {
        if (open == null) {
            return false;
        }
        open.values().removeIf(m -> m.getCategoryId() == categoryId && targetId.equals(m.getTargetId()));
        return true;
    }
}
