/*
 * Base adapter for staff lists: setStaffList turns each StaffInfo into a row whose layout depends
 * on enablePick, checkable when picking is on and plain otherwise. View types come from the rows,
 * and subclasses create and bind the holders. setStaffList does not notify, so the caller must.
 */
package cn.rongcloud.contactx.portal;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.ItemWrapper;

import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.FeatureConfigManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseStaffListAdapter extends RecyclerView.Adapter<BaseItemViewHolder> {
    protected boolean isShowWaterMark;
    protected Fragment fragment;
    /**
     * Rows in display order; getItemViewType reads each row's view type by position.
     */
    protected List<ItemWrapper> items = new ArrayList<>();
    private boolean enablePick;

    public BaseStaffListAdapter(Fragment fragment, boolean enablePick) {
        this.fragment = fragment;
        this.enablePick = enablePick;
        isShowWaterMark = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public abstract BaseItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType);

    @Override
    public abstract void onBindViewHolder(@NonNull BaseItemViewHolder holder, int position);

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    /**
     * A null list leaves the rows unchanged, and rows are appended rather than replaced, so two
     * calls with the same list show each staff member twice.
     */
    public void setStaffList(List<StaffInfo> staffInfos) {
        if (staffInfos != null) {
            for (StaffInfo staffInfo : staffInfos) {
                ItemWrapper itemWrapper;
                if (enablePick) {
                    itemWrapper = new ItemWrapper<>(R.layout.rce_contactx_contact_check_star_staff_item, staffInfo);
                } else {
                    itemWrapper = new ItemWrapper<>(R.layout.rce_contactx_contact_star_staff_item, staffInfo);
                }
                items.add(itemWrapper);
            }
        }
    }
}
