/*
 * A RecyclerView adapter that lists groups as forward targets, one row per ForwardGroupModel,
 * showing portrait, name, member count, an optional group-type tag and an optional check mark.
 * setModelList swaps in the backing list and redraws, and every bind reads that list through
 * ForwardGroupViewHolder.update. A missing portrait is generated asynchronously through GroupTask
 * and written back onto the model, so later binds load it directly. Row taps are not handled here
 * but passed straight to each model's own click listener, and the watermark flag is read once when
 * the adapter is built.
 */
package cn.rongcloud.rce.kit.ui.forward;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.rce.kit.R;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ForwardSelectGroupAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Read once in the constructor; later changes to the feature configuration do not reach an
     * adapter that already exists.
     */
    private boolean isOpenWaterMark;
    /**
     * Owned list whose positions are the adapter positions; getModelList hands out this same
     * instance, so a caller that changes it must trigger a notify itself.
     */
    private List<ForwardGroupModel> modelList;

    public ForwardSelectGroupAdapter(Context context) {
        this.context = context;
        modelList = new ArrayList<>();
        isOpenWaterMark =
                FeatureConfigManager.getInstance()
                        .getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view =
                LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.rce_image_list_item, viewGroup, false);

        RecyclerView.ViewHolder holder = new ForwardGroupViewHolder(view);
        if (isOpenWaterMark) {
            if (holder instanceof ForwardGroupViewHolder) {
                // With the flag on, the layout's own item background is replaced by the
                // transparent hover selector; with it off the inflated background stays.
                holder.itemView.setBackground(
                        context.getResources()
                                .getDrawable(R.drawable.rce_selector_item_hover_transparent));
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ForwardGroupViewHolder) {
            ForwardGroupViewHolder ForwardGroupViewHolder = (ForwardGroupViewHolder) holder;
            // Binding is fully delegated to the holder, which looks the model up again by position
            // in modelList.
            ForwardGroupViewHolder.update(position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list passed to setModelList would make this throw NullPointerException.
        return modelList.size();
    }

    public List<ForwardGroupModel> getModelList() {
        return modelList;
    }

    public void setModelList(List<ForwardGroupModel> modelList) {
        // Keeps the caller's list reference rather than copying it, and notifyDataSetChanged
        // rebinds every visible row against it.
        this.modelList = modelList;
        notifyDataSetChanged();
    }

    public class ForwardGroupViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;
        private ImageView portraitImageView;
        private TextView nameTextView;
        private TextView detailTextView;
        private TextView imgGroupType;
        private View view;
        /**
         * The model this holder shows at the moment; the portrait callback compares against it to
         * tell whether the holder was recycled while the portrait was being generated.
         */
        private ForwardGroupModel boundModel;

        public ForwardGroupViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.rce_checkbox);
            portraitImageView = view.findViewById(R.id.rce_portrait);
            nameTextView = view.findViewById(R.id.rce_title);
            detailTextView = view.findViewById(R.id.rce_detail);
            imgGroupType = view.findViewById(R.id.my_group_type);

            // The delete control is never used in this list; the checkbox starts hidden and update
            // shows it again only for multi-select models.
            view.findViewById(R.id.rce_delete).setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);

            this.view = view;
        }

        public void update(int position) {
            // position must lie within modelList, otherwise get throws IndexOutOfBoundsException.
            final ForwardGroupModel model = modelList.get(position);
            boundModel = model;

            // When GroupTask reports no portrait at the model's URI, a portrait is generated by
            // group id; this branch loads nothing right away and the image appears only once the
            // callback runs.
            if (!GroupTask.getInstance().isGroupPortraitExist(model.getPortraitUri())) {
                GroupTask.getInstance()
                        .generateAndRefreshGroupPortrait(
                                model.getId(),
                                new SimpleResultCallback<Uri>() {
                                    @Override
                                    public void onSuccessOnUiThread(Uri uri) {
                                        // Reference comparison: if the holder has since been bound
                                        // to another row, the image is not loaded, so a late
                                        // result cannot land on the wrong row.
                                        if (boundModel == model) {
                                            GlideKitImageEngine.getInstance()
                                                    .loadCirclePortraitImage(
                                                            portraitImageView.getContext(),
                                                            uri.getPath(),
                                                            portraitImageView);
                                        }
                                        // Runs even when the holder moved on, so the next bind of
                                        // this model finds the portrait and takes the direct-load
                                        // branch; the view is loaded from uri.getPath() while the
                                        // model stores the full uri.toString().
                                        model.setPortraitUri(uri.toString());
                                    }
                                });
            } else {
                // The model's default icon resource is passed alongside the URI for the image
                // engine to use in place of the portrait.
                GlideKitImageEngine.getInstance()
                        .loadCircleImage(
                                portraitImageView.getContext(),
                                model.getPortraitUri(),
                                model.getDefaultIcon(),
                                portraitImageView);
            }

            // Cuts the name at the first "(": "Sales (12)" shows as "Sales " with the trailing
            // space kept, and "A(b)(c)" shows as "A"; a null name throws here.
            if (model.getName().contains("(")) {
                nameTextView.setText(
                        model.getName().substring(0, model.getName().indexOf("(")));
            } else {
                nameTextView.setText(model.getName());
            }

            // The member count comes from memberCnt, which stays 0 unless setMemberCnt was called,
            // since no constructor sets it.
            detailTextView.setText(
                    String.format(
                            itemView.getContext().getString(R.string.rce_member_count),
                            model.getMemberCnt()));

            // Holders are recycled, so every branch below sets visibility explicitly; DEPARTMENT
            // and COMPANY share the department style with different text, ALL has its own style,
            // and null or any other value hides the tag.
            GroupType groupType = model.getGroupType();
            if (GroupType.DEPARTMENT.equals(groupType)) {
                imgGroupType.setVisibility(View.VISIBLE);
                imgGroupType.setText(cn.rongcloud.contact.R.string.rce_group_tag_department);
                imgGroupType.setBackgroundResource(
                        cn.rongcloud.contact.R.drawable.rce_tag_button_shape_depart);
                imgGroupType.setTextColor(
                        ContextCompat.getColor(
                                imgGroupType.getContext(), cn.rongcloud.contact.R.color.color_tag_button_depart));
            } else if (GroupType.COMPANY.equals(groupType)) {
                imgGroupType.setVisibility(View.VISIBLE);
                imgGroupType.setText(cn.rongcloud.contact.R.string.rce_group_tag_company);
                imgGroupType.setBackgroundResource(
                        cn.rongcloud.contact.R.drawable.rce_tag_button_shape_depart);
                imgGroupType.setTextColor(
                        ContextCompat.getColor(
                                imgGroupType.getContext(), cn.rongcloud.contact.R.color.color_tag_button_depart));
            } else if (GroupType.ALL.equals(groupType)) {
                imgGroupType.setVisibility(View.VISIBLE);
                imgGroupType.setText(cn.rongcloud.contact.R.string.rce_group_tag_all);
                imgGroupType.setBackgroundResource(
                        cn.rongcloud.contact.R.drawable.rce_tag_button_shape_all);
                imgGroupType.setTextColor(
                        ContextCompat.getColor(
                                imgGroupType.getContext(), cn.rongcloud.contact.R.color.color_tag_button_all));
            } else if (GroupType.CUSTOM.equals(groupType)) {
                // The CUSTOM tag gets its text and colours, but the visibility set at the end of
                // this branch leaves it hidden.
                imgGroupType.setText(cn.rongcloud.contact.R.string.rce_group_tag_self);
                imgGroupType.setBackgroundResource(
                        cn.rongcloud.contact.R.drawable.rce_tag_button_shape_self);
                imgGroupType.setTextColor(
                        ContextCompat.getColor(
                                imgGroupType.getContext(), cn.rongcloud.contact.R.color.color_tag_button_self));
                imgGroupType.setVisibility(View.GONE);
            } else {
                imgGroupType.setVisibility(View.GONE);
            }

            // A model built with the three-argument constructor has no listener, so its row gets
            // null here.
            view.setOnClickListener(model.getListener());
            // The check state is drawn by swapping the checkbox background between full and empty
            // icons, not through the CheckBox checked state.
            if (model.isMulti) {
                checkBox.setVisibility(View.VISIBLE);
                if (model.isChecked()) {
                    checkBox.setBackgroundResource(R.drawable.comm_ic_checkbox_full);
                } else {
                    checkBox.setBackgroundResource(R.drawable.comm_ic_checkbox_none);
                }
            } else {
                checkBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plain row model; isMulti and isChecked start false, and groupType, memberCnt and
     * conversationType keep their defaults until set, which the binding code treats as no tag and
     * zero members.
     */
    public static class ForwardGroupModel {
        private String id;
        private String name;
        private String portraitUri;
        private int memberCnt;
        private int defaultIcon;
        private boolean isMulti = false;
        private boolean isChecked = false;
        private View.OnClickListener listener;
        private GroupType groupType;
        private Conversation.ConversationType conversationType;

        public ForwardGroupModel() {
        }

        /**
         * Sets every field except memberCnt, groupType and the two flags.
         */
        public ForwardGroupModel(
                String id,
                String name,
                String portraitUri,
                int defaultIcon,
                Conversation.ConversationType conversationType,
                View.OnClickListener listener) {
            this.id = id;
            this.name = name;
            this.portraitUri = portraitUri;
            this.defaultIcon = defaultIcon;
            this.conversationType = conversationType;
            this.listener = listener;
        }

        /**
         * Leaves defaultIcon at 0 and listener and conversationType null.
         */
        public ForwardGroupModel(String id, String name, String portraitUri) {
            this.id = id;
            this.name = name;
            this.portraitUri = portraitUri;
        }

        public int getDefaultIcon() {
            return defaultIcon;
        }

        public void setDefaultIcon(int defaultIcon) {
            this.defaultIcon = defaultIcon;
        }

        public boolean isMulti() {
            return isMulti;
        }

        public void setMulti(boolean multi) {
            this.isMulti = multi;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            this.isChecked = checked;
        }

        public Conversation.ConversationType getConversationType() {
            return conversationType;
        }

        public void setConversationType(Conversation.ConversationType conversationType) {
            this.conversationType = conversationType;
        }

        public GroupType getGroupType() {
            return groupType;
        }

        public void setGroupType(GroupType groupType) {
            this.groupType = groupType;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPortraitUri() {
            return portraitUri;
        }

        /**
         * Also called from the portrait callback in update, after a portrait has been generated,
         * with the generated URI.
         */
        public void setPortraitUri(String portraitUri) {
            this.portraitUri = portraitUri;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getMemberCnt() {
            return memberCnt;
        }

        public void setMemberCnt(int memberCnt) {
            this.memberCnt = memberCnt;
        }

        public View.OnClickListener getListener() {
            return listener;
        }

        public void setListener(View.OnClickListener listener) {
            this.listener = listener;
        }
    }
}
