/*
 * Binds a list of group members into RecyclerView rows, in either single-choice or multi-choice
 * mode. The owner supplies the member list, the group info, a check-status provider and
 * click/check listeners through setters before binding. Each row shows a display name, portrait,
 * pendant, job tags and an owner tag. In multi-choice mode it also shows a checkbox whose state
 * comes from the provider, or is forced to un-checkable for already-picked ids. A tap on a row
 * goes to the click listener in single mode and to the check listener in multi mode. Excluded ids
 * refuse taps with a toast.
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
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.RadiusPendantView;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.feature.jobtag.widget.JobTagViewOther;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;

import java.util.List;

public class GroupMemberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<GroupMemberInfo> groupMemberInfos;
    private GroupMemberCheckStatusProvider groupMemberCheckStatusProvider;
    private OnGroupMemberItemClickListener onGroupMemberItemClickListener;
    private OnGroupMemberItemCheckListener onGroupMemberItemCheckListener;
    /**
     * Defaults to single choice. It is read when each holder is created, so a mode set after
     * holders exist does not change those rows.
     */
    private ChoiceMode choiceChoiceMode = ChoiceMode.SINGLE_CHOICE;
    private GroupInfo mGroupInfo;
    /**
     * Ids listed here are shown as un-checkable in multi-choice mode.
     */
    private List<String> mPickedUserIds;
    /**
     * Ids listed here refuse taps with a toast and are not reported as checked when they bind as
     * un-checkable.
     */
    private List<String> mExcludeIds;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rce_fragment_group_member_item, viewGroup, false);
        // The current mode is copied into the holder, which uses its own copy from then on.
        return new GroupMemberItemViewHolder(view, choiceChoiceMode);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        GroupMemberItemViewHolder groupMemberItemViewHolder = (GroupMemberItemViewHolder) viewHolder;
        // Position 0 is tested first, so a one-item list gets only the top-rounded background.
        // With three items, positions 0, 1 and 2 get top-rounded, plain white and bottom-rounded
        // backgrounds.
        if (position == 0){
            groupMemberItemViewHolder.itemView.setBackgroundResource(R.drawable.bg_ffffff_top_16);
        }else if (position == getItemCount() -1){
            groupMemberItemViewHolder.itemView.setBackgroundResource(R.drawable.bg_ffffff_bottom_16);
        }else {
            groupMemberItemViewHolder.itemView.setBackgroundColor(Color.WHITE);
        }
        groupMemberItemViewHolder.update(groupMemberInfos.get(position));
    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as empty instead of failing.
        if (groupMemberInfos == null) return 0;
        return groupMemberInfos.size();
    }

    /**
     * 设置group成员check监听事件
     *
     * @param onGroupMemberItemCheckListener 成员check监听事件
     */
    public void setOnGroupMemberItemCheckListener(OnGroupMemberItemCheckListener onGroupMemberItemCheckListener) {
        this.onGroupMemberItemCheckListener = onGroupMemberItemCheckListener;
    }

    /**
     * 设置群成员Item点击事件
     *
     * @param onGroupMemberItemClickListener item点击事件
     */
    public void setOnGroupMemberItemClickListener(OnGroupMemberItemClickListener onGroupMemberItemClickListener) {
        this.onGroupMemberItemClickListener = onGroupMemberItemClickListener;
    }

    /**
     * 获取群成员列表
     *
     * @return List<GroupMemberInfo>
     */
    public List<GroupMemberInfo> getGroupMemberInfos() {
        return groupMemberInfos;
    }

    /**
     * 设置群成员列表
     *
     * @param groupMemberInfos List<GroupMemberInfo>
     */
    public void setGroupMemberInfos(List<GroupMemberInfo> groupMemberInfos) {
        // Only stores the reference. The caller must refresh the adapter for the change to appear.
        this.groupMemberInfos = groupMemberInfos;
    }

    /**
     * 设置选择模式
     *
     * @param choiceChoiceMode 单选或多选
     */
    public void setChoiceChoiceMode(ChoiceMode choiceChoiceMode) {
        this.choiceChoiceMode = choiceChoiceMode;
    }

    /**
     * 设置群成员check状态提供者
     *
     * @param groupMemberCheckStatusProvider 群成员check状态提供者
     */
    public void setGroupMemberCheckStatusProvider(GroupMemberCheckStatusProvider groupMemberCheckStatusProvider) {
        this.groupMemberCheckStatusProvider = groupMemberCheckStatusProvider;
    }

    public void setGroupInfo(GroupInfo groupInfo) {
        // Must be set before any row binds, because update reads the manager id from it.
        this.mGroupInfo = groupInfo;
    }

    public void setSelectPeopleOrExcludePeople(List<String> pickedUserIds, List<String> excludeIds) {
        mPickedUserIds = pickedUserIds;
        mExcludeIds = excludeIds;
    }

    private class GroupMemberItemViewHolder extends RecyclerView.ViewHolder {
        ChoiceMode choiceMode;
        View mItemView;
        RadiusPendantView portraitImageView;
        TextView nameTextView;
        TextView adminTextView;
        JobTagViewOther jobTagViewOther;
        ImageView statusCheckBox;

        public GroupMemberItemViewHolder(View itemView, ChoiceMode choiceMode) {
            super(itemView);
            this.choiceMode = choiceMode;
            this.mItemView = itemView;
            statusCheckBox = itemView.findViewById(R.id.rce_checkbox);
            portraitImageView = itemView.findViewById(R.id.rce_portrait);
            nameTextView = itemView.findViewById(R.id.rce_title);
            adminTextView = itemView.findViewById(R.id.rce_group_search_admin_tag);
            jobTagViewOther = itemView.findViewById(R.id.job_tab_view_other);
            // The checkbox is visible only in multi-choice mode.
            if (choiceMode == ChoiceMode.SINGLE_CHOICE) {
                statusCheckBox.setVisibility(View.GONE);
            } else {
                statusCheckBox.setVisibility(View.VISIBLE);
            }
            this.mItemView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View view) {
                    // The position is read at click time, so the tap maps to the row's current
                    // item even after the list has shifted.
                    GroupMemberInfo groupMemberInfo = groupMemberInfos.get(getAdapterPosition());
                    // The exclusion test runs before any listener, so excluded members reach
                    // neither listener in either mode.
                    if (null != mExcludeIds && mExcludeIds.contains(groupMemberInfo.getMemberId())) {
                        ToastUtil.showToast(R.string.qf_txt_current_personnel_not_selectable);
                        return;
                    }
                    if (choiceMode == ChoiceMode.SINGLE_CHOICE && onGroupMemberItemClickListener != null) {
                        onGroupMemberItemClickListener.onGroupMemberItemClick(groupMemberInfo.getMemberId());
                    }
                    else if (choiceMode == ChoiceMode.MULTI_CHOICE && onGroupMemberItemCheckListener != null) {
                        // In multi mode the check listener receives whether the provider currently
                        // reports this member as CHECKED. The provider must be set whenever a
                        // check listener is set, because it is called without a null check.
                        boolean isSelect = groupMemberCheckStatusProvider.getGroupMemberCheckStatus(groupMemberInfo.getMemberId()) == CheckStatus.CHECKED;
                        onGroupMemberItemCheckListener.onGroupMemberItemCheck(groupMemberInfo.getMemberId(), isSelect);
                    }
                }
            });
        }

        void update(GroupMemberInfo groupMemberInfo) {
            // The display name uses the first non-empty of alias, nickname and name.
            if (!TextUtils.isEmpty(groupMemberInfo.getAlias())) {
                nameTextView.setText(groupMemberInfo.getAlias());
            } else if (!TextUtils.isEmpty(groupMemberInfo.getNickName())) {
                nameTextView.setText(groupMemberInfo.getNickName());
            } else {
                nameTextView.setText(groupMemberInfo.getName());
            }
            // The owner tag appears only for the group's manager, and only in single-choice mode.
            if (groupMemberInfo.getMemberId().equals(mGroupInfo.getManagerId()) && choiceMode == ChoiceMode.SINGLE_CHOICE) {
                adminTextView.setVisibility(View.VISIBLE);
            } else {
                adminTextView.setVisibility(View.GONE);
            }

            String userId = groupMemberInfo.getMemberId();
            StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(userId);
            // With a staff record, the portrait and job tags come from that record. The member's
            // stored name is also overwritten with the staff name, which affects later reads of
            // this object, not the text already set in this bind.
            if (staffInfo != null) {
                String portraitUrl = staffInfo.getPortraitUrl();
                RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portraitImageView.getContext(), portraitUrl, portraitImageView.getUserPortrait());
                groupMemberInfo.setName(staffInfo.getName());
                List<String> jobTags = staffInfo.getJob_tags();
                jobTagViewOther.refreshList(groupMemberInfo.getMemberId(), jobTags);
            } else {
                // Without a staff record the member's own portrait is shown and the tags are
                // cleared, so a reused holder keeps nothing of the previous member.
                RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portraitImageView.getContext(), groupMemberInfo.getPortraitUrl(), portraitImageView.getUserPortrait());
                jobTagViewOther.refreshList(userId, null);
            }
            String pendantUrl = UserTask.getInstance().getStaffPendantUrl(userId);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) portraitImageView.getLayoutParams();
            // With a pendant, the portrait's left margin is 7dp; without one it is 16dp and the
            // pendant is hidden. Both values are converted to pixels and reapplied on every bind,
            // so reused rows never keep the other layout.
            if (!TextUtils.isEmpty(pendantUrl)) {
                portraitImageView.setUserPortraitPendantUrl(pendantUrl);
                params.leftMargin = ScreenUtil.dip2px(portraitImageView.getContext(), 7f);
                portraitImageView.setLayoutParams(params);
            } else {
                portraitImageView.setUserPortraitPendantVisible(View.GONE);
                params.leftMargin = ScreenUtil.dip2px(portraitImageView.getContext(), 16f);
                portraitImageView.setLayoutParams(params);
            }
            CheckStatus checkStatus;
            //多选模式才处理checkbox状态
            if (choiceMode == ChoiceMode.MULTI_CHOICE) {
                // Already-picked ids are forced to un-checkable without asking the provider.
                if (mPickedUserIds != null && mPickedUserIds.contains(groupMemberInfo.getMemberId())) {
                    checkStatus = CheckStatus.UN_CHECKABLE;
                } else {
                    checkStatus = groupMemberCheckStatusProvider.getGroupMemberCheckStatus(groupMemberInfo.getMemberId());
                }
                // An un-checkable row is disabled and shows the gray box. It is also reported to
                // the check listener as checked, unless it is excluded. This report repeats each
                // time the row binds.
                if (checkStatus == CheckStatus.UN_CHECKABLE) {
                    mItemView.setEnabled(false);
                    statusCheckBox.setImageResource(R.drawable.comm_ic_checkbox_full_gray);
                    if (onGroupMemberItemCheckListener != null) {
                        if (null == mExcludeIds || !mExcludeIds.contains(groupMemberInfo.getMemberId())) {
                            onGroupMemberItemCheckListener.onGroupMemberItemCheck(groupMemberInfo.getMemberId(), true);
                        }
                    }
                } else if (checkStatus == CheckStatus.CHECKED) {
                    // Enabled is set explicitly in both remaining branches, so a reused holder
                    // that was disabled for an earlier member becomes tappable again.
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
     * 群成员选择模式
     * 单选
     * 多选
     */
    public enum ChoiceMode {
        /**
         * 单选
         */
        SINGLE_CHOICE,
        /**
         * 多选
         */
        MULTI_CHOICE
    }
}
