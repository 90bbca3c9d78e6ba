/*
 * The text itself is never drawn: onDraw paints only the boxes and one dot per character, and the
 * length filter keeps the field at six characters or fewer. The TextWatcher set up in the
 * constructor turns each text change into a complete or inputing call on every registered
 * listener, so clearContent and setText reach them too. focus, unfocus and forceCloseKeyboard let
 * the host move the focus and the keyboard separately.
 */
package com.brivario.teamsui.password;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Six-digit security password field: one box per digit, a dot in each filled box. Typing the last
 * digit reports the whole password to the listeners; any other change reports that input is still
 * going on. Tapping the field opens the number keyboard.
 */
public class PasswordInput extends AppCompatEditText {

    /**
     * This is both the cap of the length filter and the number of boxes drawn, so changing it
     * changes both.
     */
    public static final int PASSWORD_LENGTH = 6;

    public interface InputCompleteListener {
        void complete(String content);

        void inputing();
    }

    private final List<InputCompleteListener> listeners = new ArrayList<>();
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    public PasswordInput(Context context) {
        this(context, null);
    }

    public PasswordInput(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PasswordInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Text past six characters is cut, so complete fires only when the length is exactly six.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_LENGTH)});
        setCursorVisible(false);
        setLongClickable(false);
        setTextIsSelectable(false);
        // With no background, the boxes drawn in onDraw are the only frame.
        setBackground(null);
        float density = getResources().getDisplayMetrics().density;
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(density);
        boxPaint.setColor(Color.parseColor("#C7C7CC"));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.BLACK);
        // Every tap calls focus, which shows the soft keyboard again even if the field already had
        // the focus.
        setOnClickListener(v -> focus());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                // A copy of the list is walked, so a listener that adds listeners during the call
                // does not break the loop.
                for (InputCompleteListener listener : new ArrayList<>(listeners)) {
                    // Example: the sixth digit makes the length 6, and each listener gets complete
                    // with all six digits. Deleting one makes the length 5, and each listener gets
                    // inputing. With no listeners, nothing happens.
                    if (content.length() == PASSWORD_LENGTH) {
                        listener.complete(content);
                    } else {
                        listener.inputing();
                    }
                }
            }
        });
    }

    public void addInputCompleteListener(InputCompleteListener listener) {
        // A null or already-added listener is ignored, so each listener is called once per change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Empties the field; the listeners hear that input starts again. */
    public void clearContent() {
        setText("");
    }

    /** Takes the focus and opens the keyboard. */
    public void focus() {
        // requestFocus fails on a view that is not focusable, so both flags are set first.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Gives up the focus (the keyboard is closed with forceCloseKeyboard). */
    public void unfocus() {
        clearFocus();
    }

    public void forceCloseKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The keyboard is hidden by the field's window token rather than through focus, so
            // this still works after unfocus.
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float gap = getResources().getDisplayMetrics().density * 8;
        // Each box is a square whose side is the width left after five gaps, split six ways, but
        // no taller than the field. Example at density 2: gap 16, width 600 and height 80 give
        // (600 - 80) / 6 ≈ 86.7, so the side is 80, and left = (600 - 480 - 80) / 2 = 20 centres
        // the row.
        float size = Math.min(height, (width - gap * (PASSWORD_LENGTH - 1)) / PASSWORD_LENGTH);
        float left = getPaddingLeft() + (width - size * PASSWORD_LENGTH - gap * (PASSWORD_LENGTH - 1)) / 2f;
        float top = getPaddingTop() + (height - size) / 2f;
        // Boxes with an index below the text length get a dot, so an empty field shows none.
        int filled = getText() == null ? 0 : getText().length();
        float corner = size / 8f;
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            float x = left + i * (size + gap);
            box.set(x, top, x + size, top + size);
            canvas.drawRoundRect(box, corner, corner, boxPaint);
            if (i < filled) {
                canvas.drawCircle(box.centerX(), box.centerY(), size / 8f, dotPaint);
            }
        }
    }
}
