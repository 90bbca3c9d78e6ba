/*
 * Hosts one CalendarView inflated from a layout and passes its select and out-of-range callbacks
 * on to a single optional OnCalendarSelectListener, dropping the click flag. The listener may be
 * set before or after the view exists, because each callback reads the field at the moment it
 * fires.
 */
package cn.rongcloud.calendarpicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.contact.R;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;

public class CalendarFragment extends BaseFragment {

    private CalendarView calendarView;
    private OnCalendarSelectListener calendarListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendarview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view reference is assigned only here, so it is null until onViewCreated has run, and
        // getCalendarView returns null before then.
        calendarView = (CalendarView) view.findViewById(R.id.calendarView);
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarOutOfRange(Calendar calendar) {
                if (calendarListener != null) {
                    calendarListener.onCalendarOutOfRange(calendar);
                }
            }

            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                if (calendarListener != null) {
                    calendarListener.onCalendarSelect(calendar);
                }
            }
        });
    }

    public CalendarView getCalendarView() {
        return calendarView;
    }

    public void scrollToCalendar(int year, int month, int day) {
        // Calls made before the view is created, such as a scroll request for a page not yet laid
        // out, are ignored rather than queued.
        if (calendarView == null) return;
        calendarView.scrollToCalendar(year, month, day);
    }

    public void setCalendarListener(OnCalendarSelectListener listener) {
        this.calendarListener = listener;
    }
}
