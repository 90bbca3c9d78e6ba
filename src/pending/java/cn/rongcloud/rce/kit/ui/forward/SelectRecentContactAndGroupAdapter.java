/*
 * A RecyclerView adapter that shows a flat list of models as either divider rows or selectable
 * contact/group rows, each row with a check state. getItemViewType maps each model class to a
 * layout resource id, and onCreateViewHolder uses that same id both to inflate the view and to
 * pick the holder. onBindViewHolder then hands contact rows their model and check state. The model
 * list is held by reference, and setModelList does not refresh the view, so a refresh has to be
 * requested separately. A contact row with no portrait starts async avatar generation; the result
 * is written back into the model and triggers a full rebind.
 */
package cn.rongcloud.rce.kit.ui.forward;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.picker.viewHolder.CheckableItemViewHolder;
import cn.rongcloud.rce.kit.R;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近聊天和分组列表的adapter
 */
public class SelectRecentContactAndGroupAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, with no copy: getModelList returns this same list, so changes made
     * through it change what the adapter shows on its next refresh.
     */
    private List<ListItemModel> modelList;
    private SelectRecentContactAndGroupActivity activity;
    /**
     * Read only once, in the constructor, so a later change to the feature config does not reach
     * an adapter that already exists.
     */
    private boolean isOpenWaterMark;

    public SelectRecentContactAndGroupAdapter(SelectRecentContactAndGroupActivity activity) {
        this.activity = activity;
        modelList = new ArrayList<>();
        isOpenWaterMark = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    /**
     * The layout resource id doubles as the view type, so onCreateViewHolder can inflate it
     * directly. Model classes other than the two checked here fall back to the superclass value.
     */
    @Override
    public int getItemViewType(int position) {
        ListItemModel model = modelList.get(position);
        if (model instanceof DividerModel) {
            return R.layout.rce_item_forward_message_divider;
        } else if (model instanceof RecentContactModel) {
            return R.layout.rce_check_contact_item_new;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        RecyclerView.ViewHolder holder = null;
        if (viewType == R.layout.rce_item_forward_message_divider) {
            holder = new DividerViewHolder(view);
        } else if (viewType == R.layout.rce_check_contact_item_new) {
            holder = new RecentContactViewHolder(view);
        }
        //只针对不是分割线的item设置背景
        if (isOpenWaterMark && !(holder instanceof DividerViewHolder)){
            holder.itemView.setBackground(activity.getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItemModel model = modelList.get(position);
        BaseItemViewHolder baseItemViewHolder = (BaseItemViewHolder) holder;
        // Only contact rows carry data to bind. The cast on the next line relies on
        // getItemViewType having paired a RecentContactModel with this holder type at the same
        // position.
        if (baseItemViewHolder instanceof RecentContactViewHolder) {
            RecentContactModel recentContactModel = (RecentContactModel) model;
            RecentContactViewHolder recentContactViewHolder = (RecentContactViewHolder) baseItemViewHolder;
            // The model's boolean is turned into the CheckStatus the holder expects, e.g. true
            // becomes CHECKED.
            if (recentContactModel.isChecked()) {
                recentContactViewHolder.update(recentContactModel, CheckStatus.CHECKED);
            } else {
                recentContactViewHolder.update(recentContactModel, CheckStatus.UN_CHECKED);
            }
        }
    }


    @Override
    public int getItemCount() {
        // This guards against a list set to null through setModelList; a null list counts as zero
        // rows.
        return modelList != null ? modelList.size() : 0;
    }

    /**
     * 获取适配器数据集合
     */
    public List<ListItemModel> getModelList() {
        return modelList;
    }

    /**
     * 设置适配器数据集合
     */
    public void setModelList(List<ListItemModel> modelList) {
        // The list is stored as given, with no copy and no notify call.
        this.modelList = modelList;
    }

    /**
     * Holds a name and a click listener. getItemViewType gives this class no dedicated view type.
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
     * One row for a conversation, either a person or a group. The holder binds its name, portrait
     * or fallback icon, check flag, group tag and click listener.
     */
    public static class RecentContactModel extends ListItemModel {
        private int defaultIcon;
        private String name;
        private View.OnClickListener listener;
        private Conversation.ConversationType conversationType;
        private String portraitUri;
        /**
         * Defaults to -1. The bind code in this adapter never reads it.
         */
        private int sex = -1;
        private boolean isChecked = false;
        private GroupType groupType;

        public RecentContactModel() {
        }

        /**
         * This constructor assigns defaultIcon directly, while setConversationType would derive it
         * from the type instead.
         */
        public RecentContactModel(String id, String name, String portraitUri, int defaultIcon, Conversation.ConversationType conversationType, View.OnClickListener listener) {
            super();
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

        public void setConversationType(Conversation.ConversationType conversationType) {
            this.conversationType = conversationType;
            // conversationType must not be null here, because equals is called on it. Any earlier
            // setDefaultIcon value is overwritten: GROUP gets the group placeholder and every
            // other type gets the person placeholder.
            if (conversationType.equals(Conversation.ConversationType.GROUP))
                this.defaultIcon = R.drawable.rc_default_group_portrait;
            else
                this.defaultIcon = R.drawable.rc_default_portrait;
        }

        public GroupType getGroupType() {
            return groupType;
        }

        public void setGroupType(GroupType groupType) {
            this.groupType = groupType;
        }
    }

    public static class DividerModel extends ListItemModel {
    }

    public static class ListItemModel {

        /**
         * Package-private, so the RecentContactModel constructor can assign it directly.
         */
        String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * Divider rows have no data, so update is left empty.
     */
    public class DividerViewHolder extends BaseItemViewHolder {

        public DividerViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void update(Object entity) {
        }
    }


    /**
     * A non-static inner class, so the avatar callback can call the enclosing adapter's
     * notifyDataSetChanged.
     */
    public class RecentContactViewHolder extends CheckableItemViewHolder<RecentContactModel> {

        private AsyncImageView portraitImageView;
        private TextView nameTextView;
        private TextView departIconImage;

        public RecentContactViewHolder(View itemView) {
            super(itemView);
            portraitImageView = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            nameTextView = (TextView) itemView.findViewById(R.id.rce_title);
            departIconImage = (TextView) itemView.findViewById(R.id.rce_depart_icon);
            // The delete control from the shared layout is hidden on every row of this list.
            itemView.findViewById(R.id.rce_delete).setVisibility(View.GONE);

        }

        @Override
        public void update(RecentContactModel model, CheckStatus status) {
            super.update(model, status);
            // With an empty portrait URI, an avatar is generated from the name and id. The
            // UI-thread callback stores the URI on the model and rebinds every row. Example: the
            // URI is "", so generation starts and setAvatar below shows defaultIcon. The callback
            // then sets the URI and notifyDataSetChanged rebinds, and this check now fails, so no
            // second request is made.
            if (TextUtils.isEmpty(model.getPortraitUri())) {
                DefaultPortraitGenerate.generateDefaultAvatarAsync(model.getName(), model.getId(),-1, new DefaultPortraitGenerate.PortraitResultCallback() {
                    @Override
                    public void onPortraitUriOnUiThread(String portraitUri) {
                        model.setPortraitUri(portraitUri);
                        notifyDataSetChanged();
                    }
                });
            }

            // Until a generated URI arrives, the empty URI means setAvatar is given defaultIcon as
            // the fallback.
            portraitImageView.setAvatar(model.getPortraitUri(), model.getDefaultIcon());

            // An empty or null name sets blank text, so a recycled row never keeps the previous
            // row's name.
            if (!TextUtils.isEmpty(model.getName())) {
                nameTextView.setText(model.getName());
            } else {
                nameTextView.setText("");
            }
            GroupType groupType = model.getGroupType();
            // CUSTOM groups get the self tag. Otherwise the tag is first hidden and then shown
            // only for DEPARTMENT, COMPANY or ALL, so a null or other type stays hidden even on a
            // recycled view.
            if (model.getGroupType() !=null && model.getGroupType() == GroupType.CUSTOM) {
                departIconImage.setText(cn.rongcloud.contact.R.string.rce_group_tag_self);
                departIconImage.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_self);
                departIconImage.setTextColor(ContextCompat.getColor(departIconImage.getContext(), cn.rongcloud.contact.R.color.color_tag_button_self));
                departIconImage.setVisibility(View.VISIBLE);
            } else {
                departIconImage.setVisibility(View.GONE);

                // DEPARTMENT and COMPANY share the department background and color and differ only
                // in their text.
                if (GroupType.DEPARTMENT.equals(groupType)) {
                    departIconImage.setVisibility(View.VISIBLE);
                    departIconImage.setText(cn.rongcloud.contact.R.string.rce_group_tag_department);
                    departIconImage.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_depart);
                    departIconImage.setTextColor(ContextCompat.getColor(departIconImage.getContext(), cn.rongcloud.contact.R.color.color_tag_button_depart));
                    departIconImage.setVisibility(View.VISIBLE);
                } else if (GroupType.COMPANY.equals(groupType)) {
                    departIconImage.setVisibility(View.VISIBLE);
                    departIconImage.setText(cn.rongcloud.contact.R.string.rce_group_tag_company);
                    departIconImage.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_depart);
                    departIconImage.setTextColor(ContextCompat.getColor(departIconImage.getContext(), cn.rongcloud.contact.R.color.color_tag_button_depart));
                    departIconImage.setVisibility(View.VISIBLE);
                } else if (GroupType.ALL.equals(groupType)) {
                    departIconImage.setVisibility(View.VISIBLE);
                    departIconImage.setText(cn.rongcloud.contact.R.string.rce_group_tag_all);
                    departIconImage.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_all);
                    departIconImage.setTextColor(ContextCompat.getColor(departIconImage.getContext(), cn.rongcloud.contact.R.color.color_tag_button_all));
                    departIconImage.setVisibility(View.VISIBLE);
                }
            }

            // The listener is replaced on every bind, so a null listener also clears one left over
            // from an earlier row.
            itemView.setOnClickListener(model.getListener());

        }


    }
}
