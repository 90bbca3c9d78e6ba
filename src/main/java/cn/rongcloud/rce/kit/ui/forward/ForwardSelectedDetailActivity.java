/*
 * An activity that lists the contacts and groups already picked for forwarding and lets the user
 * remove entries one by one. createApp reads the "selectedContacts" parcelable list from the
 * intent, drops entries that are not checkable, and fills blank names and portraits from the staff
 * cache or the group database. It then builds one combined list, staff first and groups after,
 * which the inner adapter shows. Each delete tap removes the entry from the combined list and its
 * per-type list, records its id and refreshes the count in the title. Going back returns RESULT_OK
 * with the removed ids only if something was removed.
 */
package cn.rongcloud.rce.kit.ui.forward;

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
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.utils.PortraitUtils;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * 转发时已选中的联系人与群组列表，可移除条目
 */
public class ForwardSelectedDetailActivity extends BaseActivity {
    /**
     * Assigned only in onCreateActionBar; setActionBarTitle and the delete handler dereference it,
     * so that callback must have run before either is used.
     */
    private BaseActivity.ActionBar actionBar;
    /**
     * staffModelList and groupModelList hold the same SelectedContactInfo instances as
     * contactModelList and exist to drive the per-type counts in the title.
     */
    private List<SelectedContactInfo> staffModelList = new ArrayList<>();
    private List<SelectedContactInfo> groupModelList = new ArrayList<>();
    /**
     * Staff entries first, then groups; adapter positions index directly into this list.
     */
    private List<SelectedContactInfo> contactModelList = new ArrayList<>();
    private SelectedContactAdapter adapter;
    /**
     * Ids of removed entries in the order they were deleted, returned to the caller on back.
     */
    private ArrayList<String> removedList;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // The for-each throws NullPointerException if the intent carries no "selectedContacts"
        // extra; entries that are neither PRIVATE nor GROUP match no branch and are dropped.
        for (SelectedContactInfo contactInfo : getIntent().<SelectedContactInfo>getParcelableArrayListExtra("selectedContacts")) {
            if (!contactInfo.isCheckable()) {
                continue;
            }
            Conversation.ConversationType conversationType = contactInfo.getConversationType();
            if (conversationType == Conversation.ConversationType.PRIVATE) {
                // 联系人
                StaffInfo entity = UserDataCacheManager.getInstance().getStaffInfo(contactInfo.getId());
                // Cached data only fills blanks: a name or portrait already present in the
                // selection is kept even if the cache holds another value.
                if (entity != null && TextUtils.isEmpty(contactInfo.getName())) {
                    contactInfo.setName(entity.getName());
                }
                if (entity != null && TextUtils.isEmpty(contactInfo.getPortraitUrl())) {
                    contactInfo.setPortraitUrl(entity.getPortraitUrl());
                }

                staffModelList.add(contactInfo);
            } else if (conversationType == Conversation.ConversationType.GROUP) {
                // 群聊
                GroupInfo groupInfo = GroupTask.getInstance().getGroupInfoFromDbWithMember(contactInfo.getId(), false);
                if (groupInfo != null && TextUtils.isEmpty(contactInfo.getName())) {
                    contactInfo.setName(groupInfo.getName());
                }

                if (groupInfo != null && TextUtils.isEmpty(contactInfo.getPortraitUrl())) {
                    contactInfo.setPortraitUrl(groupInfo.getPortraitUrl());
                }
                groupModelList.add(contactInfo);
            }
        }

        // Concatenating after the loop fixes the display order: for example, selections P1, G1, P2
        // are shown as P1, P2, G1.
        contactModelList.addAll(staffModelList);
        contactModelList.addAll(groupModelList);

        // Called before setContentView, so it depends only on the action bar and the two type
        // lists.
        setActionBarTitle();
        setContentView(R.layout.rce_activity_selected_contact);

