/*
 * Backs a RecyclerView of picked staff. Each row is a PickedStaffItemViewHolder inflated from
 * rce_contactx_check_list_item and given the remove listener. The list is held by reference:
 * removePickedStaff edits it in place and animates only the removed row.
 */
package cn.rongcloud.picker.organization;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.picker.viewHolder.PickedStaffItemViewHolder;

import io.rong.imkit.model.StaffInfo;

import java.util.List;

public class PickedStaffListAdapter extends RecyclerView.Adapter<BaseItemViewHolder> {
    /**
     * Stays null until setStaffInfos is called, and getItemCount reports 0 while it is null.
     */
    private List<StaffInfo> staffInfos;
    private OnRemoveStaffButtonClickListener onRemoveStaffButtonClickListener;

    public void setStaffInfos(List<StaffInfo> staffInfos) {
        this.staffInfos = staffInfos;
    }

    public void setOnRemoveStaffButtonClickListener(OnRemoveStaffButtonClickListener onRemoveStaffButtonClickListener) {
        this.onRemoveStaffButtonClickListener = onRemoveStaffButtonClickListener;
    }

    public void removePickedStaff(String staffId) {
        // -1 marks that no row matched, and in that case nothing is notified.
        int index = -1;
        for (int i = 0; i < staffInfos.size(); i++) {
            StaffInfo staffInfo = staffInfos.get(i);
            if (staffInfo.getUserId().equals(staffId)) {
                // Only the first match is removed, and break stops the loop after the indices
                // shift. For example, removing b from [a, b, c] gives index 1 and calls
                // notifyItemRemoved(1).
                staffInfos.remove(i);
                index = i;
                break;
            }
        }
        if (index != -1) {
            notifyItemRemoved(index);
        }
    }

    @NonNull
    @Override
    public BaseItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_contactx_check_list_item,
                parent, false);
        // Holders capture the listener at creation, so the listener must be set before the adapter
        // is attached.
        return new PickedStaffItemViewHolder(view, onRemoveStaffButtonClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseItemViewHolder holder, int position) {
        // The second argument to update is always the empty string.
        holder.update(staffInfos.get(position), "");
    }

    @Override
    public int getItemCount() {
        return staffInfos == null ? 0 : staffInfos.size();
    }

    public interface OnRemoveStaffButtonClickListener {
        void onRemoveStaffButtonClick(String id);
    }
}
