/*
 * URL span whose click and look are both delegated: clicks go to the supplied LinkResolver instead
 * of URLSpan's default action, and drawing uses the Markwon theme's link style.
 */
package com.brivario.teamslib.extension.markwon.link.span;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;

import io.noties.markwon.LinkResolver;
import io.noties.markwon.core.MarkwonTheme;

public class LinkSpan extends URLSpan {

    @NonNull
    private final MarkwonTheme theme;
    @NonNull
    private final String link;
    @NonNull
    private final LinkResolver resolver;

    public LinkSpan(@NonNull MarkwonTheme theme, @NonNull String link, @NonNull LinkResolver resolver) {
        super(link);
        this.theme = theme;
        this.link = link;
        this.resolver = resolver;
    }

    @Override
    public void onClick(@NonNull View widget) {
        resolver.resolve(widget, link);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // Replaces URLSpan's default styling entirely; whatever color and underline the theme
        // applies is what the link shows.
        theme.applyLinkStyle(ds);
    }

    /**
     * @return link associated with this URLSpan
     */
    @NonNull
    public String getLink() {
        return link;
    }
}
