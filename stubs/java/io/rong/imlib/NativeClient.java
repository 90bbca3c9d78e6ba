/*
 * Stands in for the IM client SDK (not served): the lower client layer: where the current user's media files
 * are kept, and the decoding of a content from its object name and bytes.
 */
package io.rong.imlib;

import android.net.Uri;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public class NativeClient {

    private static final NativeClient INSTANCE = new NativeClient();

    private NativeClient() {
    }

    public static NativeClient getInstance() {
        return INSTANCE;
    }

    /** The current user's media directory, as a plain path (no scheme). */
    public Uri obtainMediaFileSavedUri() {
        return Uri.parse(ImEngine.INSTANCE.mediaDir().getAbsolutePath());
    }

    /** The content the bytes give for the object name (its registered type; else an UnknownMessage). */
    public MessageContent renderMessageContent(String objectName, byte[] content, Message message) {
        return ImEngine.INSTANCE.decode(objectName, content);
    }
}
