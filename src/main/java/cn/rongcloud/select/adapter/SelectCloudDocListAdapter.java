/*
 * Shows a RecyclerView list of cloud documents, mixed with divider rows, for a picker screen.
 * getItemViewType maps each ListItemModel in modelList to a layout resource id, onCreateViewHolder
 * inflates that same id and wraps it in the matching holder, and onBindViewHolder passes the
 * position to that holder's update, which reads modelList again. The isMulti flag is set from
 * outside and read at bind time to decide whether rows show a check mark, whose state comes from
 * the model or from PickManager.
 */
package cn.rongcloud.select.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contact.R;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.select.model.CloudDocItemModel;
import cn.rongcloud.select.model.DividerModel;
import cn.rongcloud.select.model.ListItemModel;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.rcelib.FeatureConfigManager;

import java.util.ArrayList;
import java.util.List;

public class SelectCloudDocListAdapter extends RecyclerView.Adapter {

    private Activity activity;
    /**
     * Rows in display order, read both by the view-type lookup and by each holder's update, so
     * both see the same list; setModelList replaces it as a whole.
     */
    private List<ListItemModel> modelList;
    /**
     * Read on every bind, so changing it only affects rows bound afterwards.
     */
    private boolean isMulti;
    /**
     * Read once in the constructor from the feature config, so a later change to that feature does
     * not reach an existing adapter.
     */
    private boolean isOpenWaterMark;

    public SelectCloudDocListAdapter(Activity activity) {
        this.activity = activity;
        this.modelList = new ArrayList<>();
        isOpenWaterMark = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type, so onCreateViewHolder can inflate viewType
        // directly; a model of any other class falls back to the default view type.
        ListItemModel listItemModel = modelList.get(position);
        if (listItemModel instanceof DividerModel) {
            return R.layout.rce_item_clouddoc_divider;
        } else if(listItemModel instanceof CloudDocItemModel) {
            return R.layout.rce_item_check_clouddoc;
        }else {
            return super.getItemViewType(position);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        RecyclerView.ViewHolder holder = null;
        if (viewType == R.layout.rce_item_clouddoc_divider) {
            holder = new SelectCloudDocListAdapter.DividerViewHolder(itemView);
        } else if(viewType == R.layout.rce_item_check_clouddoc) {
            holder = new SelectCloudDocListAdapter.CheckCloudDocViewHolder(itemView);
        }
        // With the watermark feature on, content rows get a transparent hover selector as their
        // background, while divider rows keep the background they were inflated with.
        if (isOpenWaterMark && !(holder instanceof SelectCloudDocListAdapter.DividerViewHolder)) {
            holder.itemView.setBackground(activity.getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every holder this adapter creates extends ItemViewHolder, so this cast routes binding to
        // the row's own update.
        SelectCloudDocListAdapter.ItemViewHolder itemViewHolder = (SelectCloudDocListAdapter.ItemViewHolder) holder;
        itemViewHolder.update(position);
    }

    @Override
    public int getItemCount() {
        // A null list, which setModelList(null) allows, counts as empty.
        return modelList != null ? modelList.size() : 0;
    }

    /**
     * Common base that lets onBindViewHolder bind any row by position without knowing its concrete
     * type.
     */
    public abstract class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public abstract void update(int position);
    }

    public class CheckCloudDocViewHolder extends SelectCloudDocListAdapter.ItemViewHolder {

        private ImageView checkBox;
        private ImageView ivIcon;
        private TextView tvTitle;
        private TextView tvDetail;
        private TextView tvTimeUpdate;
        private View view;

        public CheckCloudDocViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.check_iv);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvTitle = itemView.findViewById(R.id.rce_title);
            tvDetail = itemView.findViewById(R.id.rce_detail);
            tvTimeUpdate = itemView.findViewById(R.id.tv_time_update);
            View deleteButton = itemView.findViewById(R.id.rce_delete);
            // This adapter never shows the delete button; the check mark starts hidden and update
            // shows it only in multi-select mode.
            deleteButton.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            view = itemView;
        }

        @Override
        public void update(int position) {
            CloudDocItemModel model = (CloudDocItemModel) modelList.get(position);

            final String iconUri = model.getDocIcon();

            RongConfigCenter.featureConfig().getKitImageEngine().loadImage(ivIcon.getContext(), iconUri, ivIcon);

            final String title = model.getDocTitle();
            tvTitle.setText(title);

            String detail = model.getDocDetail();
            if (TextUtils.isEmpty(detail)) {
                // An empty or null detail falls back to a fixed label, so the detail line is never
                // blank.
                detail = "文件";
            }
            tvDetail.setText(detail);

            String time = model.getDocTime();
            tvTimeUpdate.setText(time);

            // The click handler comes from the model, so what a tap does is decided by whoever
            // built the list.
            view.setOnClickListener(model.getListener());

            if (isMulti) {
                checkBox.setVisibility(View.VISIBLE);
                // A model flagged as checked takes precedence; otherwise the status comes from
                // PickManager's staff-status lookup, keyed by the document id.
                if (model.isChecked()) {
                    updateCheckBox(CheckStatus.CHECKED);
                } else {
                    CheckStatus checkStatus = PickManager.getInstance().getStaffCheckStatus(model.getId());
                    updateCheckBox(checkStatus);
                }
            } else {
                checkBox.setVisibility(View.GONE);
            }
        }

        private void updateCheckBox(CheckStatus checkStatus) {
            // Clickability is reset first because holders are recycled, and a row made unclickable
            // by an earlier bind would otherwise stay that way.
            view.setClickable(true);
            switch (checkStatus) {
                case CHECKED:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_full);
                    break;
                case PART_CHECKED:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_part_full);
                    break;
                case UN_CHECKABLE:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_full_gray);
                    view.setClickable(false);
                    break;
                case PART_UNCHECKABLE:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_part_gray);
                    break;
                case UN_CHECKED:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_none);
                    break;
                // Any status not listed above draws the empty box and blocks clicks.
                default:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_none);
                    view.setClickable(false);
                    break;
            }
        }
    }

    public class DividerViewHolder extends SelectCloudDocListAdapter.ItemViewHolder {

        public DividerViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void update(int position) {
        }
    }

    /**
     * Returns the live list, so edits made through it change what the adapter shows once it is
     * notified.
     */
    public List<ListItemModel> getModelList() {
        return modelList;
    }

    /**
     * Only swaps the reference; the caller must notify the adapter before the list redraws.
     */
    public void setModelList(List<ListItemModel> modelList) {
        this.modelList = modelList;
    }

    public boolean isMulti() {
        return isMulti;
    }

    /**
     * Only stores the flag; rows gain or lose check marks when they are next bound.
     */
    public void setMulti(boolean multi) {
        isMulti = multi;
    }
}
