package io.rong.imkit.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Patterns;

import java.util.regex.Matcher;

/**
 * Makes the web addresses in a text tappable. Finding them in long texts takes a while, so it is done away
 * from the main thread: the plain text comes back at once and the linked text later, on the main thread.
 */
public class TextViewUtils {

    /** Gets the linked text. */
    public interface RegularCallBack {
        void finish(SpannableStringBuilder builder);
    }

    private TextViewUtils() {
    }

    /** The text as it is now; its web addresses, linked, come to the callback. */
    public static SpannableStringBuilder getSpannable(String text, RegularCallBack callBack) {
        return getUrlSpannable(text, callBack, 0);
    }

    /** As getSpannable; linkColor (0: the text view's link colour) colours the links. */
    public static SpannableStringBuilder getUrlSpannable(final String text, final RegularCallBack callBack,
                                                         final int linkColor) {
        final String content = text == null ? "" : text;
        ExecutorHelper.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                final SpannableStringBuilder linked = link(content, linkColor);
                ExecutorHelper.getInstance().mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (callBack != null) {
                            callBack.finish(linked);
                        }
                    }
                });
            }
        });
        return new SpannableStringBuilder(content);
    }

    private static SpannableStringBuilder link(String content, final int linkColor) {
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        Matcher matcher = Patterns.WEB_URL.matcher(content);
        while (matcher.find()) {
            String url = matcher.group();
            if (!url.contains("://")) {
                url = "http://" + url;
            }
            builder.setSpan(new URLSpan(url) {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    if (linkColor != 0) {
                        ds.setColor(linkColor);
                    }
                }
            }, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
