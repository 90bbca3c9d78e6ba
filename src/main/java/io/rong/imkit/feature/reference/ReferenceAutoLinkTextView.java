/*
 * Adds nothing to AutoLinkTextView: its three constructors forward their arguments unchanged, so
 * it has the parent's behavior under its own name, usable from layouts.
 */
package io.rong.imkit.feature.reference;

import android.content.Context;
import android.util.AttributeSet;

import io.rong.imkit.widget.AutoLinkTextView;

public class ReferenceAutoLinkTextView extends AutoLinkTextView {
    public ReferenceAutoLinkTextView(Context context) {
        super(context);
    }

    public ReferenceAutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReferenceAutoLinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
