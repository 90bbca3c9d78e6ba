package io.rong.imkit.manager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import io.rong.imkit.IMCenter;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.SightMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Sends videos one after another as short-video messages, with the first frame as their picture. Each next
 * video goes out when the one before is done.
 */
public class SendMediaManager {

    private static final SendMediaManager INSTANCE = new SendMediaManager();
    /** Longest side of the first-frame picture, in pixels. */
    private static final int THUMB_SIZE = 240;

    /**
     * Packed videos waiting to be sent, oldest first; the one in flight has already been polled
     * off.
     */
    private final Queue<Message> queue = new ArrayDeque<>();
    private boolean sending;

    private SendMediaManager() {
    }

    public static SendMediaManager getInstance() {
        return INSTANCE;
    }

    /** durationMs: the video's length in milliseconds. */
    public void sendMedia(Context context, Conversation.ConversationType type, String targetId, Uri uri,
                          long durationMs) {
        if (context == null || uri == null) {
            return;
        }
        // All metadata, including decoding the first frame, is gathered synchronously in this call
        // before anything is queued.
        JSONObject json = new JSONObject();
        try {
            json.put("localPath", uri.toString());
            // Length in seconds, rounded to nearest and never below 1: 2500 ms gives 3, 1499 ms
            // gives 1, and 400 ms rounds to 0 and is raised to 1.
            json.put("duration", (int) Math.max(1, Math.round(durationMs / 1000.0)));
            json.put("name", name(context, uri));
            json.put("size", size(context, uri));
            String frame = firstFrame(context, uri);
            // When no frame can be read, the "content" key is left out rather than set to null.
            if (frame != null) {
                json.put("content", frame);
            }
        } catch (JSONException e) {
            // A JSON failure drops the video without queueing anything.
            return;
        }
        SightMessage content = new SightMessage(json.toString().getBytes(StandardCharsets.UTF_8));
        queue.add(Message.obtain(targetId, type, content));
        if (!sending) {
            next();
        }
    }

    private void next() {
        Message message = queue.poll();
        if (message == null) {
            sending = false;
            return;
        }
        sending = true;
        // Only the end of a send matters here. Cancel, success and error all poll the next video,
        // so one failure does not block the queue.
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

    private static String name(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                // Falls back to the address's last part.
            }
        }
        return uri.getLastPathSegment();
    }

    private static long size(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            } catch (RuntimeException e) {
                return 0;
            }
            return 0;
        }
        return uri.getPath() == null ? 0 : new File(uri.getPath()).length();
    }

    /** The video's first frame as a small JPEG in Base64, or null when it can't be read. */
    private static String firstFrame(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                return null;
            }
            // Scales the frame so its longer side is at most THUMB_SIZE, never enlarging it: a
            // 1920x1080 frame gets scale 0.125 and becomes 240x135, while 200x100 keeps scale 1.
            // The max(1, …) keeps a very thin frame at least one pixel wide.
            float scale = Math.min(1f, THUMB_SIZE / (float) Math.max(frame.getWidth(), frame.getHeight()));
            Bitmap small = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                    Math.max(1, Math.round(frame.getHeight() * scale)), true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG at quality 70, then Base64 with NO_WRAP so the string carries no line breaks.
            small.compress(Bitmap.CompressFormat.JPEG, 70, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, including the early null return and the caught errors, so the
            // retriever is always released.
            try {
                retriever.release();
            } catch (Exception e) {
                // Released already.
            }
        }
    }
}
