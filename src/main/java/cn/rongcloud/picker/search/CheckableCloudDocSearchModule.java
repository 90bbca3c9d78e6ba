/*
 * Search module that shows cloud-document results with checkboxes. Each row shows the icon, name,
 * highlighted snippet and time, and draws its checkbox from PickManager's status for the document
 * guid. Ids given to the constructor are forced to a greyed, unclickable state. A click goes to
 * the external result listener if one is set, otherwise it toggles the guid in PickManager.
 * resetOffset zeroes the inherited pageOffset and changeOffset leaves it as is.
 */
package cn.rongcloud.picker.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.modules.CloudDocSearchModule;
import cn.rongcloud.searchx.service.ISearchService;

import io.rong.common.RLog;
import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.internal.InternaSearchCloudDocInfo;

import java.util.Arrays;
import java.util.List;

public class CheckableCloudDocSearchModule extends CloudDocSearchModule {

    private static final String TAG = "CloudDocSearchModule";

    private List<String> exceptIdList;
    private ISearchService iSearchService;

    public CheckableCloudDocSearchModule(String[] exceptIdArray) {
        super(exceptIdArray);
        // The view holder uses exceptIdList to lock rows. Arrays.asList gives a fixed-size list
        // backed by the given array.
        exceptIdList = Arrays.asList(exceptIdArray);
        iSearchService = RetrofitClient.newInstance().createService(ISearchService.class);
    }

    public CheckableCloudDocSearchModule() {
        // With this constructor exceptIdList stays null, and the null check in the view holder
        // means no row is locked.
        super();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, InternaSearchCloudDocInfo resultData, boolean showMoreButton) {
        // Holders of any other type are only logged and left unbound.
        if (holder instanceof CheckableCloudDocSearchViewHolder) {
            ((CheckableCloudDocSearchViewHolder) holder).update(resultData);
        } else {
            RLog.e(TAG, holder.getClass() + "");
            return;
        }
    }

    @Override
    public void onItemClick(Context context, BackStackManager manager, InternaSearchCloudDocInfo dataItem) {
        // An external listener takes precedence and PickManager is not touched. Otherwise the
        // document's guid is toggled through the staff check-status API.
        if (onSearchResultItemClickListener != null) {
            onSearchResultItemClickListener.onResultItemClick(dataItem);
        } else {
            String guid = dataItem.getGuid();
            CheckStatus checkStatus = PickManager.getInstance().getStaffCheckStatus(guid);
            PickManager.getInstance().checkStaff(guid, isToCheck(checkStatus));
        }
    }

    /**
     * Partial and unchecked states mean the click should check. CHECKED, UN_CHECKABLE and any
     * other state mean it should uncheck. For example, PART_UNCHECKABLE returns true, so a click
     * checks it.
     */
    protected boolean isToCheck(CheckStatus checkStatus) {
        if (checkStatus == CheckStatus.PART_CHECKED
                || checkStatus == CheckStatus.PART_UNCHECKABLE
                || checkStatus == CheckStatus.UN_CHECKED) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getItemViewType(InternaSearchCloudDocInfo bean, int position) {
        // Every result uses one layout, which is why onCreateViewHolder ignores viewType.
        return R.layout.rce_searchx_cloud_doc_checkable_result_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View convertView, int viewType, List dataList) {
        return new CheckableCloudDocSearchViewHolder(convertView);
    }

    @Override
    public int getTotalSearchResultCount(List list) {
        return list.size();
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List list) {
        // A null list counts as zero items.
        if (list == null) return 0;
        return list.size();
    }

    @Override
    public void resetOffset() {
        pageOffset = 0;
    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    @Override
    public void changeOffset() {
    }
    private class CheckableCloudDocSearchViewHolder extends BaseCheckableResultItemViewHolder<InternaSearchCloudDocInfo> {

        protected TextView updateTime;
        private View view;

        public CheckableCloudDocSearchViewHolder(View itemView) {
            // Passing false hides the detail view in the base constructor. The checkbox is then
            // made visible for every row.
            super(itemView, false);
            checkBox.setVisibility(View.VISIBLE);
            updateTime = itemView.findViewById(R.id.tv_time_update);
            this.view = itemView;
        }

        @Override
        public void update(InternaSearchCloudDocInfo info) {
            Context context = title.getContext();
            GlideKitImageEngine.getInstance().loadImage(context, info.getIcon(), portrait);
            title.setText(info.getName());

            String content = info.getHighLight().getContent();
            // An empty highlight falls back to the generic file label.
            if (TextUtils.isEmpty(info.getHighLight().getContent())) {
                content = context.getString(R.string.qf_chat_details_item_file);
            }
            detail.setText(content);
            // A formatted update time gets the "updated" suffix. If it formats to empty, the
            // created time is shown instead, without a suffix.
            String updateTimeStr = TimeUtil.formatTimeSimpleToString(info.getUpdateAt(), "yyyy-MM-dd HH-mm");
            if (!TextUtils.isEmpty(updateTimeStr)) {
                String update = updateTimeStr + updateTime.getContext().getString(R.string.qf_txt_update);
                updateTime.setText(update);
            } else {
                String createdTime = TimeUtil.formatTimeSimpleToString(info.getCreatedAt(), "yyyy-MM-dd HH-mm");
                updateTime.setText(createdTime);
            }
            String guid = info.getGuid();
            CheckStatus checkStatus = PickManager.getInstance().getStaffCheckStatus(guid);
            // An excluded id overrides whatever status PickManager reports.
            if (exceptIdList != null && exceptIdList.contains(guid)) {
                updateCheckBox(CheckStatus.UN_CHECKABLE);
            } else {
                updateCheckBox(checkStatus);
            }
        }

        private void updateCheckBox(CheckStatus checkStatus) {
            // Clickability is reset to true on every bind because holders are reused. Only
            // UN_CHECKABLE and unlisted states turn it off, so PART_UNCHECKABLE rows stay
            // clickable.
            view.setClickable(true);
            switch (checkStatus) {
                case CHECKED:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_full);
                    break;
                case PART_CHECKED:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_part_full);
                    break;
                case UN_CHECKED:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_none);
                    break;
                case UN_CHECKABLE:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_full_gray);
                    view.setClickable(false);
                    break;
                case PART_UNCHECKABLE:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_part_gray);
                    break;
                default:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_none);
                    view.setClickable(false);
                    break;
            }
        }
    }

    @Override
    public int getPriority() {
        return 499;
    }

}
