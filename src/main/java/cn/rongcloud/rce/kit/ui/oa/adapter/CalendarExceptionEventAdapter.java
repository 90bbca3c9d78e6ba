/*
 * Binds each attendance-calendar exception event to one recycler row, showing its time and its
 * event type text. The base adapter holds the given collection and asks this class for the row
 * layout and for the per-row binding.
 */
package cn.rongcloud.rce.kit.ui.oa.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import io.rong.imkit.model.workspace.WorkSpaceEvent;
import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.Collection;

public class CalendarExceptionEventAdapter extends
        BaseRecyclerAdapter<WorkSpaceEvent.WorkAttendanceCalendarExceptionEvent.EventData> {

    public CalendarExceptionEventAdapter(Collection<WorkSpaceEvent.WorkAttendanceCalendarExceptionEvent.EventData> data) {
        super(data);
    }

    @Override
    protected int getItemLayoutId(int i) {
        return R.layout.adapter_calendar_exception_event;
    }

    @Override
    protected void bindData(RecyclerViewHolder recyclerViewHolder, int i, WorkSpaceEvent.WorkAttendanceCalendarExceptionEvent.EventData item) {
        TextView event_time = recyclerViewHolder.getTextView(R.id.tv_event_time);
        TextView event_type = recyclerViewHolder.getTextView(R.id.tv_event_type);
        Button event_handle = recyclerViewHolder.getButton(R.id.btn_event_handle);
        // Hidden on every bind, so a recycled row never shows the button, whatever the event
        // holds.
        event_handle.setVisibility(View.GONE);
        event_time.setText(format(item.time));
        event_type.setText(item.eventTypeValue);
    }

    /**
     * Swaps every dash for a slash, so text shaped like yyyy-MM-dd becomes yyyy/MM/dd. A null time
     * throws a NullPointerException.
     */
    public String format(String time) {
        return time.replace("-", "/");
    }
}
