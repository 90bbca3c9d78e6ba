/*
 * Shows the contacts chosen on an earlier screen, lets the user remove any of them, and returns
 * the removed ids. createApp reads the "selectedContacts" extra and sorts each checkable entry
 * into a staff list (PRIVATE) or a group list (GROUP). Blank names and portraits are filled from
 * UserDataCacheManager. The two lists are then joined, staff first, into contactModelList, which
 * the adapter renders. A row's delete button removes the entry from the joined list and its typed
 * list, records its id, unchecks it in PickManager and refreshes the title counts. Going back
 * hands the removed ids to the caller only when at least one was removed.
 */
package cn.rongcloud.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.group.SelectedContactInfo;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class SelectRecentlyContactSelectedDetailActivity extends BaseActivity {
    private ActionBar actionBar;
    private SelectedContactAdapter adapter;
    /**
     * Holds the checkable PRIVATE entries; its size is the person count in the title.
     */
    private List<SelectedContactInfo> staffModelList = new ArrayList<>();
    /**
     * Holds the checkable GROUP entries; its size is the group count in the title.
     */
    private List<SelectedContactInfo> groupModelList = new ArrayList<>();
    /**
     * Adapter data: every staff entry followed by every group entry, so adapter positions index
     * straight into this list.
     */
    private List<SelectedContactInfo> contactModelList = new ArrayList<>();
    /**
     * Ids removed on this screen, in click order; it is created in createApp only after the lists
     * are built.
     */
    private ArrayList<String> removedList;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // The intent must carry this list, because the loop iterates it directly.
        ArrayList<SelectedContactInfo> selectedContacts = getIntent().getParcelableArrayListExtra("selectedContacts");
        for (SelectedContactInfo selectedContactInfo : selectedContacts) {
            // Non-checkable entries go into no list, so they are neither shown nor counted; the
            // title is still refreshed.
            if (!selectedContactInfo.isCheckable()) {
                setActionBarTitle();
                continue;
            }
            Conversation.ConversationType conversationType = selectedContactInfo.getConversationType();
            // A value already in the entry is kept; a cache miss (null) leaves a blank name or
            // portrait blank.
            if (conversationType == Conversation.ConversationType.PRIVATE) {
                StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(selectedContactInfo.getId());
                if (staffInfo != null && TextUtils.isEmpty(selectedContactInfo.getName())) {
                    selectedContactInfo.setName(staffInfo.getName());
                }
                if (staffInfo != null && TextUtils.isEmpty(selectedContactInfo.getPortraitUrl())) {
                    selectedContactInfo.setPortraitUrl(staffInfo.getPortraitUrl());
                }
                staffModelList.add(selectedContactInfo);
            } else if (conversationType == Conversation.ConversationType.GROUP) {
                GroupInfo groupInfo = UserDataCacheManager.getInstance().getGroupInfo(selectedContactInfo.getId());
                if (groupInfo != null && TextUtils.isEmpty(selectedContactInfo.getName())) {
                    selectedContactInfo.setName(groupInfo.getName());
                }
                if (groupInfo != null && TextUtils.isEmpty(selectedContactInfo.getPortraitUrl())) {
                    selectedContactInfo.setPortraitUrl(groupInfo.getPortraitUrl());
                }
                groupModelList.add(selectedContactInfo);
            }
            setActionBarTitle();
        }
        // Order comes from type, not from the intent: with 2 staff and 1 group, positions 0–1 are
        // staff and position 2 is the group, whatever order they arrived in.
        contactModelList.addAll(staffModelList);
        contactModelList.addAll(groupModelList);
        setContentView(R.layout.rce_activity_select_recent_contact_selected_detail);
        removedList = new ArrayList<>();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SelectedContactAdapter();
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void onBackClick() {
        // A result is set only if something was removed; otherwise the base class handles back
        // with no REMOVED extra.
        if (removedList.size() > 0) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra(CommonConstant.ContactConst.REMOVED, removedList);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onBackClick();
        }
    }

    @Override
    public void onBackPressed() {
        // System back goes through onBackClick, so both back paths return the removed ids.
        onBackClick();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        this.actionBar = actionBar;
        // The option button is hidden, leaving back as the only action bar exit; the title is then
        // built from the current counts.
        actionBar.setOptionVisible(View.GONE);
        actionBar.setBackDrawable(getResources().getDrawable(R.drawable.comm_ic_opt_back));
        setActionBarTitle();
    }

    /**
     * Picks the title from the two counts. With no groups, only the person string is used, even
     * when the person count is 0. With only groups, only the group plural is used. With both, the
     * two strings are joined: 3 people and 2 groups give the person string with 3 followed by the
     * groups plural with 2.
     */
    private void setActionBarTitle() {
        int personNum = staffModelList.size();
        int groupNum = groupModelList.size();
        if (groupNum == 0) {
            actionBar.setTitle(getString(R.string.rce_selected_contacts_count, personNum));
        } else if (personNum == 0) {
            actionBar.setTitle(getResources().getQuantityString(R.plurals.rce_selected_only_group, groupNum, groupNum));
        } else {
            actionBar.setTitle(getString(R.string.rce_selected_contacts_count, personNum) + getResources().getQuantityString(R.plurals.rce_selected_groups_count, groupNum, groupNum));
        }
    }

    /**
     * Uses a single row type, backed by contactModelList.
     */
    private class SelectedContactAdapter extends RecyclerView.Adapter {

        SelectedContactAdapter() {

        }

        @Override
        public int getItemViewType(int position) {
            // The layout id doubles as the view type, so onCreateViewHolder can inflate it
            // directly.
            return R.layout.rce_image_list_item;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new SelectedContactViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SelectedContactViewHolder vh = (SelectedContactViewHolder) holder;
            vh.update(position);
        }

        @Override
        public int getItemCount() {
            return contactModelList.size();
        }
    }

    /**
     * One selected-contact row, with a delete button and a tag for the group kind.
     */
    private class SelectedContactViewHolder extends RecyclerView.ViewHolder {
        private TextView titleTextView;
        private ImageView portraitImageView;
        private TextView detailTextView;
        private TextView deleteTextView;
        private CheckBox checkBox;
        private TextView departIcon;

        SelectedContactViewHolder(View itemView) {
            super(itemView);
            this.portraitImageView = (ImageView) itemView.findViewById(R.id.rce_portrait);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.rce_checkbox);
            this.titleTextView = (TextView) itemView.findViewById(R.id.rce_title);
            this.detailTextView = (TextView) itemView.findViewById(R.id.rce_detail);
            this.departIcon = itemView.findViewById(R.id.my_group_type);
            deleteTextView = (TextView) itemView.findViewById(R.id.rce_delete);
            deleteTextView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // getAdapterPosition is -1 (NO_POSITION) while the row has no current
                    // position, such as during its own removal animation; the check ignores clicks
                    // in that state.
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition >= 0) {
                        SelectedContactInfo selectedContactInfo = contactModelList.get(adapterPosition);
                        // The entry is removed by object from the joined list and then from its
                        // typed list, keeping all three in step for the title counts.
                        contactModelList.remove(selectedContactInfo);
                        removedList.add(selectedContactInfo.getId());
                        Conversation.ConversationType conversationType = selectedContactInfo.getConversationType();
                        if (conversationType == Conversation.ConversationType.PRIVATE) {
                            staffModelList.remove(selectedContactInfo);
                            // Unchecking in PickManager keeps the picker's selection in line with
                            // what remains here.
                            PickManager.getInstance().checkStaff(selectedContactInfo.getId(), false);
                        } else if (conversationType == Conversation.ConversationType.GROUP) {
                            groupModelList.remove(selectedContactInfo);
                            PickManager.getInstance().checkGroup(selectedContactInfo.getId(), false);
                        }
                        // Called after the list change, so positions of later rows shift down by
                        // one.
                        adapter.notifyItemRemoved(adapterPosition);
                        // Same count-to-title rule as setActionBarTitle, applied to the counts
                        // after removal.
                        int personNum = staffModelList.size();
                        int groupNum = groupModelList.size();
                        if (groupNum == 0) {
                            actionBar.setTitle(getString(R.string.rce_selected_contacts_count, personNum));
                        } else if (personNum == 0) {
                            actionBar.setTitle(getResources().getQuantityString(R.plurals.rce_selected_only_group, groupNum, groupNum));
                        } else {
                            actionBar.setTitle(getString(R.string.rce_selected_contacts_count, personNum) + getResources().getQuantityString(R.plurals.rce_selected_groups_count, groupNum, groupNum));
                        }
                    }
                }
            });
        }

        /**
         * Each bind resets every child's visibility, because recycled holders keep state from
         * their previous row. The checkbox and detail are hidden and the delete button is shown.
         */
        void update(int position) {
            SelectedContactInfo model = contactModelList.get(position);
            titleTextView.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
            detailTextView.setVisibility(View.GONE);
            deleteTextView.setVisibility(View.VISIBLE);
            portraitImageView.setVisibility(View.VISIBLE);
            departIcon.setVisibility(View.GONE);
            if (model != null) {
                String portraitUrl = model.getPortraitUrl();
                // A generated avatar is used only for people with an empty portrait URL; group
                // entries pass their URL unchanged.
                if (TextUtils.isEmpty(portraitUrl) && model.getConversationType() == Conversation.ConversationType.PRIVATE) {
                    portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(model.getName(), model.getId(), -1);
                }
                GlideKitImageEngine.getInstance().loadCirclePortraitImage(
                        portraitImageView.getContext(),
                        portraitUrl,
                        portraitImageView);
                titleTextView.setText(model.getName());
            }
            // DEPARTMENT and COMPANY share the department style with different text, and ALL has
            // its own style. CUSTOM is styled but left hidden. Any other type, or a null one,
            // keeps the tag hidden from the reset above.
            GroupType groupType = model.getGroupType();
            if (groupType != null) {
                if (GroupType.DEPARTMENT.equals(groupType)) {
                    departIcon.setVisibility(View.VISIBLE);
                    departIcon.setText(R.string.rce_group_tag_department);
                    departIcon.setBackgroundResource(R.drawable.rce_tag_button_shape_depart);
                    departIcon.setTextColor(ContextCompat.getColor(departIcon.getContext(), R.color.color_tag_button_depart));
                } else if (GroupType.COMPANY.equals(groupType)) {
                    departIcon.setVisibility(View.VISIBLE);
                    departIcon.setText(R.string.rce_group_tag_company);
                    departIcon.setBackgroundResource(R.drawable.rce_tag_button_shape_depart);
                    departIcon.setTextColor(ContextCompat.getColor(departIcon.getContext(), R.color.color_tag_button_depart));
                } else if (GroupType.ALL.equals(groupType)) {
                    departIcon.setVisibility(View.VISIBLE);
                    departIcon.setText(R.string.rce_group_tag_all);
                    departIcon.setBackgroundResource(R.drawable.rce_tag_button_shape_all);
                    departIcon.setTextColor(ContextCompat.getColor(departIcon.getContext(), R.color.color_tag_button_all));
                } else if (GroupType.CUSTOM.equals(groupType)) {
                    departIcon.setText(R.string.rce_group_tag_self);
                    departIcon.setBackgroundResource(R.drawable.rce_tag_button_shape_self);
                    departIcon.setTextColor(ContextCompat.getColor(departIcon.getContext(), R.color.color_tag_button_self));
                    departIcon.setVisibility(View.GONE);
                } else {
                    departIcon.setVisibility(View.GONE);
                }
            }
        }
    }
}