        // Created only after the title is set; onBackClick reads it, so it must exist before any
        // back navigation.
        removedList = new ArrayList<>();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new SelectedContactAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackClick() {
        // With no removals the default back handling runs and no result is set here.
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
        // Routes the system back key through the same result logic as the action-bar back button.
        onBackClick();
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);

        this.actionBar = actionBar;
        actionBar.setOptionVisible(View.GONE);
        actionBar.setBackDrawable(getResources().getDrawable(R.drawable.comm_ic_opt_back));
    }

    /**
     * Three title cases: groups 0 and 3 staff shows only the contact count (also when both are 0),
     * staff 0 and 2 groups uses the group-only plural, and 3 staff with 2 groups joins the contact
     * string and the group plural.
     */
    private void setActionBarTitle() {
        int staffCnt = staffModelList.size();
        int groupCnt = groupModelList.size();
        if (groupCnt == 0) {
            actionBar.setTitle(getString(R.string.rce_selected_contacts_count, staffCnt));
        } else if (staffCnt == 0) {
            actionBar.setTitle(getResources().getQuantityString(R.plurals.rce_selected_only_group, groupCnt, groupCnt));
        } else {
            String countTitle =
                    getString(R.string.rce_selected_contacts_count, staffCnt)
                            + getResources().getQuantityString(R.plurals.rce_selected_groups_count, groupCnt, groupCnt);
            actionBar.setTitle(countTitle);
        }
    }

    private class SelectedContactAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemViewType(int position) {
            // Only one row type exists; the layout id doubles as the view type, and
            // onCreateViewHolder inflates it directly.
            return R.layout.rce_image_list_item;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false);
            return new SelectedContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final SelectedContactViewHolder viewHolder = (SelectedContactViewHolder) holder;
            viewHolder.update(position);
        }

        @Override
        public int getItemCount() {
            return contactModelList.size();
        }
    }

    private class SelectedContactViewHolder extends RecyclerView.ViewHolder {
        private TextView titleTextView;
        private TextView detailTextView;
        private CheckBox checkBox;
        private ImageView portraitImageView;
        private TextView deleteTextView;
        private TextView departIcon;

        SelectedContactViewHolder(View view) {
            super(view);
            portraitImageView = view.findViewById(R.id.rce_portrait);
            checkBox = view.findViewById(R.id.rce_checkbox);
            titleTextView = view.findViewById(R.id.rce_title);
            detailTextView = view.findViewById(R.id.rce_detail);
            departIcon = view.findViewById(R.id.my_group_type);
            deleteTextView = view.findViewById(R.id.rce_delete);
            deleteTextView.setOnClickListener(
                    new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View view) {
                            // getAdapterPosition returns -1 while the holder is not bound to a
                            // valid position, and the check skips that case so nothing is removed
                            // twice or out of range.
                            int position = getAdapterPosition();
                            if (position >= 0) {
                                SelectedContactInfo model = contactModelList.get(position);
                                // The entry is removed from the combined list and, by its
                                // conversation type, from the matching per-type list, so the
                                // counts below match what remains on screen.
                                contactModelList.remove(model);
                                removedList.add(model.getId());

                                Conversation.ConversationType conversationType = model.getConversationType();
                                if (conversationType == Conversation.ConversationType.PRIVATE) {
                                    staffModelList.remove(model);
                                } else if (conversationType == Conversation.ConversationType.GROUP) {
                                    groupModelList.remove(model);
                                }

                                // notifyItemRemoved rather than a full refresh animates just this
                                // row; positions of later rows shift down by one.
                                adapter.notifyItemRemoved(position);

                                // Same three title cases as setActionBarTitle, recomputed from the
                                // reduced lists.
                                int staffCnt = staffModelList.size();
                                int groupCnt = groupModelList.size();
                                if (groupCnt == 0) {
                                    actionBar.setTitle(getString(R.string.rce_selected_contacts_count, staffCnt));
                                } else if (staffCnt == 0) {
                                    actionBar.setTitle(
                                            getResources()
                                                    .getQuantityString(
                                                            R.plurals.rce_selected_only_group, groupCnt, groupCnt));
                                } else {
                                    String countTitle =
                                            getString(R.string.rce_selected_contacts_count, staffCnt)
                                                    + getResources()
                                                    .getQuantityString(R.plurals.rce_selected_groups_count, groupCnt, groupCnt);
                                    actionBar.setTitle(countTitle);
                                }
                            }
                        }
                    });
        }

        void update(int position) {
            final SelectedContactInfo model = contactModelList.get(position);

            // Every bind resets visibilities, since holders are reused: no checkbox or detail
            // line, delete always shown.
            titleTextView.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
            detailTextView.setVisibility(View.GONE);
            deleteTextView.setVisibility(View.VISIBLE);

            portraitImageView.setVisibility(View.VISIBLE);
            if (model != null) {
                String portrait = model.getPortraitUrl();
                // An empty portrait falls back by type: PRIVATE gets a generated default avatar
                // from name and id, GROUP gets the local group portrait path; any other type, or a
                // fallback that is still empty, loads no image.
                if (TextUtils.isEmpty(portrait) && model.getConversationType() == Conversation.ConversationType.PRIVATE) {
                    portrait =
                            DefaultPortraitGenerate.generateDefaultAvatar(model.getName(), model.getId(), -1);
                } else if (TextUtils.isEmpty(portrait) && model.getConversationType() == Conversation.ConversationType.GROUP) {
                    portrait = PortraitUtils.getGroupLocalPortrait(model.getId());
                }

                if (!TextUtils.isEmpty(portrait)) {
                    GlideKitImageEngine.getInstance()
                            .loadCircleGroupPortraitImage(
                                    portraitImageView.getContext(), portrait, portraitImageView);
                }

                titleTextView.setText(model.getName());
            }

            // departIcon starts hidden on every bind and only DEPARTMENT, COMPANY and ALL make it
            // visible; a null type keeps it hidden.
            GroupType groupType = model.getGroupType();
            departIcon.setVisibility(View.GONE);

            if (groupType != null) {
                if (GroupType.DEPARTMENT.equals(groupType)) {
                    departIcon.setVisibility(View.VISIBLE);
                    departIcon.setText(cn.rongcloud.contact.R.string.rce_group_tag_department);
                    departIcon.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_depart);
                    departIcon.setTextColor(
                            ContextCompat.getColor(
                                    departIcon.getContext(), cn.rongcloud.contact.R.color.color_tag_button_depart));
                } else if (GroupType.COMPANY.equals(groupType)) {
                    departIcon.setVisibility(View.VISIBLE);
                    departIcon.setText(cn.rongcloud.contact.R.string.rce_group_tag_company);
                    departIcon.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_depart);
                    departIcon.setTextColor(
                            ContextCompat.getColor(
                                    departIcon.getContext(), cn.rongcloud.contact.R.color.color_tag_button_depart));
                } else if (GroupType.ALL.equals(groupType)) {
                    departIcon.setVisibility(View.VISIBLE);
                    departIcon.setText(cn.rongcloud.contact.R.string.rce_group_tag_all);
                    departIcon.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_all);
                    departIcon.setTextColor(
                            ContextCompat.getColor(
                                    departIcon.getContext(), cn.rongcloud.contact.R.color.color_tag_button_all));
                } else if (GroupType.CUSTOM.equals(groupType)) {
                    // CUSTOM is styled like the other tags, but the visibility call at the end of
                    // this branch keeps it hidden.
                    departIcon.setText(cn.rongcloud.contact.R.string.rce_group_tag_self);
                    departIcon.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_self);
                    departIcon.setTextColor(
                            ContextCompat.getColor(
                                    departIcon.getContext(), cn.rongcloud.contact.R.color.color_tag_button_self));
                    departIcon.setVisibility(View.GONE);
                } else {
                    departIcon.setVisibility(View.GONE);
                }
            }
        }
    }
}
