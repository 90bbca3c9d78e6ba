/*
 * Binds group-member search hits into a RecyclerView, one row per SearchStaffInfo, showing
 * highlighted name text, a portrait with an optional pendant, an admin tag and, in multi-choice
 * mode, a checkbox. The host sets the data list, choice mode, group info, check-status provider,
 * pick and exclude lists and listeners through setters before rows are bound. A row tap first
 * rejects ids in the exclude list with a toast. Otherwise it goes to the click listener in
 * single-choice mode, or to the check listener in multi-choice mode. In multi-choice mode, binding
 * asks the status provider for each row's state, but ids in the picked list are forced to
 * uncheckable.
 */
package cn.rongcloud.group.search.adapters;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.group.search.interfaces.GroupMemberCheckStatusProvider;
import cn.rongcloud.group.search.interfaces.OnGroupMemberItemCheckListener;
import cn.rongcloud.group.search.interfaces.OnGroupMemberItemClickListener;
import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.searchx.common.StyledTextView;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.RadiusPendantView;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.feature.jobtag.widget.JobTagViewOther;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;

import java.util.List;

/**
 * 群成员搜索结果列表
 * group member search result list
 */
public class GroupMemberListSearchResultAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied; adapter positions index straight into it both when binding
     * and when handling a tap, so it must match what is on screen. A null list yields zero rows.
     */
    private List<SearchStaffInfo> groupMemberInfos;
    /**
     * Read only in onCreateViewHolder, so holders that already exist keep the mode they were
     * created with.
     */
    private ChoiceMode choiceChoiceMode = ChoiceMode.SINGLE_CHOICE;
    /**
     * Queried only in multi-choice mode, on tap and on bind, so it must be set before rows are
     * shown in that mode.
     */
    private GroupMemberCheckStatusProvider groupMemberCheckStatusProvider;
    private OnGroupMemberItemCheckListener onGroupMemberItemCheckListener;
    private OnGroupMemberItemClickListener onGroupMemberItemClickListener;
    private GroupInfo mGroupInfo;
    /**
     * Ids whose tap is rejected with a toast, and which are not reported as checked when bound as
     * uncheckable; null means none.
     */
    private List<String> mExcludeIds;
    /**
     * Ids shown as uncheckable in multi-choice mode, whatever the provider says; null means none.
     */
    private List<String> mPickedUserIds;

    public enum ChoiceMode {
        /** 单选 */
        SINGLE_CHOICE,
        /** 多选 */
        MULTI_CHOICE
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's params are applied.
        View view =
                LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.rce_fragment_group_member_item, viewGroup, false);

        return new GroupMemberSearchResultItemViewHolder(view, choiceChoiceMode);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        GroupMemberSearchResultItemViewHolder itemViewHolder =
                (GroupMemberSearchResultItemViewHolder) viewHolder;
        int itemCount = getItemCount();
        // Rounded backgrounds make the rows look like one card. With 3 items, position 0 gets the
        // top-rounded shape, 2 the bottom-rounded one and 1 plain white; a single item is rounded
        // on all sides. Every branch sets a background, so a recycled holder never keeps another
        // row's shape.
        if (itemCount > 1) {
            //当有多个item时,更改背景
            if(i == 0) {
                // 第一个
                itemViewHolder.itemView.setBackgroundResource(R.drawable.bg_ffffff_top_16);
            } else if(i == itemCount - 1){
                // 最后一个
                itemViewHolder.itemView.setBackgroundResource(R.drawable.bg_ffffff_bottom_16);
            } else {
                // 中间
                itemViewHolder.itemView.setBackgroundColor(Color.WHITE);
            }
        } else {
            // 只有一个item,加圆角
            itemViewHolder.itemView.setBackgroundResource(R.drawable.bg_ffffff_16);
        }
        itemViewHolder.update(groupMemberInfos.get(i));
    }

    @Override
    public int getItemCount() {
        if (groupMemberInfos == null) {
            return 0;
        } else {
            return groupMemberInfos.size();
        }
    }

    /**
     * Captures the choice mode at creation and uses it for both checkbox visibility and tap
     * routing.
     */
    private class GroupMemberSearchResultItemViewHolder extends RecyclerView.ViewHolder {
        ChoiceMode choiceMode;
        ImageView statusCheckBox;
        RadiusPendantView portraitImageView;
        StyledTextView nameTextView;
        View mItemView;
        TextView adminTextView;
        JobTagViewOther jobTagViewOther;

        public GroupMemberSearchResultItemViewHolder(
                View view, ChoiceMode choiceChoiceMode) {
            super(view);
            this.mItemView = view;
            this.choiceMode = choiceChoiceMode;
            statusCheckBox = view.findViewById(R.id.rce_checkbox);
            portraitImageView = view.findViewById(R.id.rce_portrait);
            nameTextView = view.findViewById(R.id.rce_title);
            adminTextView = view.findViewById(R.id.rce_group_search_admin_tag);
            jobTagViewOther = view.findViewById(R.id.job_tab_view_other);
            if (choiceChoiceMode == ChoiceMode.SINGLE_CHOICE) {
                statusCheckBox.setVisibility(View.GONE);
            } else {
                statusCheckBox.setVisibility(View.VISIBLE);
            }
            mItemView.setOnClickListener(
                    new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            // The layout position indexes groupMemberInfos, so a list changed
                            // without a notification can map the tap to the wrong member.
                            int position = getLayoutPosition();
                            SearchStaffInfo searchStaffInfo =
                                    groupMemberInfos.get(position);
                            // 手动选人，如果选择的是不可选的，则无效
                            if (mExcludeIds != null && mExcludeIds.contains(searchStaffInfo.getId())) {
                                ToastUtil.showToast(R.string.qf_txt_current_personnel_not_selectable);
                                return;
                            }
                            // If the listener matching the mode is null, the tap does nothing.
                            if (choiceMode == ChoiceMode.SINGLE_CHOICE
                                    && onGroupMemberItemClickListener != null) {
                                onGroupMemberItemClickListener.onGroupMemberItemClick(
                                        searchStaffInfo.getId());
                            } else if (choiceMode == ChoiceMode.MULTI_CHOICE
                                    && onGroupMemberItemCheckListener != null) {
                                CheckStatus memberCheckedStatus =
                                        groupMemberCheckStatusProvider.getGroupMemberCheckStatus(
                                                searchStaffInfo.getId());
                                // The listener gets the state before the tap: tapping a checked
                                // row sends true and an unchecked row sends false. Uncheckable
                                // rows have their item view disabled on bind, so they do not reach
                                // this point.
                                boolean oldChecked = memberCheckedStatus == CheckStatus.CHECKED;
                                onGroupMemberItemCheckListener.onGroupMemberItemCheck(
                                        searchStaffInfo.getId(), oldChecked);
                            }
                        }
                    });
        }

        void update(SearchStaffInfo searchStaffInfo) {
            // 为成员设置别名： 备注名(成员姓名)
            String content = null;
            int start = -1;
            int end = -1;
            // 为内容设置高亮
            //搜索别名情况，仅当出现别名在展示内容中
            if (searchStaffInfo.getAliasMatchStart() >= 0) {
                start = searchStaffInfo.getAliasMatchStart();
                end = searchStaffInfo.getAliasMatchEnd();
                content = searchStaffInfo.getAlias() + "(" + searchStaffInfo.getName() + ")";
            } else {
                //搜索用户名或者有别名但是没有命中别名的情况
                content = searchStaffInfo.getName();
                // Name offsets apply unchanged because the content here is the name alone.
                start = searchStaffInfo.getNameMatchStart();
                end = searchStaffInfo.getNameMatchEnd();
            }

            nameTextView.setTextAndStyle(content, start, end);
            // 更新成员头像
            String staffId = searchStaffInfo.getId();
            StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(staffId);
            // Portrait and tags come from the cached staff record when there is one, else from the
            // search hit, so a recycled holder never keeps the previous row's values.
            if (staffInfo != null) {
                String portrait = staffInfo.getPortraitUrl();
                RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portraitImageView.getContext(), portrait, portraitImageView.getUserPortrait());
                // Overwrites the search hit's name with the cached one. This happens after the
                // text is set, so the new name shows only when the same object is bound again.
                searchStaffInfo.setName(staffInfo.getName());

                // 设置主岗等标签
                List<String> jobTags = staffInfo.getJob_tags();
                jobTagViewOther.refreshList(searchStaffInfo.getId(), jobTags);
            } else {
                RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portraitImageView.getContext(), searchStaffInfo.getPortraitUrl(), portraitImageView.getUserPortrait());
                jobTagViewOther.refreshList(staffId, searchStaffInfo.getJobTags());
            }

            // 设置挂件
            String pendantUrl =
                    UserTask.getInstance()
                            .getStaffPendantUrl(
                                    staffId);
            // The cast requires the portrait's parent to be a RelativeLayout.
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) portraitImageView.getLayoutParams();

            // With a pendant, the left margin shrinks from 16dp to 7dp to make room for it. Both
            // branches set the margin, so recycled rows are reset.
            if (!TextUtils.isEmpty(pendantUrl)) {
                portraitImageView.setUserPortraitPendantUrl(pendantUrl);
                params.leftMargin = ScreenUtil.dip2px(portraitImageView.getContext(), 7.0F);
                portraitImageView.setLayoutParams(params);
            } else {
                portraitImageView.setUserPortraitPendantVisible(View.GONE);
                params.leftMargin = ScreenUtil.dip2px(portraitImageView.getContext(), 16.0F);
                portraitImageView.setLayoutParams(params);
            }

            //当前管理员
            if (searchStaffInfo.getId().equals(mGroupInfo.getManagerId())
                    && choiceMode == ChoiceMode.SINGLE_CHOICE) {
                // The tag shows only for the group's manager and only in single-choice mode.
                // mGroupInfo must be set before binding because its manager id is read here.
                adminTextView.setVisibility(View.VISIBLE);
            } else {
                adminTextView.setVisibility(View.GONE);
            }
            // 以上逻辑为UI显示
            // ↓↓↓ 以下逻辑针对多选
            if (choiceMode == ChoiceMode.MULTI_CHOICE) {
                CheckStatus groupMemberCheckStatus;
                // 已选中的联系人不可再勾选
                if (mPickedUserIds != null && mPickedUserIds.contains(searchStaffInfo.getId())) {
                    // Already-picked members stay locked even if the provider would report them as
                    // checkable.
                    groupMemberCheckStatus = CheckStatus.UN_CHECKABLE;
                } else {
                    groupMemberCheckStatus =
                            groupMemberCheckStatusProvider.getGroupMemberCheckStatus(searchStaffInfo.getId());
                }
                if (groupMemberCheckStatus == CheckStatus.UN_CHECKABLE) {
                    // Disabling the item view stops taps, so the click handler never toggles a
                    // locked row.
                    mItemView.setEnabled(false);
                    statusCheckBox.setImageResource(R.drawable.comm_ic_checkbox_full_gray);
                    // 不在排除列表中的不可选成员，通知为已选中
                    if (onGroupMemberItemCheckListener != null && (mExcludeIds == null || !mExcludeIds.contains(searchStaffInfo.getId()))) {
                        // Every bind of such a row repeats this report, so the listener can
                        // receive the same id many times as rows scroll back into view.
                        onGroupMemberItemCheckListener.onGroupMemberItemCheck(
                                searchStaffInfo.getId(), true);
                    }
                } else if (groupMemberCheckStatus == CheckStatus.CHECKED) {
                    // Checked and unchecked rows re-enable the item view, undoing a disabled state
                    // left by a recycled holder.
                    mItemView.setEnabled(true);
                    statusCheckBox.setImageResource(R.drawable.comm_ic_checkbox_full);
                } else {
                    mItemView.setEnabled(true);
                    statusCheckBox.setImageResource(R.drawable.comm_ic_checkbox_none);
                }
            }
        }
    }

    /**
     * 选择模式 UI
     *
     * @param choiceChoiceMode 是否单选，默认为单选
     */
    public void setChoiceChoiceMode(ChoiceMode choiceChoiceMode) {
        // Affects only holders created afterwards, so it should be set before the list is first
        // laid out.
        this.choiceChoiceMode = choiceChoiceMode;
    }

    /**
     * 需要被选择的 data
     *
     * @param groupMemberInfos
     */
    public void setGroupMemberInfo(List<SearchStaffInfo> groupMemberInfos) {
        // Does not notify the adapter, so the list refreshes only when the caller triggers a
        // change notification.
        this.groupMemberInfos = groupMemberInfos;
    }

    public void setGroupMemberCheckStatusProvider(
            GroupMemberCheckStatusProvider groupMemberCheckStatusProvider) {
        this.groupMemberCheckStatusProvider = groupMemberCheckStatusProvider;
    }

    public void setOnGroupMemberItemCheckListener(
            OnGroupMemberItemCheckListener onGroupMemberItemCheckListener) {
        this.onGroupMemberItemCheckListener = onGroupMemberItemCheckListener;
    }

    public void setOnGroupMemberItemClickListener(
            OnGroupMemberItemClickListener onGroupMemberItemClickListener) {
        this.onGroupMemberItemClickListener = onGroupMemberItemClickListener;
    }

    public void setGroupInfo(GroupInfo groupInfo) {
        this.mGroupInfo = groupInfo;
    }

    /**
     * @param pickedUserIds 需要选中的联系人
     * @param excludeIds    范围外的数据联系人
     */
    public void setSelectPeopleOrExcludePeople(List<String> pickedUserIds, List<String> excludeIds) {
        // Both lists are held by reference and may be null; they are read on every bind and tap.
        this.mPickedUserIds = pickedUserIds;
        this.mExcludeIds = excludeIds;
    }
}
