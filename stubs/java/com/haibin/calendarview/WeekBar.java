// Stand-in for com.haibin.calendarview.WeekBar (CalendarView library): the row of weekday names above the month,
// starting on Sunday.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;

/**
 * Always starts the row on Sunday and uses the locale's short weekday names. The library's WeekBar
 * inflates its own layout and follows the week start that CalendarView is set to.
 */
public class WeekBar extends LinearLayout {

    public WeekBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = java.util.Calendar.SUNDAY; i <= java.util.Calendar.SATURDAY; i++) {
            TextView text = new TextView(context);
            text.setText(names[i]);
            text.setGravity(Gravity.CENTER);
            text.setTextSize(12);
            text.setTextColor(Color.parseColor("#333333"));
            text.setPadding(0, pad, 0, pad);
            addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
