/*
 * Shows a list of AnnualReportAuthInfo rows in a RecyclerView, each with a title and an icon
 * loaded through GlideUtil. A row with a non-empty type gets a visible arrow and a click handler
 * that opens the item's link through RouteUtils. Rows of type "AnnualReport" also send a
 * RadarUtils event first, tagged with the account string from getTargetUserAccount.
 * setAnnualReportList swaps in a new list and redraws every row.
 */
package cn.rongcloud.rce.kit.ui.me.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.GlideUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.rong.imkit.model.AnnualReportAuthInfo;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.utils.RouteUtils;

import java.util.List;

public class ConfigurableAdapter extends RecyclerView.Adapter<ConfigurableAdapter.ConfigurableVH>{
    private static final String TAG = ConfigurableAdapter.class.getSimpleName();
    private List<AnnualReportAuthInfo> annualReportList;

    /**
     * Keeps the caller's list reference as given; passing null makes getItemCount report zero
     * rows.
     */
    public void setAnnualReportList(List<AnnualReportAuthInfo> annualReportList) {
        this.annualReportList = annualReportList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ConfigurableVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the item's layout params resolve against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ptp_item, parent, false);
        return new ConfigurableVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConfigurableVH holder, int position) {
        AnnualReportAuthInfo item = annualReportList.get(position);
        // A null entry returns without touching the holder, so the row keeps whatever a recycled
        // holder last showed.
        if (item != null) {
            String icon = item.icon;
            String title = item.title;
            String[] jumpLink = {item.link};
            String type = item.type;
            holder.tvTitle.setText(title);
            // Both branches set the click listener and the arrow visibility, so a recycled holder
            // never keeps the previous row's handler.
            if (!TextUtils.isEmpty(type)) {
                holder.ivArrow.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(new NoDoubleClickListener(){
                    @Override
                    public void onNoDoubleClick(View v) {
                        // Only the exact type string "AnnualReport" triggers the tracking event;
                        // every other non-empty type just routes to the link.
                        if (TextUtils.equals(type, "AnnualReport")) {
                            RadarUtils.getInstance().onEventVersion2("click_mine_item", getTargetUserAccount(), "annualReport");
                        }
                        RouteUtils.routeToActionView(holder.context, jumpLink[0], "");
                    }
                });
            }else {
                holder.itemView.setOnClickListener(null);
                // INVISIBLE rather than GONE keeps the arrow's space, so untyped rows line up with
                // clickable ones.
                holder.ivArrow.setVisibility(View.INVISIBLE);
            }
            // The icon loads for every non-null item, whatever its type.
            GlideUtil.getInstance().loadImage(holder.context,icon,holder.ivIcon);
        }
    }

    @Override
    public int getItemCount() {
        if (annualReportList != null) {
            return annualReportList.size();
        }
        return 0;
    }
    class ConfigurableVH extends RecyclerView.ViewHolder{
        ImageView ivIcon;
        TextView tvTitle;
        TextView tvDetail;
        ImageView ivArrow;
        Context context;
        public ConfigurableVH(@NonNull View itemView) {
            super(itemView);
            context = itemView.getContext();
            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDetail = itemView.findViewById(R.id.tv_detail);
            ivArrow = itemView.findViewById(R.id.iv_arrow);
        }
    }

    /**
     * Builds "<userId>_<userName>" from the cached staff info, whose extra field is JSON parsed
     * into StaffExtraInfo; for user id "42" and name "amy" this gives "42_amy". It returns an
     * empty string when there is no staff info, the extra is empty, or the JSON is malformed.
     * Parsing that yields null also returns an empty string, because the NullPointerException is
     * caught.
     */
    private String getTargetUserAccount() {
        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
        String targetUserAccount = "";
        if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getExtra())) {
            try {
                StaffExtraInfo extraInfo = new Gson().fromJson(staffInfo.getExtra(), StaffExtraInfo.class);
                // A parsed object with no userName still concatenates, giving for example
                // "42_null".
                targetUserAccount = staffInfo.getUserId() + "_" + extraInfo.userName;
            } catch (JsonSyntaxException e) {
                SLog.e("Teams-Log", TAG, "", e);
            } catch (NullPointerException e2) {
                SLog.e("Teams-Log", TAG, "", e2);
            }
        }
        return targetUserAccount;
    }
}
