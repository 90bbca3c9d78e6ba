/*
 * Binds the native methods of SKDB2's FTSManager to the stand-in index standin.skdb2.Skdb2Native (stubs/) under
 * Robolectric, in place of libSKDB2.so, which the class loads when first used.
 */
package standin.skdb2;

import com.brivario.SKDB2.FTSManager;
import com.brivario.SKDB2.FTSMessage;
import com.brivario.SKDB2.ProgressCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.logging.Logger;

/**
 * Each native method of FTSManager becomes a static call on Skdb2Native, so every FTSManager in a
 * test shares one index, and reset empties it between tests. Init passes on only the FTS database
 * path and the progress callback (null from nativeInit), leaving out the app key, user id, source
 * path and performance mode. Both the initialized query and the can-search query answer from
 * whether the index is open. Single and batch inserts both go to put, and searches pass every
 * filter through unchanged.
 */
@Implements(value = FTSManager.class, isInAndroidSdk = false)
public class ShadowFTSManager {

    @Resetter
    public static void reset() {
        Skdb2Native.reset();
    }

    /** The class's own start, less the loading of the native library. */
    @Implementation
    protected static void __staticInitializer__() {
        // Replacing the static initializer leaves every static field at its default, so logger has
        // to be set here or it would stay null.
        ReflectionHelpers.setStaticField(FTSManager.class, "logger", Logger.getLogger(FTSManager.class.getName()));
    }

    @Implementation
    protected boolean nativeInit(String appKey, String userId, String sourceDbPath, String ftsDbPath) {
        return Skdb2Native.init(ftsDbPath, null);
    }

    @Implementation
    protected boolean nativeInitWithConfig(String appKey, String userId, String sourceDbPath, String ftsDbPath,
            int performanceMode, ProgressCallback callback) {
        return Skdb2Native.init(ftsDbPath, callback);
    }

    @Implementation
    protected boolean nativeIsInitialized() {
        return Skdb2Native.isOpen();
    }

    @Implementation
    protected boolean nativeCanFtsSearch() {
        return Skdb2Native.isOpen();
    }

    @Implementation
    protected boolean nativeCloseFtsDb() {
        return Skdb2Native.close();
    }

    @Implementation
    protected boolean nativeUpdateOrInsertMessage(FTSMessage message) {
        return Skdb2Native.put(message);
    }

    @Implementation
    protected boolean nativeBatchInsertMessages(FTSMessage[] messages) {
        return Skdb2Native.put(messages);
    }

    @Implementation
    protected FTSMessage[] nativeSearchMessages(String keyword, String[] contentTypes, int channelNum,
            String channelId, long beginTime, long endTime, int limit) {
        return Skdb2Native.search(keyword, contentTypes, channelNum, channelId, beginTime, endTime, limit);
    }

    @Implementation
    protected boolean nativeDeleteFTSMessageByIds(long[] messageIds) {
        return Skdb2Native.delete(messageIds);
    }

    @Implementation
    protected boolean nativeDeleteFTSMessageByTargetIdAndCategoryId(String targetId, int categoryId) {
        return Skdb2Native.deleteConversation(targetId, categoryId);
    }
}
