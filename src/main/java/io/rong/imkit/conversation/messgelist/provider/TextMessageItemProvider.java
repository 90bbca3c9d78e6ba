/*
 * Shows a text message with its web addresses made tappable. The binder copies the text into a
 * SpannableStringBuilder, and addLinks puts a ClickableSpan on each Patterns.WEB_URL match. The
 * movement method is set only when at least one link was found. Each span's onClick passes its
 * address to onLinkClick, which offers it to the app's listener before falling back to the web
 * screen. getSummarySpannable gives a plain one-line form of the same text.
 */
package io.rong.imkit.conversation.messgelist.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.config.ConversationClickListener;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.List;
import java.util.regex.Matcher;

/**
 * A text message. Web addresses in it can be tapped: the app's ConversationClickListener gets the
 * link first, else the link opens in the in-app browser.
 */
public class TextMessageItemProvider extends BaseMessageItemProvider<TextMessage> {

    public TextMessageItemProvider() {
        // Turns on the read-state mark for this row type through the base class's mConfig.
        mConfig.showReadState = true;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rc_item_text_message;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof TextMessage;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder,
                                                TextMessage content, UiMessage uiMessage, int position,
                                                List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        TextView textView = holder.findViewById(R.id.rc_text);
        if (textView == null) {
            return;
        }
        // A null content is treated as empty text, so the builder and the URL matcher always get a
        // string.
        String text = content.getContent() == null ? "" : content.getContent();
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Spans are added before setText so the TextView receives text that already carries its
        // links.
        boolean hasLink = addLinks(builder, uiMessage.getMessage());
        textView.setText(builder);
        // A ClickableSpan gets no taps without LinkMovementMethod. With no link the method is
        // cleared, because a recycled TextView may still hold one from an earlier row.
        textView.setMovementMethod(hasLink ? LinkMovementMethod.getInstance() : null);
        // A tap outside a link still reaches the row (double tap to zoom, selection).
        textView.setClickable(false);
        // A long press also falls through to the row instead of being taken by the TextView.
        textView.setLongClickable(false);
    }

    /** Makes the web addresses of the text tappable; true when there is one. */
    static boolean addLinks(SpannableStringBuilder builder, final Message message) {
        // WEB_URL also matches bare host names without a scheme; onLinkClick adds one to those
        // later.
        Matcher matcher = Patterns.WEB_URL.matcher(builder);
        boolean found = false;
        while (matcher.find()) {
            // The matched text is captured per match, so each span opens its own address.
            final String url = matcher.group();
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a link out of that
            // link.
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    onLinkClick(widget.getContext(), url, message);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // The parent call applies the link colour and underline; only the underline is
                    // then turned off.
                    ds.setUnderlineText(false);
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            found = true;
        }
        return found;
    }

    static void onLinkClick(Context context, String url, Message message) {
        // The app's listener sees the link first; a true return stops the default handling.
        ConversationClickListener listener = RongConfigCenter.conversationConfig().getConversationClickListener();
        if (listener != null && listener.onMessageLinkClick(context, url, message)) {
            return;
        }
        String full = url.toLowerCase().startsWith("http") ? url : "http://" + url;
        RouteUtils.routeToWebActivity(context, full);
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, TextMessage content, UiMessage uiMessage,
                                  int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // A plain tap on the row does nothing here; taps on links are handled by their spans.
        return false;
    }

    @Override
    public Spannable getSummarySpannable(Context context, TextMessage content) {
        // Trims the text, then turns each newline into a space so the summary fits one line, e.g.
        // " hi\nthere " becomes "hi there".
        String text = content.getContent() == null ? "" : content.getContent().trim().replace('\n', ' ');
        return new SpannableString(text);
    }
}
