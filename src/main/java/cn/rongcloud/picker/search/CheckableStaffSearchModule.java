/*
 * Multi-select staff search whose rows show a checkbox with the state held in PickManager.
 * onItemClick hands the result to an outside listener when one is set and otherwise toggles that
 * staff member in PickManager; the row holder's own click listener always toggles. onInit must run
 * before rows are bound or clicked, since it stores the context and PickManager the holder uses.
 * Ids passed to the constructor are shown as unselectable, and robot accounts are dropped from the
 * all-results list before the superclass filters it.
 */
package cn.rongcloud.picker.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.contact.R;
import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.SearchManager;
import cn.rongcloud.searchx.modules.StaffSearchModule;
import cn.rongcloud.searchx.viewHolder.FootViewHolder;

import com.brivario.teamslib.config.UniformAuth;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.feature.jobtag.widget.JobTagViewOther;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.utils.IAM;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RongUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 多选搜索
 */
public class CheckableStaffSearchModule extends StaffSearchModule {
    private static final String TAG = "CheckableStaffSearchModule";
    private Context context;

    private Map<String, String> pathMap;

    private PickManager pickManager;
    /**
     * Ids whose rows are forced to UN_CHECKABLE; Arrays.asList gives a fixed-size list backed by
     * the constructor array.
     */
    private List<String> exceptRobotIdList = new ArrayList<>();

    public CheckableStaffSearchModule(String[] exceptRobotIds) {
        exceptRobotIdList = Arrays.asList(exceptRobotIds);
        pathMap = new HashMap<>();
    }

    @Override
    public void onInit(SearchManager searchManager, Context context) {
        super.onInit(searchManager, context);
        this.context = context;
        this.searchManager = searchManager;
        pickManager = PickManager.getInstance();
    }

