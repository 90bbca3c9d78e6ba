/*
 * Builds the page of a combined forward as HTML text and saves it under the app's cache, returning
 * its file uri for a CombineMessage. buildHtml walks the messages in list order. For each one it
 * takes the sender's name from senderName, the sent time to the minute, and the body from
 * contentHtml. contentHtml picks a form by the content's class and falls back to the provider's
 * summary. Every text taken from a message passes through escape before it enters the markup.
 */
package io.rong.imkit.feature.forward;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import io.rong.common.RLog;
import io.rong.imkit.IMCenter;
import io.rong.imkit.conversation.messgelist.provider.MessageProviderManager;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.FileMessage;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes the page of a combined forward: one block per message with the sender's name, the time
 * and the content (texts as they are, pictures shown, files by name, other kinds by their
 * summary). The page is a local HTML file that travels as the CombineMessage's media.
 */
public class CombineMessageUtils {

    private static final String DIR = "combine";

    /**
     * The holder class is loaded on the first getInstance call, so the single instance is made
     * lazily and the JVM guards its creation.
     */
    private static class Holder {
        private static final CombineMessageUtils INSTANCE = new CombineMessageUtils();
    }

    public static CombineMessageUtils getInstance() {
        return Holder.INSTANCE;
    }

    private CombineMessageUtils() {
    }

    /** Writes the page of the messages and gives its file uri, or null when it cannot be written. */
    public Uri getUrlFromMessageList(List<Message> messages) {
        Context context = IMCenter.getInstance().getContext();
        // Without an app context there is no cache dir to write to, so null is returned.
        if (context == null || messages == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), DIR);
        // The existence check must come first, since mkdirs also returns false when the directory
        // already exists.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // The current time in milliseconds names the file, so pages written at different times do
        // not overwrite each other.
        File file = new File(dir, "combine_" + System.currentTimeMillis() + ".html");
        // The text is written as UTF-8 to match the charset the page's meta tag declares.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(buildHtml(context, messages));
        } catch (IOException e) {
            RLog.e("CombineMessageUtils", "can't write " + file, e);
            // A failed write gives null rather than a uri to an incomplete file.
            return null;
        }
        return Uri.fromFile(file);
    }

    private String buildHtml(Context context, List<Message> messages) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append("<style>body{font-family:sans-serif;margin:12px;color:#333}")
                .append(".msg{padding:8px 0;border-bottom:1px solid #eee}")
                .append(".head{color:#999;font-size:12px}.content{margin-top:4px;word-break:break-all}")
                .append("img{max-width:60%}</style></head><body>");
        // The content part is not escaped here because contentHtml returns markup and escapes its
        // own texts.
        for (Message message : messages) {
            html.append("<div class=\"msg\"><div class=\"head\">")
                    .append(escape(senderName(message)))
                    .append("&nbsp;&nbsp;")
                    .append(escape(format.format(new Date(message.getSentTime()))))
                    .append("</div><div class=\"content\">")
                    .append(contentHtml(context, message.getContent()))
                    .append("</div></div>");
        }
        html.append("</body></html>");
        return html.toString();
    }

    /** The sender as the user cache knows them, else as the message carries them, else the id. */
    String senderName(Message message) {
        String senderId = message.getSenderUserId();
        // A null or empty sender id skips the cache lookup and goes straight to the user info in
        // the content.
        UserInfo info = TextUtils.isEmpty(senderId) ? null : UserDataCacheManager.getInstance().getUserInfo(senderId);
        if (info == null && message.getContent() != null) {
            info = message.getContent().getUserInfo();
        }
        if (info != null && !TextUtils.isEmpty(info.getName())) {
            return info.getName();
        }
        // With no name found, the id itself is shown, or an empty string for a null id.
        return senderId == null ? "" : senderId;
    }

    private String contentHtml(Context context, MessageContent content) {
        if (content instanceof TextMessage) {
            // Escaping comes before the newline replacement, so the inserted br tags stay markup
            // while any tags typed in the text show as text.
            return escape(((TextMessage) content).getContent()).replace("\n", "<br>");
        }
        if (content instanceof ImageMessage) {
            // The remote url is preferred over the local one; an image with neither is described
            // by its summary.
            Uri uri = ((ImageMessage) content).getMediaUrl() != null ? ((ImageMessage) content).getMediaUrl()
                    : ((ImageMessage) content).getLocalUri();
            return uri == null ? escape(summary(context, content)) : "<img src=\"" + escape(uri.toString()) + "\">";
        }
        if (content instanceof GIFMessage) {
            Uri uri = ((GIFMessage) content).getRemoteUri() != null ? ((GIFMessage) content).getRemoteUri()
                    : ((GIFMessage) content).getLocalUri();
            return uri == null ? escape(summary(context, content)) : "<img src=\"" + escape(uri.toString()) + "\">";
        }
        if (content instanceof FileMessage) {
            FileMessage file = (FileMessage) content;
            String name = escape(file.getName() == null ? "" : file.getName());
            // A file with a url becomes a link named after the file; without one, only its name is
            // shown.
            return file.getFileUrl() == null ? name
                    : "<a href=\"" + escape(file.getFileUrl().toString()) + "\">" + name + "</a>";
        }
        return escape(summary(context, content));
    }

    String summary(Context context, MessageContent content) {
        CharSequence summary = MessageProviderManager.getInstance().getMessageSummary(context, content);
        // A content for which the provider gives no summary yields an empty string.
        return summary == null ? "" : summary.toString();
    }

    private static String escape(String text) {
        return text == null ? "" : Html.escapeHtml(text);
    }
}
