/*
 * Builds a staff list in which every row is a checkable star-contact row. It creates only that one
 * view type and throws on any other. Each new holder gets the check listener stored at that
 * moment, so the listener must be set before rows are created. Binding looks up each row's check
 * state in the PickManager singleton by user id and passes along the stored organisation manager
 * id.
 */
package cn.rongcloud.picker.portal;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.contactx.portal.BaseStaffListAdapter;
import cn.rongcloud.picker.OnCheckStaffItemListener;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.viewHolder.CheckableItemViewHolder;

import io.rong.imkit.model.StaffInfo;

public class BaseCheckableStaffListAdapter extends BaseStaffListAdapter {

    /**
     * Handed to each holder in onCreateViewHolder, so setting it later does not reach holders that
     * already exist.
     */
    private OnCheckStaffItemListener onCheckStaffItemListener;
    

    /**
     * Passed unchanged to every bound row as its manager id, and stays null until setOrgManagerId
     * is called.
     */
    protected String orgManagerId;


    public BaseCheckableStaffListAdapter(
        Fragment fragment, boolean isSupportExecutive) {
        super(fragment, isSupportExecutive);
    }

    public void setOnCheckStaffItemListener(OnCheckStaffItemListener onCheckStaffItemListener) {
        this.onCheckStaffItemListener = onCheckStaffItemListener;
    }

    public void setOrgManagerId(String orgManagerId) {
        this.orgManagerId = orgManagerId;
    }

    public String getOrgManagerId () {
        return orgManagerId;
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        BaseItemViewHolder holder;
        // The view type is the layout resource id, so this layout is the only type this adapter
        // can build.
        if (viewType == R.layout.rce_contactx_contact_check_star_staff_item) {
            view = inflater.inflate(R.layout.rce_contactx_contact_check_star_staff_item, parent, false);
            holder = new CheckableStarContactItemViewHolder(view);
            ((CheckableStarContactItemViewHolder) holder).setCheckStaffListener(onCheckStaffItemListener);
        } else {
            throw new IllegalStateException("unknown view type");
        }
        // isShowWaterMark and fragment come from the base adapter; when the watermark is shown,
        // each row gets a transparent hover background.
        if (isShowWaterMark) {
            holder.itemView.setBackground(
                fragment.getActivity().getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseItemViewHolder holder, int position) {
        StaffInfo staffInfo = (StaffInfo)items.get(position).getItemValue();
        // A row whose value is null is left unbound and keeps whatever its recycled holder last
        // showed.
        if (staffInfo != null) {
            ((CheckableItemViewHolder) holder).update(items.get(position).getItemValue(),
                                                      PickManager.getInstance().getStaffCheckStatus(staffInfo.getUserId()),
                                                      getOrgManagerId());
        }
    }
}