    @Override
    public int getItemViewType(SearchStaffInfo itemData, int position) {
        // Position 1 maps to the footer layout; every other position maps to the checkable staff
        // row.
        int itemRes = R.layout.rce_searchx_fragment_base_checkable_result_item;
        if (position == 0) {
            itemRes = R.layout.rce_searchx_fragment_base_checkable_result_item;
        } else if (position == 1) {
            itemRes = R.layout.rce_searchx_item_footview;
        }
        return itemRes;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView, int viewType, List list) {
        if (viewType == R.layout.rce_searchx_fragment_base_checkable_result_item) {
            return new CheckableStaffItemViewHolder(itemView);
        } else if (viewType == R.layout.rce_searchx_item_footview) {
            return new FootViewHolder(itemView, list);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, SearchStaffInfo itemData, boolean isSubSearch) {
        if (holder instanceof FootViewHolder) {
            ((FootViewHolder) holder).update(isSubSearch);
        } else if (holder instanceof CheckableStaffItemViewHolder) {
            CheckableStaffItemViewHolder vh = (CheckableStaffItemViewHolder) holder;
            vh.update(itemData);
        }
    }

    @Override
    public void onItemClick(Context context, BackStackManager fragmentManager, SearchStaffInfo itemData) {
        // An outside listener, when set, takes the click and no pick state changes.
        if (onSearchResultItemClickListener != null) {
            onSearchResultItemClickListener.onResultItemClick(itemData);
            return;
        }
        String staffId = itemData.getId();
        // The toggle direction comes from PickManager's current status, not from what the row last
        // drew.
        CheckStatus staffCheckStatus = PickManager.getInstance().getStaffCheckStatus(staffId);
        pickManager.checkStaff(staffId, isToCheck(staffCheckStatus));
    }

    /**
     * Returns true for PART_CHECKED, PART_UNCHECKABLE and UN_CHECKED, so those get checked;
     * CHECKED and any other status, including DISABLED, UN_CHECKABLE and null, give false and
     * request unchecking.
     */
    protected boolean isToCheck(CheckStatus checkStatus) {
        return (checkStatus == CheckStatus.PART_CHECKED ||
                checkStatus == CheckStatus.PART_UNCHECKABLE ||
                checkStatus == CheckStatus.UN_CHECKED);
    }

    @Override
    public int getItemCount(List resultList) {
        if (resultList == null) return 0;
        return resultList.size();
    }

    @Override
    public void changeOffset() {
        pageOffset += pageSize;
    }

    @Override
    public void resetOffset() {
        pageOffset = 0;
    }

    @Override
    public List<?> getFilterAllSearchResult(List<?> result) {
        if (result != null && !result.isEmpty()) {
            // Robots are removed in place from the caller's list before the superclass filter
            // runs; a null or empty list skips this step and goes straight to the superclass.
            result.removeIf((item) -> item instanceof SearchStaffInfo && (((SearchStaffInfo) item).getUserType() == UserType.ROBOT.getValue()));
        }
        result = super.getFilterAllSearchResult(result);
        return result;
    }

    /**
     * Staff row with portrait, highlighted name, job tags, a profile icon and a checkbox; status
     * keeps the state computed at the last bind for use by the click handler.
     */
    protected class CheckableStaffItemViewHolder extends BaseCheckableResultItemViewHolder<SearchStaffInfo>
            implements View.OnClickListener {

        private final ImageView contactIcon;
        private CheckStatus status;
        private View view;
        private JobTagViewOther jobTabViewOther;

        public CheckableStaffItemViewHolder(View itemView) {
            super(itemView, false);
            contactIcon = itemView.findViewById(R.id.rce_contact_icon);
            contactIcon.setOnClickListener(this);
            view = itemView;
            itemView.setOnClickListener(this);
            jobTabViewOther = itemView.findViewById(R.id.job_tab_view_other);
        }

        @Override
        public void update(SearchStaffInfo userInfo) {
            super.update(userInfo);
            contactIcon.setTag(userInfo.getId());
            // The signed-in user's own row keeps the icon's space but hides the profile icon.
            String currentUserId = CacheTask.getInstance().getUserId();
            if (TextUtils.equals(userInfo.getId(), currentUserId)) {
                contactIcon.setVisibility(View.INVISIBLE);
            } else {
                contactIcon.setVisibility(View.VISIBLE);
            }

            // Job tags are shown only when the m:label permission is held.
            if (UniformAuth.getInstance().hasPermission("m:label")) {
                jobTabViewOther.setVisibility(View.VISIBLE);
            } else {
                jobTabViewOther.setVisibility(View.GONE);

            }
            // The id held in fileTransferRobotId gets a fixed drawable as its portrait; any other
            // id takes name, portrait and job tags from the staff cache, and on a cache miss keeps
            // the search result's name and sets no portrait here.
            if (fileTransferRobotId != null && fileTransferRobotId.equals(userInfo.getId())) {
                Uri uriFromDrawableRes = RongUtils.getUriFromDrawableRes(context, R.drawable.qf_ic_file_transfer);
                RongConfigCenter.featureConfig().getKitImageEngine().loadCircleImage(portrait.getContext(), uriFromDrawableRes, R.drawable.qf_ic_file_transfer, portrait);
            } else {
                StaffInfo staffInfo1 = UserDataCacheManager.getInstance().getStaffInfo(userInfo.getId());
                if (staffInfo1 != null) {
                    String portraitUrl = staffInfo1.getPortraitUrl();
                    userInfo.setName(staffInfo1.getName());
                    RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portrait.getContext(), portraitUrl, portrait);
                    List<String> job_tags = staffInfo1.getJob_tags();
                    jobTabViewOther.refreshList(userInfo.getId(), job_tags);

                }
            }
            String name = userInfo.getName();
            int nameMatchStart = userInfo.getNameMatchStart();
            int nameMatchEnd = userInfo.getNameMatchEnd();
            // A match start above -1 highlights the matched range; -1 shows the name plain.
            if (nameMatchStart > -1) {
                title.setTextAndStyle(name, nameMatchStart, nameMatchEnd);
            } else {
                title.setText(name);
            }

            checkBox.setVisibility(View.VISIBLE);
            String staffId = userInfo.getId();
            // The row click reads the staff id back from this tag.
            view.setTag(staffId);

            // Later checks override earlier ones: PickManager's status first, then DISABLED when
            // PickManager reports its executive ids empty and this staff member is not granted,
            // then UN_CHECKABLE for excepted ids. Example: an excepted, not granted id ends as
            // UN_CHECKABLE.
            status = PickManager.getInstance().getStaffCheckStatus(staffId);
            if (PickManager.getInstance().isExecutiveIdsEmpty() && !IAM.granted(userInfo.getId(), userInfo.isExecutive())) {
                status = CheckStatus.DISABLED;
            }
            if (exceptRobotIdList.contains(userInfo.getId())) {
                status = CheckStatus.UN_CHECKABLE;
            }
            updateCheckBox(status);
            // Dimming follows the grant alone, separate from the checkbox status.
            if (IAM.granted(userInfo.getId(), userInfo.isExecutive())) {
                portrait.setImageAlpha(255);
                title.setAlpha(1f);
            } else {
                portrait.setImageAlpha(128);
                title.setAlpha(0.5f);
            }
        }

        private void updateCheckBox(CheckStatus checkStatus) {
            // Clickable is reset first because holders are recycled; UN_CHECKABLE and the default
            // branch, which covers DISABLED and any other status, turn it off again.
            view.setClickable(true);
            switch (checkStatus) {
                case CHECKED://全选
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_full);
                    break;
                case PART_CHECKED://部分选中，且可以选中(是全选)
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_part_full);
                    break;
                case UN_CHECKABLE: //不可选
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_full_gray);
                    view.setClickable(false);
                    break;
                case PART_UNCHECKABLE://部分选中，但不可选(是部分选中)
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_part_gray);
                    break;
                case UN_CHECKED://没有被选中
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_none);
                    break;
                default:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_none);
                    view.setClickable(false);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // Profile icon: opens the user detail screen in select mode for the id tagged in
            // update, with a bottom slide animation when the context is an Activity, and does not
            // toggle the pick.
            if (v.getId() == R.id.rce_contact_icon) {
                String userId = (String) v.getTag();
                Intent intent = new Intent(v.getContext(), UserDetailActivity.class);
                intent.putExtra(CommonConstant.ContactConst.IS_SELECT, true);
                intent.putExtra(CommonConstant.ContactConst.USER_ID, userId);
                v.getContext().startActivity(intent);
                if (v.getContext() instanceof Activity) {
                    ((Activity) v.getContext()).overridePendingTransition(R.anim.dialog_bottom_in, R.anim.dialog_bottom_out);
                }
                return;
            }
            // Any other click is the row itself, toggled using the status computed at the last
            // bind.
            String key = (String) v.getTag();
            pickManager.checkStaff(key, isToCheck(status));
        }
    }
}
