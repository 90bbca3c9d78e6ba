package com.selbemex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbemex.R;

/**
 * The message view VCWindowManager shows as an overlay toast. viewWidth and viewHeight hold the
 * size of the last one made, for the window's layout params.
 */
public class ToastView extends LinearLayout {

    public static int viewWidth;

    public static int viewHeight;

    public ToastView(Context context, String msg) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_toast_tv, this);
        TextView tvToastMessage = findViewById(R.id.tv_toast_message);
        tvToastMessage.setText(msg);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }
}
