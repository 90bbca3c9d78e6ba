// Stand-in for com.bigkoo.pickerview.listener.OnTimeSelectChangeListener (Android-PickerView).
package com.bigkoo.pickerview.listener;

import java.util.Date;

public interface OnTimeSelectChangeListener {
    /**
     * The wheels now show this time (not yet confirmed).
     */
    void onTimeSelectChanged(Date date);
}
