/*
 * Shows a non-cancelable meeting feedback dialog where the user taps a bad or good option, may
 * type text, and confirms. onStart builds the whole view, wires the two options and the confirm
 * button, and sizes the window. Each option writes starRating (1 or 5) and moves a triangle marker
 * under itself. The confirm button hands the text and starRating to the listener set through
 * setPromptButtonClickedListener. The dialog stays open until the caller dismisses it, since
 * nothing here calls dismiss and back presses or outside touches do not cancel it.
 */
package cn.rongcloud.rce.kit.ui.rtc.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

public class MeetingEvalutionPromptDialog extends Dialog {

    private Context mContext;
    private EditText etEvalution;
    private TextView radioBad, radioGood;
    private LinearLayout llyEvalution;
    private RelativeLayout rlEdittext;
    /**
     * Triangle left margins in pixels, computed on the first tap of each option; 0 means not yet
     * computed.
     */
    private int goodMarginLeft, badMarginLeft;
    /**
     * Starts at 5, so confirming without touching either option reports the good rating.
     */
    private int starRating = 5;
    private ImageView ivMeetingEvalutionTriangle;
    private int mLayoutResId = R.layout.rce_dialog_meeting_evalution;

    private View view;


    protected void onStart() {
        super.onStart();
        // The layout is inflated and all listeners attached on every start, so the views found
        // here replace those from any earlier showing.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(mLayoutResId, null);
        llyEvalution = view.findViewById(R.id.lly_evalution);
        radioBad = view.findViewById(R.id.radio_bad);
        radioGood = view.findViewById(R.id.radio_good);
        rlEdittext = view.findViewById(R.id.rl_edittext);
        ivMeetingEvalutionTriangle = view.findViewById(R.id.iv_meeting_evalution_triangle);
        etEvalution = view.findViewById(R.id.et_evalution);
        Button confirmButton = view.findViewById(R.id.button_ok);
        confirmButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The keyboard helper takes an Activity, so it is only called when the dialog
                // context is one.
                if (((MeetingEvalutionPromptDialog.this.getContext()) instanceof Activity)) {
                    KeyBoardUtil.closeKeyBoard((Activity) (MeetingEvalutionPromptDialog.this.getContext()), etEvalution);
                }
                // An untouched field is passed on as an empty string; starRating is whatever the
                // last option tap set, or 5.
                String edittext = etEvalution.getText().toString();
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onPositiveButtonClicked(edittext, starRating);
                }
            }
        });
        radioBad.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Measured on the first tap, after the option has been laid out, then cached.
                // Example: left 100 px and width 200 px give 100 + 100 - 10 = 190 px, placing the
                // marker near the option's centre.
                if (badMarginLeft == 0) {
                    badMarginLeft = radioBad.getLeft() + radioBad.getWidth() / 2 - 10;
                }
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivMeetingEvalutionTriangle.getLayoutParams();
                layoutParams.leftMargin = badMarginLeft;
                setDrawableTop(radioBad, R.drawable.rce_ic_meeting_evalution_bad_selected);
                setDrawableTop(radioGood, R.drawable.rce_ic_meeting_evalution_good);
                // The margin was changed in place on the existing params, so a layout request is
                // needed for the marker to move.
                ivMeetingEvalutionTriangle.requestLayout();
                // Switching option discards any text already typed and reveals the input area.
                etEvalution.setText("");
                rlEdittext.setVisibility(View.VISIBLE);
                starRating = 1;
            }
        });
        radioGood.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (goodMarginLeft == 0) {
                    goodMarginLeft = radioGood.getLeft() + radioGood.getWidth() / 2 - 10;
                }
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivMeetingEvalutionTriangle.getLayoutParams();
                layoutParams.leftMargin = goodMarginLeft;
                setDrawableTop(radioGood, R.drawable.rce_ic_meeting_evalution_good_selected);
                setDrawableTop(radioBad, R.drawable.rce_ic_meeting_evalution_bad);
                ivMeetingEvalutionTriangle.requestLayout();
                etEvalution.setText("");
                rlEdittext.setVisibility(View.VISIBLE);
                starRating = 5;
            }
        });
        setContentView(view);
        // With both calls, back presses and outside touches leave the dialog open, so only dismiss
        // closes it.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // Width is the screen width minus a fixed inset on each side; height wraps the content.
        params.width = gePopupWidth();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(params);
    }

    /**
     * Returns null until onStart has inflated the view.
     */
    public EditText getEditText() {
        return etEvalution;
    }

    private void setDrawableTop(TextView textView, int drawableId) {
        Drawable top = getContext().getResources().getDrawable(drawableId);
        // setCompoundDrawables draws nothing for a drawable with empty bounds, so the bounds are
        // set to its minimum size first.
        top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
        textView.setCompoundDrawables(null, top, null, null);

    }

    public MeetingEvalutionPromptDialog(final Context context) {
        super(context, R.style.rce_alertdialog_window);
        this.mContext = context;
    }

    public static MeetingEvalutionPromptDialog newInstance(Context appContext) {
        return new MeetingEvalutionPromptDialog(appContext);
    }

    private OnPromptButtonClickedListener mPromptButtonClickedListener;

    public interface OnPromptButtonClickedListener {

        /**
         * The first argument receives the typed feedback text and the second receives 1 or 5.
         */
        void onPositiveButtonClicked(String rating, int starRating);
    }

    /**
     * Returns this for chaining after newInstance; with no listener the confirm button only closes
     * the keyboard.
     */
    public MeetingEvalutionPromptDialog setPromptButtonClickedListener(OnPromptButtonClickedListener promptButtonClickedListener) {
        this.mPromptButtonClickedListener = promptButtonClickedListener;
        return this;
    }

    @Override
    public void dismiss() {
        // 关闭前隐藏软键盘
        View currentFocusView = this.getCurrentFocus();
        // The focused view's window token is read before super.dismiss removes the window; with no
        // focused view the keyboard step is skipped.
        if (currentFocusView != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
        }
        super.dismiss();
    }

    private int gePopupWidth() {
        int w_screen = 0;
        w_screen = getScreenWidth();

        // getDimension yields a float that is truncated to whole pixels before doubling. Example:
        // a 1080 px screen and a dimension of 120 px give 1080 - 240 = 840 px.
        return w_screen - (int) (mContext.getResources().getDimension(R.dimen.comm_dimen_size_40)) * 2;
    }


    private int getScreenWidth() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Width of the default display in pixels.
        return wm.getDefaultDisplay().getWidth();
    }
}
