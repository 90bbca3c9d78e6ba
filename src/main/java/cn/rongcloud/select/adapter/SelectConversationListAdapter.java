/*
 * Shows a RecyclerView list of recent conversations, both private chats and groups, mixed with
 * divider rows, for a picker screen. Each model's class picks a layout id that also serves as the
 * view type, onCreateViewHolder inflates that id into the matching holder, and onBindViewHolder
 * sets the bottom separator's visibility before calling the holder's update. Binding loads the
 * portrait, fills a missing portrait and name from the user data cache by writing them back into
 * the model, and sets the group tag and member count. When isMulti is on, it also draws a check
 * mark whose state comes from the model or from PickManager.
 */
package cn.rongcloud.select.adapter;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.contact.R;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.select.model.DividerModel;
import cn.rongcloud.select.model.ListItemModel;
import cn.rongcloud.select.model.RecentContactModel;

import com.brivario.teamslib.config.CommonExtendDataUtil;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RongUtils;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class SelectConversationListAdapter extends RecyclerView.Adapter {

    private Activity activity;
    /**
     * Rows in display order, shared by the view-type lookup, the last-row check in
     * onBindViewHolder and each holder's update.
     */
    private List<ListItemModel> modelList;
    private boolean isMulti;
    private boolean isOpenWaterMark;

    public SelectConversationListAdapter(Activity activity) {
        this.activity = activity;
        this.modelList = new ArrayList<>();
        // Read once here, so toggling the watermark feature later does not affect an existing
        // adapter.
        isOpenWaterMark = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type and is inflated directly in onCreateViewHolder; a
        // model of any other class falls back to the default view type.
        ListItemModel listItemModel = modelList.get(position);
        if (listItemModel instanceof DividerModel) {
            return R.layout.rce_item_conversation_divider;
        } else if (listItemModel instanceof RecentContactModel) {
            return R.layout.rce_check_contact_item;
        } else {
            return super.getItemViewType(position);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        RecyclerView.ViewHolder holder = null;
        if (viewType == R.layout.rce_item_conversation_divider) {
            holder = new DividerViewHolder(itemView);
        } else if (viewType == R.layout.rce_check_contact_item) {
            holder = new RecentContactViewHolder(itemView);
        }
        // With the watermark feature on, contact rows get a transparent hover selector as their
        // background, while divider rows keep their inflated background.
        if (isOpenWaterMark && !(holder instanceof DividerViewHolder)) {
            holder.itemView.setBackground(activity.getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // This runs on every bind so recycled rows get the right state; with 5 rows, only position
        // 4 hides the separator and positions 0 to 3 show it.
        if (holder instanceof RecentContactViewHolder) {
            // hide the divider under the last item
            ((RecentContactViewHolder) holder).rceDivider.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
        }
        // Every holder created here extends ItemViewHolder, so the cast routes binding to the
        // row's own update.
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        itemViewHolder.update(position);
    }

    @Override
    public int getItemCount() {
        // A null list, which setModelList(null) allows, counts as empty.
        return modelList != null ? modelList.size() : 0;
    }

    public abstract class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public abstract void update(int position);
    }

    /**
     * Row for one RecentContactModel, showing a circular portrait, the name with an optional
     * member count, a group tag and a check mark.
     */
    public class RecentContactViewHolder extends ItemViewHolder {

        private ImageView checkBox;
        private ImageView portraitImageView;
        private TextView nameTextView;
        /**
         * A TextView whose text, background and color update sets according to the group type.
         */
        private TextView departIconImage;
        /**
         * Separator at the bottom of the row; onBindViewHolder shows it on every row except the
         * last.
         */
        private View rceDivider;
        private View view;

        public RecentContactViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.check_iv);
            portraitImageView = itemView.findViewById(R.id.rce_portrait);
            nameTextView = itemView.findViewById(R.id.rce_title);
            departIconImage = itemView.findViewById(R.id.rce_depart_icon);
            rceDivider = itemView.findViewById(R.id.rce_divider);
            View deleteButton = itemView.findViewById(R.id.rce_delete);
            // The delete button is hidden and never shown again; the check mark starts hidden and
            // update shows it only in multi-select mode.
            deleteButton.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            view = itemView;
        }

        @Override
        public void update(int position) {
            //如果id是文件小助手，显示文件助手头像
            RecentContactModel model = (RecentContactModel) modelList.get(position);
            // The portrait comes from one of three paths: the file transfer robot id always gets a
            // bundled drawable whatever the model holds, a model with no portrait URI is filled
            // from the cache, and any other model loads its own URI.
            final String iconUri = model.getPortraitUri();
            if(TextUtils.equals(model.getId(),FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                Uri uriFromDrawableRes = RongUtils.getUriFromDrawableRes(BaseApplication.application, io.rong.imkit.R.drawable.qf_ic_file_transfer);
                RongConfigCenter.featureConfig().getKitImageEngine().loadCircleImage(portraitImageView.getContext(),
                        uriFromDrawableRes,
                        model.getDefaultIcon(), portraitImageView);
            }else if (TextUtils.isEmpty(iconUri)) {
                // Group conversations are looked up in the group cache and every other type in the
                // staff cache; on a cache miss the model is left unchanged.
                if (model.getConversationType() == Conversation.ConversationType.GROUP) {
                    GroupInfo groupInfo = UserDataCacheManager.getInstance().getGroupInfo(model.getId());
                    if (groupInfo != null) {
                        // Writing cached data back into the model means the name, group type and
                        // member count used below come from the cache. A later bind of the same
                        // model takes the direct-URI path when the cached URL is not empty.
                        model.setPortraitUri(groupInfo.getPortraitUrl());
                        model.setName(groupInfo.getName());
                        model.setGroupType(groupInfo.getType());
                        model.setGroupMembersCount(groupInfo.getMemberCnt());
                        RongConfigCenter.featureConfig().getKitImageEngine().loadCircleImage(portraitImageView.getContext(), groupInfo.getPortraitUrl(),
                                model.getDefaultIcon(), portraitImageView);
                    }
                } else {
                    StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(model.getId());
                    if (staffInfo != null) {
                        model.setPortraitUri(staffInfo.getPortraitUrl());
                        model.setName(staffInfo.getName());
                        RongConfigCenter.featureConfig().getKitImageEngine().loadCircleImage(portraitImageView.getContext(), staffInfo.getPortraitUrl(),
                                model.getDefaultIcon(), portraitImageView);
                    }
                }
            } else {
                RongConfigCenter.featureConfig().getKitImageEngine().loadCircleImage(portraitImageView.getContext(), model.getPortraitUri(), model.getDefaultIcon(),
                        portraitImageView);
            }

            final String name = model.getName();
            final GroupType type = model.getGroupType();
            // For custom groups the tag is styled but then hidden. The member count is appended
            // unless CommonExtendDataUtil filters this group id: a group named Team with 5 members
            // shows Team(5), and with a count of 0 it shows just Team.
            if (model.getGroupType() != null && model.getGroupType() == GroupType.CUSTOM) {
                departIconImage.setText(R.string.rce_group_tag_self);
                departIconImage.setBackgroundResource(R.drawable.rce_tag_button_shape_self);
                departIconImage.setTextColor(ContextCompat.getColor(departIconImage.getContext(), R.color.color_tag_button_self));
                departIconImage.setVisibility(View.GONE);
                if (CommonExtendDataUtil.getInstance().shouldGroupFilter(model.getId())) {
                    nameTextView.setText(name);
                } else {
                    final int count = model.getGroupMembersCount();
                    if (count != 0) {
                        nameTextView.setText(name + "(" + count + ")");
                    } else {
                        nameTextView.setText(name);
                    }
                }
            } else {
                nameTextView.setText(model.getName());
                // The tag is hidden first so a recycled row drops a tag left from an earlier bind;
                // only department, company and all-type groups turn it back on, and every other
                // type leaves it hidden.
                departIconImage.setVisibility(View.GONE);
                if (GroupType.DEPARTMENT.equals(type)) {
                    departIconImage.setVisibility(View.VISIBLE);
                    departIconImage.setText(R.string.rce_group_tag_department);
                    departIconImage.setBackgroundResource(R.drawable.rce_tag_button_shape_depart);
                    departIconImage.setTextColor(ContextCompat.getColor(departIconImage.getContext(), R.color.color_tag_button_depart));
                    departIconImage.setVisibility(View.VISIBLE);
                } else if (GroupType.COMPANY.equals(type)) {
                    departIconImage.setVisibility(View.VISIBLE);
                    departIconImage.setText(R.string.rce_group_tag_company);
                    departIconImage.setBackgroundResource(R.drawable.rce_tag_button_shape_depart);
                    departIconImage.setTextColor(ContextCompat.getColor(departIconImage.getContext(), R.color.color_tag_button_depart));
                    departIconImage.setVisibility(View.VISIBLE);
                } else if (GroupType.ALL.equals(type)) {
                    departIconImage.setVisibility(View.VISIBLE);
                    departIconImage.setText(R.string.rce_group_tag_all);
                    departIconImage.setBackgroundResource(R.drawable.rce_tag_button_shape_all);
                    departIconImage.setTextColor(ContextCompat.getColor(departIconImage.getContext(), R.color.color_tag_button_all));
                    departIconImage.setVisibility(View.VISIBLE);
                }
            }

            // The name is stored as the row view's tag, so a click listener can read it from the
            // clicked view.
            view.setTag(name);
            // The click handler comes from the model, so what a tap does is decided by whoever
            // built the list.
            view.setOnClickListener(model.getListener());

            if (isMulti) {
                checkBox.setVisibility(View.VISIBLE);
                // A model flagged as checked takes precedence over PickManager's view of the
                // selection.
                if (model.isChecked()) {
                    updateCheckBox(CheckStatus.CHECKED);
                } else {
                    // Private chats are looked up by staff status and every other conversation
                    // type by group status, both keyed by the conversation id.
                    CheckStatus checkStatus = model.getConversationType() == Conversation.ConversationType.PRIVATE ?
                            PickManager.getInstance().getStaffCheckStatus(model.getId()) : PickManager.getInstance().getGroupCheckStatus(model.getId());
                    updateCheckBox(checkStatus);
                }
            } else {
                checkBox.setVisibility(View.GONE);
            }
        }

        private void updateCheckBox(CheckStatus checkStatus) {
            // Clickability is reset first because holders are recycled, and an earlier
            // UN_CHECKABLE or unknown status would otherwise leave the row unclickable.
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
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_full_gray_light);
                    break;
                // Any status not listed above uses the unchecked image and also blocks clicks.
                default:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_full_gray_light);
                    view.setClickable(false);
                    break;
            }
        }
    }

    public class DividerViewHolder extends ItemViewHolder {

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
