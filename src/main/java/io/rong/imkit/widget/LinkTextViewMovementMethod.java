/*
 * On a finger lift, maps the touch point to a character offset in the text layout. If a URL span
 * covers that offset, its URL goes to the listener before the default link handling, and a true
 * reply consumes the event. In every other case, including other touch actions, a missing layout,
 * taps past the line's end and non-URL spans, the base LinkMovementMethod handles the event.
 */
package io.rong.imkit.widget;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Lets links in a text be tapped: the listener gets the link first; links it does not take, and other
 * clickable spans, act as they would by themselves.
 */
public class LinkTextViewMovementMethod extends LinkMovementMethod {

    private final ILinkClickListener listener;

    public LinkTextViewMovementMethod(ILinkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }
        // Moves view coordinates into layout coordinates; for example, a tap at x 120 with 20 px
        // of total left padding and no scroll lands at 100.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            return super.onTouchEvent(widget, buffer, event);
        }
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        // A tap right of the line's text would still resolve to the nearest offset, so it goes to
        // the base method instead of matching a link at the line's end.
        if (x > layout.getLineRight(line)) {
            return super.onTouchEvent(widget, buffer, event);
        }
        ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
        // Only the first span found at the offset is checked, and the listener may be null.
        if (spans.length > 0 && spans[0] instanceof URLSpan && listener != null
                && listener.onLinkClick(((URLSpan) spans[0]).getURL())) {
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
