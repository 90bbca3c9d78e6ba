// Stand-in for com.bigkoo.pickerview.view.TimePickerView (Android-PickerView): a bottom panel with "cancel" and
// "confirm" and one wheel per chosen field (year, month, day, hours, minutes, seconds), starting at the current
// time. Confirm reports the chosen time; each turn of a wheel reports the time shown. In dialog mode the panel
// sits in a dialog of its own, otherwise over the activity's content.
package com.bigkoo.pickerview.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    private final TimePickerBuilder mOptions;
    private final Context mContext;
    private final FrameLayout mRootView;
    private final LinearLayout mContentContainer;
    private final NumberPicker[] mWheels = new NumberPicker[6];
    /**
     * The wheels always start at the current time and cover fixed years, whereas the library's
     * builder can also set a start date and a range with setDate and setRangDate.
     */
    private final Calendar mTime = Calendar.getInstance();
    private Dialog mDialog;
    private View mClickView;

    public TimePickerView(TimePickerBuilder options) {
        mOptions = options;
        mContext = options.context;
        mTime.set(Calendar.MILLISECOND, 0);
        mRootView = new FrameLayout(mContext);
        mContentContainer = new LinearLayout(mContext);
        mContentContainer.setOrientation(LinearLayout.VERTICAL);
        mContentContainer.setBackgroundColor(Color.WHITE);
        mContentContainer.addView(createToolbar());
        mContentContainer.addView(createWheels());
        mRootView.addView(mContentContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        if (options.isDialog) {
            mDialog = new Dialog(mContext);
            mDialog.setCancelable(true);
            mDialog.setContentView(mRootView);
        } else {
            mRootView.setBackgroundColor(Color.argb(0x60, 0, 0, 0));
            mRootView.setOnClickListener(v -> dismiss());
            mContentContainer.setClickable(true);
        }
    }

    private View createToolbar() {
        float density = mContext.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        LinearLayout bar = new LinearLayout(mContext);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = new TextView(mContext);
        cancel.setText(android.R.string.cancel);
        cancel.setPadding(pad, pad, pad, pad);
        cancel.setOnClickListener(v -> {
            if (mOptions.cancelListener != null) {
                mOptions.cancelListener.onClick(v);
            }
            dismiss();
        });
        TextView confirm = new TextView(mContext);
        confirm.setText(android.R.string.ok);
        confirm.setPadding(pad, pad, pad, pad);
        confirm.setTextColor(Color.parseColor("#057DFF"));
        confirm.setOnClickListener(v -> {
            if (mOptions.timeSelectListener != null) {
                mOptions.timeSelectListener.onTimeSelect(mTime.getTime(), mClickView);
            }
            dismiss();
        });
        bar.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    private View createWheels() {
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE,
                Calendar.SECOND};
        for (int i = 0; i < fields.length; i++) {
            if (!mOptions.type[i]) {
                continue;
            }
            final int field = fields[i];
            NumberPicker wheel = new NumberPicker(mContext);
            wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mWheels[i] = wheel;
            wheel.setOnValueChangedListener((picker, oldVal, newVal) -> {
                if (field == Calendar.YEAR || field == Calendar.MONTH) {
                    // keeps the day inside the new month, e.g. 31 January becomes 28 or 29 February
                    int day = mTime.get(Calendar.DAY_OF_MONTH);
                    mTime.set(Calendar.DAY_OF_MONTH, 1);
                    mTime.set(field, field == Calendar.MONTH ? newVal - 1 : newVal);
                    mTime.set(Calendar.DAY_OF_MONTH, Math.min(day, mTime.getActualMaximum(Calendar.DAY_OF_MONTH)));
                } else {
                    mTime.set(field, newVal);
                }
                updateRanges();
                if (mOptions.timeSelectChangeListener != null) {
                    mOptions.timeSelectChangeListener.onTimeSelectChanged(mTime.getTime());
                }
            });
            row.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        updateRanges();
        return row;
    }

    /**
     * Sets each wheel's range and value from the time; the day wheel follows the length of the month.
     */
    private void updateRanges() {
        setWheel(0, MIN_YEAR, MAX_YEAR, mTime.get(Calendar.YEAR));
        setWheel(1, 1, 12, mTime.get(Calendar.MONTH) + 1);
        setWheel(2, 1, mTime.getActualMaximum(Calendar.DAY_OF_MONTH), mTime.get(Calendar.DAY_OF_MONTH));
        setWheel(3, 0, 23, mTime.get(Calendar.HOUR_OF_DAY));
        setWheel(4, 0, 59, mTime.get(Calendar.MINUTE));
        setWheel(5, 0, 59, mTime.get(Calendar.SECOND));
    }

    private void setWheel(int index, int min, int max, int value) {
        NumberPicker wheel = mWheels[index];
        if (wheel == null) {
            return;
        }
        if (wheel.getMinValue() != min || wheel.getMaxValue() != max) {
            wheel.setMinValue(Math.min(min, wheel.getMaxValue()));
            wheel.setMaxValue(max);
            wheel.setMinValue(min);
        }
        wheel.setValue(value);
    }

    /**
     * The dialog in dialog mode, otherwise null.
     */
    public Dialog getDialog() {
        return mDialog;
    }

    /**
     * The panel itself (inside a frame layout).
     */
    public ViewGroup getDialogContainerLayout() {
        return mContentContainer;
    }

    /**
     * Shows the picker; the view is handed back with the confirmed time.
     */
    public void show(View v) {
        mClickView = v;
        if (mDialog != null) {
            mDialog.show();
            return;
        }
        if (mRootView.getParent() == null && mContext instanceof Activity) {
            ViewGroup content = ((Activity) mContext).findViewById(android.R.id.content);
            content.addView(mRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Private in this stub, whereas the library's picker offers dismiss() publicly, so here only
     * the cancel and confirm buttons or a tap outside the panel close it.
     */
    private void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        } else if (mRootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }
    }
}
