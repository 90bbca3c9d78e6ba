/*
 * Feeds a RecyclerView with a mixed list of rows for choosing forward targets: divider rows, plain
 * select rows that run a caller-supplied click listener, and recent-contact rows that show a
 * portrait, a name, a group tag and an optional checkbox. Each row's model class picks its layout,
 * and that layout id doubles as the view type, so onCreateViewHolder can inflate it directly and
 * build the matching holder. Binding is delegated to each holder's update, which reads the shared
 * model list by position. The owning ForwardActivity supplies resources and the multi-select
 * state, and a single item-click listener receives tapped contacts.
 */
package cn.rongcloud.rce.kit.ui.forward;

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
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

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

public class ForwardAdapter extends RecyclerView.Adapter {

    /**
     * Live list shared with callers through getModelList and setModelList; every holder reads it
     * by adapter position, so it must match what the RecyclerView was last told about.
     */
    private List<ListItemModel> modelList;
    private ForwardActivity activity;
    /**
     * Read once at construction; a later change to the feature flag does not affect an adapter
     * that already exists.
     */
    private boolean isOpenWaterMark;

    private OnItemClickListener onItemClickListener;

    public ForwardAdapter(ForwardActivity activity) {
        this.activity = activity;
        this.modelList = new ArrayList<>();
        isOpenWaterMark = FeatureConfigManager.getInstance()
            .getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    /**
     * Returns a layout resource id as the view type, chosen by the model's runtime class:
     * DividerModel, SelectModel and RecentContactModel each map to their own layout.
     */
    @Override
    public int getItemViewType(int position) {
        ListItemModel model = modelList.get(position);
        if (model instanceof DividerModel) return R.layout.rce_item_conversation_divider;
        else if (model instanceof SelectModel) return R.layout.rce_item_conversation_select;
        else if (model instanceof RecentContactModel) return R.layout.rce_check_contact_item;
        return super.getItemViewType(position);
    }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is the layout id from getItemViewType, so it is inflated as is, using
        // parent only for layout params and not attaching to it.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        RecyclerView.ViewHolder holder = null;
        if (viewType == R.layout.rce_item_conversation_divider) {
            holder = new DividerViewHolder(view);
        } else if (viewType == R.layout.rce_item_conversation_select) {
            holder = new SelectContactViewHolder(view);
        } else if (viewType == R.layout.rce_check_contact_item) {
            holder = new RecentContactViewHolder(view);
        }
        // With the watermark feature on, selectable rows get a transparent hover selector in place
        // of their layout background; divider rows keep theirs.
        if (isOpenWaterMark && !(holder instanceof DividerViewHolder)) {
            holder.itemView.setBackground(
                activity.getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every holder created here extends ItemViewHolder, so the cast holds, and the row fills
        // itself from modelList at this position.
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        itemViewHolder.update(position);
        // Rows whose layout has an rce_divider view hide it on the last item only; with 5 items,
        // position 4 hides it and positions 0 to 3 show it. A list change that moves the last
        // position therefore needs the previous last row rebound too.
        if (itemViewHolder.rceDivider != null) {
            itemViewHolder.rceDivider.setVisibility(
                position == (getItemCount() - 1) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return modelList != null ? modelList.size() : 0;
    }

    /**
     * Returns the same list the adapter reads, not a copy; edits made through it change what rows
     * bind to.
     */
    public List<ListItemModel> getModelList() {
        return modelList;
    }

    /**
     * Only swaps the reference and makes no notify call, so the caller has to tell the
     * RecyclerView that the data changed.
     */
    public void setModelList(List<ListItemModel> modelList) {
        this.modelList = modelList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Receives the tapped recent-contact model; select rows run their own listener instead.
     */
    public interface OnItemClickListener {
        void onItemClick(RecentContactModel model);
    }

    /**
     * Base row model; the id field is package-visible so subclasses in this file set it directly.
     */
    public static class ListItemModel {
        String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * Marker type with no data; only its class matters, because getItemViewType maps it to the
     * divider layout.
     */
    public static class DividerModel extends ListItemModel {

    }

    /**
     * Action row: on bind the name is shown as the title and the listener is attached straight to
     * the whole row.
     */
    public static class SelectModel extends ListItemModel {
        private String name;
        private View.OnClickListener listener;

        public SelectModel() {
        }

        public SelectModel(String name, View.OnClickListener listener) {
            this.name = name;
            this.listener = listener;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public View.OnClickListener getListener() {
            return listener;
        }

        public void setListener(View.OnClickListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Row model for a conversation target. portraitUri and name may start empty and are filled
     * from the user data cache on the first bind that finds them; isChecked drives the checkbox in
     * multi-select mode.
     */
    public static class RecentContactModel extends ListItemModel {
        private String portraitUri;
        private String name;
        private GroupType groupType;
        private int defaultIcon;
        /**
         * Stays -1 until setSex is called; nothing in this file reads it.
         */
        private int sex = -1;
        /**
         * Stored only; the holder routes taps to the adapter's OnItemClickListener, not to this
         * listener.
         */
        private View.OnClickListener listener;
        private Conversation.ConversationType conversationType;
        private boolean isChecked = false;

        public RecentContactModel() {
        }

        /**
         * Takes defaultIcon as given; unlike setConversationType, it does not derive the
         * placeholder from the type.
         */
        public RecentContactModel(String id, String name, String portraitUri, int defaultIcon,
            Conversation.ConversationType conversationType, View.OnClickListener listener) {
            this.id = id;
            this.name = name;
            this.portraitUri = portraitUri;
            this.defaultIcon = defaultIcon;
            this.conversationType = conversationType;
            this.listener = listener;
        }

        public int getSex() {
            return sex;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public String getPortraitUri() {
            return portraitUri;
        }

        public void setPortraitUri(String portraitUri) {
            this.portraitUri = portraitUri;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getDefaultIcon() {
            return defaultIcon;
        }

        public void setDefaultIcon(int defaultIcon) {
            this.defaultIcon = defaultIcon;
        }

        public View.OnClickListener getListener() {
            return listener;
        }

        public void setListener(View.OnClickListener listener) {
            this.listener = listener;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }

        public Conversation.ConversationType getConversationType() {
            return conversationType;
        }

        /**
         * Also resets defaultIcon: GROUP gets the group placeholder and any other type the person
         * placeholder. Because equals is called on the argument, it must not be null.
         */
        public void setConversationType(Conversation.ConversationType conversationType) {
            this.conversationType = conversationType;
            this.defaultIcon =
                conversationType.equals(Conversation.ConversationType.GROUP) ? R.drawable.comm_default_group_portrait : R.drawable.comm_default_portrait;
        }

        public GroupType getGroupType() {
            return groupType;
        }

        public void setGroupType(GroupType groupType) {
            this.groupType = groupType;
        }
    }

    /**
     * Base holder, non-static so subclasses can read modelList, activity and the click listener.
     * rceDivider is null when the row layout has no view with that id, which onBindViewHolder
     * checks before toggling it.
     */
    public abstract class ItemViewHolder extends RecyclerView.ViewHolder {
        private View rceDivider;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            rceDivider = itemView.findViewById(R.id.rce_divider);
        }

        public abstract void update(int pos);
    }

    /**
     * Divider rows have no data to bind.
     */
    public class DividerViewHolder extends ItemViewHolder {
        public DividerViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void update(int pos) {

        }
    }

    /**
     * Shows one RecentContactModel. The delete view and the checkbox are hidden once at creation,
     * and update shows the checkbox again only in multi-select mode.
     */
    public class RecentContactViewHolder extends ItemViewHolder {

        private TextView nameTextView;
        private ImageView portraitImageView;
        private ImageView checkBox;
        private View view;
        private TextView departIconImage;

        public RecentContactViewHolder(@NonNull View itemView) {
            super(itemView);
            this.checkBox = itemView.findViewById(R.id.check_iv);
            this.portraitImageView = itemView.findViewById(R.id.rce_portrait);
            this.nameTextView = itemView.findViewById(R.id.rce_title);
            this.departIconImage = itemView.findViewById(R.id.rce_depart_icon);
            itemView.findViewById(R.id.rce_delete).setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            this.view = itemView;
        }

        @Override
        public void update(int pos) {
            // The cast holds because getItemViewType routes only RecentContactModel positions to
            // this holder.
            RecentContactModel model = (RecentContactModel) modelList.get(pos);
            String portraitUri = model.getPortraitUri();
            // the file transfer robot always uses the built-in icon
            if (TextUtils.equals(model.getId(),
                FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                // The bundled drawable is turned into a Uri so it goes through the same
                // circle-image engine as remote portraits, with defaultIcon as the placeholder.
                Uri mUri = RongUtils.getUriFromDrawableRes(BaseApplication.application,
                    io.rong.imkit.R.drawable.qf_ic_file_transfer);
                RongConfigCenter.featureConfig()
                    .getKitImageEngine()
                    .loadCircleImage(portraitImageView.getContext(), mUri, model.getDefaultIcon(),
                        portraitImageView);
            } else if (TextUtils.isEmpty(portraitUri)) {
                // no stored portrait, so fill it from the local cache. On a hit, portrait and name
                // (and group type for groups) are written back into the model, so later binds take
                // the plain branch. On a miss only the placeholder is shown and the lookup repeats
                // on every bind.
                SLog.e("Teams-Log", "ForwaradAdapter",
                    "portraitUri isempty" + model.getName());
                RongConfigCenter.featureConfig()
                    .getKitImageEngine()
                    .loadCircleImage(portraitImageView.getContext(), portraitUri,
                        model.getDefaultIcon(), portraitImageView);
                // Only GROUP conversations use the group cache; every other type, private chats
                // included, is looked up as staff under the same id.
                if (model.conversationType == Conversation.ConversationType.GROUP) {
                    GroupInfo groupInfo =
                        UserDataCacheManager.getInstance().getGroupInfo(model.getId());
                    if (groupInfo != null) {
                        model.setPortraitUri(groupInfo.getPortraitUrl());
                        model.setName(groupInfo.getName());
                        model.setGroupType(groupInfo.getType());
                        RongConfigCenter.featureConfig()
                            .getKitImageEngine()
                            .loadCircleImage(portraitImageView.getContext(),
                                groupInfo.getPortraitUrl(), model.getDefaultIcon(),
                                portraitImageView);
                    }
                } else {
                    StaffInfo staffInfo =
                        UserDataCacheManager.getInstance().getStaffInfo(model.getId());
                    if (staffInfo != null) {
                        model.setPortraitUri(staffInfo.getPortraitUrl());
                        model.setName(staffInfo.getName());
                        RongConfigCenter.featureConfig()
                            .getKitImageEngine()
                            .loadCircleImage(portraitImageView.getContext(),
                                staffInfo.getPortraitUrl(), model.getDefaultIcon(),
                                portraitImageView);
                    }
                }
            } else {
                RongConfigCenter.featureConfig()
                    .getKitImageEngine()
                    .loadCircleImage(portraitImageView.getContext(), model.getPortraitUri(),
                        model.getDefaultIcon(), portraitImageView);
            }
            // An empty name clears the text, so a recycled row never keeps a previous contact's
            // name.
            if (!TextUtils.isEmpty(model.getName())) {
                nameTextView.setText(model.getName());
            } else {
                nameTextView.setText("");
            }
            // Every path ends with a visibility set, so a recycled row never keeps an old tag:
            // CUSTOM leaves it hidden, DEPARTMENT and COMPANY share the department style with
            // different text, ALL has its own style, and null or any other type stays hidden.
            GroupType groupType = model.getGroupType();
            if (model.getGroupType() != null
                && model.getGroupType() == GroupType.CUSTOM) {
                departIconImage.setText(cn.rongcloud.contact.R.string.rce_group_tag_self);
                departIconImage.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_self);
                departIconImage.setTextColor(ContextCompat.getColor(departIconImage.getContext(),
                    cn.rongcloud.contact.R.color.color_tag_button_self));
                departIconImage.setVisibility(View.GONE);
            } else {
                departIconImage.setVisibility(View.GONE);
                if (GroupType.DEPARTMENT.equals(groupType)) {
                    departIconImage.setVisibility(View.VISIBLE);
                    departIconImage.setText(cn.rongcloud.contact.R.string.rce_group_tag_department);
                    departIconImage.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_depart);
                    departIconImage.setTextColor(ContextCompat.getColor(departIconImage.getContext(),
                        cn.rongcloud.contact.R.color.color_tag_button_depart));
                    departIconImage.setVisibility(View.VISIBLE);
                } else if (GroupType.COMPANY.equals(groupType)) {
                    departIconImage.setVisibility(View.VISIBLE);
                    departIconImage.setText(cn.rongcloud.contact.R.string.rce_group_tag_company);
                    departIconImage.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_depart);
                    departIconImage.setTextColor(ContextCompat.getColor(departIconImage.getContext(),
                        cn.rongcloud.contact.R.color.color_tag_button_depart));
                    departIconImage.setVisibility(View.VISIBLE);
                } else if (GroupType.ALL.equals(groupType)) {
                    departIconImage.setVisibility(View.VISIBLE);
                    departIconImage.setText(cn.rongcloud.contact.R.string.rce_group_tag_all);
                    departIconImage.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_all);
                    departIconImage.setTextColor(ContextCompat.getColor(departIconImage.getContext(),
                        cn.rongcloud.contact.R.color.color_tag_button_all));
                    departIconImage.setVisibility(View.VISIBLE);
                }
            }
            // A fresh listener is set on each bind so it captures the model of the current
            // position; the adapter listener may be null, in which case a tap does nothing.
            view.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    if (onItemClickListener != null){
                        onItemClickListener.onItemClick(model);
                    }
                }
            });
            // Checkbox state is read from the model on each bind, so a change to isChecked shows
            // only after the row is rebound.
            if (activity.isMulti()) {
                checkBox.setVisibility(View.VISIBLE);
                if (model.isChecked()) {
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_full);
                } else {
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_none);
                }
            } else {
                checkBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a SelectModel: its name as the title and its own listener on the whole row; mainView
     * and view both hold the root view.
     */
    public class SelectContactViewHolder extends ItemViewHolder {

        private TextView nameTextView;
        private View mainView;
        private View view;

        public SelectContactViewHolder(@NonNull View itemView) {
            super(itemView);
            this.nameTextView = itemView.findViewById(R.id.tv_title);
            this.view = itemView;
            this.mainView = itemView;
        }

        @Override
        public void update(int pos) {
            SelectModel model = (SelectModel) modelList.get(pos);

            nameTextView.setText(model.getName());
            view.setOnClickListener(model.getListener());
        }
    }
}
