/*
 * Shows a modal dialog with one wheel picker over a list of strings, a title and two text buttons.
 * A caller fills the nested builder, calls build, may attach listeners, and then shows the dialog.
 * onCreate runs at first show and copies the stored title, button texts, list and start index into
 * the views. Either button reports the wheel's current index to its listener, if one is set, and
 * then dismisses the dialog.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.widget.numberpicker.NumberPicker;
import cn.rongcloud.widget.NoDoubleClickListener;

import java.util.List;

/**
 * 滚轮列表选择对话框
 */
public class PickerDialog extends AlertDialog {

    private String title;
    private String positiveText;
    private String negativeText;
    private List<String> list;
    private int selectedIndex;
    private NumberPicker picker;
    private OnButtonClickListener positiveListener;
    private OnButtonClickListener negativeListener;

    /**
     * Private, so instances come only from PickerDialogBuilder. The values are only stored here
     * and applied in onCreate, so the list must be non-null by the time the dialog is shown.
     */
    private PickerDialog(Context context, String title, String positiveText, String negativeText,
            List<String> list, int selectedIndex) {
        super(context);
        this.title = title;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.list = list;
        this.selectedIndex = selectedIndex;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Fixes the window width from a dimension resource, while the height wraps the content.
        getWindow().setLayout(
                getContext().getResources().getDimensionPixelSize(R.dimen.rce_dimen_size_300),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(R.layout.rce_picker_dialog);
        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvPositive = findViewById(R.id.tv_positive);
        TextView tvNegative = findViewById(R.id.tv_negative);
        picker = findViewById(R.id.picker);

        picker.setMinValue(0);
        // Wheel values are indices into the list, so the range runs from 0 to size minus 1. A
        // three-item list gives 0..2, and the displayed labels map one-to-one onto those values.
        // selectedIndex should fall inside this range.
        picker.setMaxValue(list.size() - 1);
        picker.setDisplayedValues(list.toArray(new String[0]));
        picker.setValue(selectedIndex);
        picker.setSelectedTextSize(R.dimen.rce_text_size_18);
        picker.setSelectedTextColorResource(R.color.color_primary);

        picker.setTextSize(R.dimen.rce_text_size_15);
        picker.setTextColorResource(R.color.rce_conference_avatar_stroke);
        picker.setDividerColor(0);//设置分隔线的颜色透明
        // With wrapping off, scrolling stops at the first and last item instead of cycling around.
        picker.setWrapSelectorWheel(false);
        picker.setFadingEdgeEnabled(false);

        tvTitle.setText(title);
        tvPositive.setText(positiveText);
        tvNegative.setText(negativeText);
        tvPositive.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The listener field is read at click time, so it may be set before or after the
                // dialog is shown. Without a listener, the click only dismisses.
                if (positiveListener != null) {
                    positiveListener.onClick(picker.getValue());
                }
                dismiss();
            }
        });
        tvNegative.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (negativeListener != null) {
                    // The cancel button also passes the wheel's current index, the same value the
                    // positive button would report.
                    negativeListener.onClick(picker.getValue());
                }
                dismiss();
            }
        });
    }

    public void setPositiveClickListener(OnButtonClickListener listener) {
        this.positiveListener = listener;
    }

    public void setNegativeClickListener(OnButtonClickListener listener) {
        this.negativeListener = listener;
    }

    /**
     * Collects settings for PickerDialog. Anything not set stays null, and selectedIndex defaults
     * to 0, the first item.
     */
    public static class PickerDialogBuilder {

        private Context context;
        private String title;
        private String positiveText;
        private String negativeText;
        private List<String> list;
        private int selectedIndex;

        public PickerDialogBuilder(Context context) {
            this.context = context;
        }

        public PickerDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public PickerDialogBuilder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public PickerDialogBuilder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public PickerDialogBuilder setList(List<String> list) {
            this.list = list;
            return this;
        }

        public PickerDialogBuilder setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            return this;
        }

        public PickerDialog build() {
            return new PickerDialog(context, title, positiveText, negativeText, list, selectedIndex);
        }
    }

    public interface OnButtonClickListener {

        /**
         * selectedIndex is the wheel value at click time, an index into the list given to the
         * builder.
         */
        void onClick(int selectedIndex);
    }
}
