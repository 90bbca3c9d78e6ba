/*
 * Gives each subscript run a new SubscriptTextSpan at its default 70% size; configuration and
 * render props are not used.
 */
package com.brivario.teamslib.extension.markwon.superscript;

import com.brivario.teamslib.extension.markwon.superscript.span.SubscriptTextSpan;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;

/**
 * 下标
 */
public class SubscriptTextSpanFactory implements SpanFactory {

    @Override
    public Object getSpans( MarkwonConfiguration configuration, RenderProps props) {
        return new SubscriptTextSpan();
    }
}
