// Stand-in for com.bigkoo.pickerview.listener.OnTimeSelectListener (Android-PickerView).
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    /**
     * The user confirmed this time; v is the view the picker was shown for.
     */
    void onTimeSelect(Date date, View v);
}
