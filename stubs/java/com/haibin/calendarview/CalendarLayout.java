// Stand-in for com.haibin.calendarview.CalendarLayout (CalendarView library): a vertical layout holding a
// CalendarView above other content, which can show or hide the calendar.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class CalendarLayout extends LinearLayout {

    public CalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void showCalendarView() {
        setCalendarVisibility(View.VISIBLE);
    }

    public void hideCalendarView() {
        setCalendarVisibility(View.GONE);
    }

    private void setCalendarVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CalendarView) {
                child.setVisibility(visibility);
            }
        }
    }
}
