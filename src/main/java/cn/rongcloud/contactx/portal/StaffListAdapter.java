/*
 * Adapter for the friend list, with a single row type, the star-contact staff row. It binds each
 * wrapped value with an empty second argument and gives rows the hover background when the base
 * class's watermark flag is set. The staff-update callbacks are empty here.
 */
package cn.rongcloud.contactx.portal;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnStaffInfoUpdateListener;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.ItemWrapper;
import cn.rongcloud.contactx.portal.viewHolder.StarContactItemViewHolder;

public class StaffListAdapter extends BaseStaffListAdapter implements OnStaffInfoUpdateListener {

    private OnStaffItemClickListener onStaffItemClickListener;

    public StaffListAdapter(Fragment fragment) {
        // Passes false as the base adapter's second constructor argument.
        super(fragment, false);
    }

    /**
     * The listener is handed to holders as they are created, so it must be set before the list
     * first lays out; FriendListFragment does this in onResolveAdapter.
     */
    public void setOnStaffItemClickListener(
            OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        BaseItemViewHolder viewHolder = null;
        // Only the star-staff layout is supported; any other view type throws.
        if (viewType == R.layout.rce_contactx_contact_star_staff_item) {
            View itemView = inflater.inflate(R.layout.rce_contactx_contact_star_staff_item, parent,
                                             false);
            viewHolder = new StarContactItemViewHolder(itemView);
            ((StarContactItemViewHolder) viewHolder).setClickListener(
                    onStaffItemClickListener);
        } else {
            throw new IllegalStateException("unknown view type");
        }
        // Unlike the company adapter, there are no divider rows here, so every row gets the hover
        // background when the flag is on.
        if (isShowWaterMark) {
            viewHolder.itemView.setBackground(
                    fragment.getActivity().getResources().getDrawable(
                            R.drawable.rce_selector_item_hover_transparent));
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseItemViewHolder holder, int position) {
        ItemWrapper itemWrapper = items.get(position);
        // Every row is bound the same way, with no per-position flags.
        holder.update(itemWrapper.getItemValue(), "");
    }

    /**
     * Alias and portrait updates do nothing here, so rows change only when a new list is set.
     */
    @Override
    public void onStaffAliasUpdate(String staffId, String alias) {

    }

    @Override
    public void onStaffPortraitUpdate(String staffId, String portraitUri) {

    }
}
