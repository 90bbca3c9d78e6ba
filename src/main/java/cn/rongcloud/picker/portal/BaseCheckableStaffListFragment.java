package cn.rongcloud.picker.portal;

import android.os.Bundle;

import cn.rongcloud.contactx.portal.BaseStaffListAdapter;
import cn.rongcloud.contactx.portal.BaseStaffListFragment;
import cn.rongcloud.picker.OnCheckStaffItemListener;
import cn.rongcloud.picker.PickManager;

/**
 * Staff list of a picker: every row has a check box. A tap checks or unchecks the staff member in
 * PickManager, and any check change made anywhere rebinds the list. The subclass inflates the view
 * (with R.id.recyclerView) and fills the list through baseStaffListAdapter.
 */
public abstract class BaseCheckableStaffListFragment extends BaseStaffListFragment
        implements OnCheckStaffItemListener, PickManager.OnCheckStatusUpdateListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PickManager.getInstance().registerOnCheckStatusUpdateListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PickManager.getInstance().unRegisterOnCheckStatusUpdateListener(this);
    }

    @Override
    protected BaseStaffListAdapter onResolveAdapter() {
        // enablePick: the rows use the checkable layout, the only one this adapter accepts.
        BaseCheckableStaffListAdapter adapter = new BaseCheckableStaffListAdapter(this, true);
        adapter.setOnCheckStaffItemListener(this);
        return adapter;
    }

    @Override
    public void onCheckStaff(String staffId, boolean checked, int position) {
        // Only PickManager changes here; the redraw comes back through onCheckStatusUpdate.
        PickManager.getInstance().checkStaff(staffId, checked);
    }

    @Override
    public void onCheckStatusUpdate(String staffId) {
        if (baseStaffListAdapter != null) {
            baseStaffListAdapter.notifyDataSetChanged();
        }
    }
}
