/*
 * Turns a local media item or a list of URIs into image or GIF message contents and sends them
 * strictly one at a time through IMCenter. Every message goes into a shared FIFO queue. The
 * sending flag stays true while a message is in flight. Each send's final callback (success, error
 * or cancel) polls the next message, and a new request starts the chain only when nothing is in
 * flight.
 */
package io.rong.imkit.manager;

import android.net.Uri;
import android.text.TextUtils;

import io.rong.imkit.IMCenter;
import io.rong.imkit.picture.config.PictureMimeType;
import io.rong.imkit.picture.entity.LocalMedia;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

/**
 * Sends pictures one after another, in the order given: a GIF as an animated picture, any other as a
 * picture (uncompressed when isOriginal). Each next picture goes out when the one before is done.
 */
public class SendImageManager {

    private static final SendImageManager INSTANCE = new SendImageManager();

    /**
     * Messages waiting to go out, in arrival order; the one in flight has already been polled off.
     */
    private final Queue<Message> queue = new ArrayDeque<>();
    /**
     * True from the moment a message is handed to IMCenter until next finds the queue empty.
     * enqueue checks it so a second chain is never started.
     */
    private boolean sending;

    private SendImageManager() {
    }

    public static SendImageManager getInstance() {
        return INSTANCE;
    }

    public void sendImage(Conversation.ConversationType type, String targetId, LocalMedia media, boolean isOriginal) {
        if (media == null || TextUtils.isEmpty(media.getPath())) {
            return;
        }
        Uri uri = toUri(media.getPath());
        // An item without a MIME type gets one from PictureMimeType based on its path, and that
        // type decides between GIF and plain picture.
        String mimeType = TextUtils.isEmpty(media.getMimeType())
                ? PictureMimeType.getImageMimeType(media.getPath()) : media.getMimeType();
        MessageContent content = PictureMimeType.isGif(mimeType)
                ? GIFMessage.obtain(uri) : ImageMessage.obtain(uri, uri, isOriginal);
        enqueue(Message.obtain(targetId, type, content));
    }

    public void sendImages(Conversation.ConversationType type, String targetId, List<Uri> imageUris,
                           boolean isOriginal) {
        if (imageUris == null) {
            return;
        }
        for (Uri uri : imageUris) {
            if (uri == null) {
                continue;
            }
            // The URI's string form is used only to pick the type; the URI itself is sent as
            // given, without going through toUri.
            String path = uri.toString();
            MessageContent content = PictureMimeType.isGif(PictureMimeType.getImageMimeType(path))
                    ? GIFMessage.obtain(uri) : ImageMessage.obtain(uri, uri, isOriginal);
            enqueue(Message.obtain(targetId, type, content));
        }
    }

    private static Uri toUri(String path) {
        Uri uri = Uri.parse(path);
        return TextUtils.isEmpty(uri.getScheme()) ? Uri.parse("file://" + path) : uri;
    }

    private void enqueue(Message message) {
        queue.add(message);
        if (!sending) {
            next();
        }
    }

    private void next() {
        final Message message = queue.poll();
        if (message == null) {
            sending = false;
            return;
        }
        sending = true;
        // Progress and attach events are ignored. Cancel, success and error each move on to the
        // next message, so one failed picture does not stall the ones after it.
        IMCenter.getInstance().sendMediaMessage(message, null, null, new IRongCallback.ISendMediaMessageCallback() {
            @Override
            public void onProgress(Message message, int progress) {
            }

            @Override
            public void onCanceled(Message message) {
                next();
            }

            @Override
            public void onAttached(Message message) {
            }

            @Override
            public void onSuccess(Message message) {
                next();
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                next();
            }
        });
    }
}
