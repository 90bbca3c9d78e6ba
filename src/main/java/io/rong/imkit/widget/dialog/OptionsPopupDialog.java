/*
 * Builds, in onCreate, a titleless dialog whose content is a white vertical LinearLayout with one
 * TextView per option, sized to 80% of the display width. Each row's click listener dismisses the
 * dialog and then reports the row's index to the listener set through
 * setOptionsPopupDialogListener. The listener is read at click time, so it can be set or replaced
 * any time before a tap.
 */
package io.rong.imkit.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A list of options in a small dialog; a tap on one closes it and tells the listener which. */
public class OptionsPopupDialog extends Dialog {

    /** Told the index of the option tapped. */
    public interface OnOptionsItemClickedListener {
        void onOptionsItemClicked(int which);
    }

    private final String[] options;
    private OnOptionsItemClickedListener listener;

    public OptionsPopupDialog(Context context, String[] options) {
        super(context);
        // A null array becomes an empty one, so the dialog shows no rows. The clone keeps later
        // changes to the caller's array from reaching the rows.
        this.options = options == null ? new String[0] : options.clone();
    }

    public static OptionsPopupDialog newInstance(Context context, String[] options) {
        return new OptionsPopupDialog(context, options);
    }

    public OptionsPopupDialog setOptionsPopupDialogListener(OnOptionsItemClickedListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why it comes ahead of
        // building the rows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        int padding = dp(16);
        for (int i = 0; i < options.length; i++) {
            // The loop index is copied into a final local so that each anonymous listener captures
            // its own position.
            final int which = i;
            TextView item = new TextView(getContext());
            item.setText(options[i]);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            item.setTextColor(Color.BLACK);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onOptionsItemClicked(which);
                    }
                }
            });
            list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(list);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // On a 1080-pixel-wide display the dialog is 864 pixels wide, and its height wraps the
            // rows.
            window.setLayout((int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Converts dp to pixels with the display density, rounding: 16 dp at density 2.75 gives 44
     * pixels.
     */
    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
