/*
 * Wraps the input connection that the base edit text creates. A soft keyboard's one-character
 * backward deletion is replayed as a down and up of the delete key, so it reaches key listeners.
 * All other deletions pass through unchanged.
 */
package io.rong.imkit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit text whose key listener also hears the delete key of soft keyboards, which send it as text
 * deletion rather than as a key.
 */
public class KeyListenerEditText extends AppCompatEditText {

    public KeyListenerEditText(Context context) {
        super(context);
    }

    public KeyListenerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyListenerEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // When the base class offers no connection, nothing is wrapped.
        if (connection == null) {
            return null;
        }
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Only a deletion of exactly one character before the cursor and none after is
                // converted; for example, (2, 0) or (1, 1) go to the wrapped connection as usual.
                if (beforeLength == 1 && afterLength == 0) {
                    // The result is true only when both events are accepted; the up event is not
                    // sent if the down event is refused.
                    return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                            && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
