/*
 * Hosts one CalendarView page and forwards its out-of-range and selection events to a single
 * OnCalendarSelectListener set from outside. The CalendarView exists only after onViewCreated, so
 * getCalendarView returns null before then and scrollToCalendar does nothing until the view
 * exists. The listener can be set before or after the view is created, because the inner callbacks
 * read the field only when an event fires.
 */
package com.brivario.teamslib.widget.calendarpicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.rongcloud.BaseFragment;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.brivario.teamslib.R;

public class CalendarFragment extends BaseFragment {
    private CalendarView calendarView;
    private OnCalendarSelectListener calendarListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_calendarview, container, false);

        return inflate;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        calendarView = view.findViewById(R.id.calendarView);
        // The inner listener reads calendarListener at event time rather than capturing it, so a
        // listener set after this point still receives events; a null listener silently drops
        // them.
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarOutOfRange(Calendar calendar) {
                if (calendarListener != null){
                    calendarListener.onCalendarOutOfRange(calendar);
                }
            }

            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                // The isClick flag is dropped, so the outer listener cannot tell a tap from a
                // programmatic scroll that also selects a day.
                if (calendarListener != null){
                    calendarListener.onCalendarSelect(calendar);
                }
            }
        });
    }

    public CalendarView getCalendarView() {
        return calendarView;
    }

    /**
     * The month is passed through unchanged, so callers give 1–12, as the bottom sheet does by
     * adding 1 to java.util.Calendar.MONTH.
     */
    public void scrollToCalendar(int year, int month, int day){
        if (calendarView == null){
            return;
        }
        calendarView.scrollToCalendar(year, month, day);
    }

    public void setCalendarListener(OnCalendarSelectListener calendarListener) {
        this.calendarListener = calendarListener;
    }
}
