/*
 * Binds ItemModel rows for MyGroupActivity. Only GroupItemModel rows get a holder, which shows the
 * portrait and name and opens a group conversation on tap. For custom groups a long press offers
 * to remove the group from the list. Department, company and all-staff groups get a colored tag,
 * while custom groups may show a member count instead. Each change, whether a new list, a group
 * info update or a removal, refreshes the whole list with notifyDataSetChanged.
 */
package cn.rongcloud.contact;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teamslib.config.CommonExtendDataUtil;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.widget.dialog.OptionsPopupDialog;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;

class MyGroupAdapter extends RecyclerView.Adapter<MyGroupAdapter.ItemHolder> {
    private final MyGroupActivity activity;
    private ArrayList<ItemModel> itemModelList = new ArrayList<>();
    private boolean isShowWaterMark = false;

    public MyGroupAdapter(MyGroupActivity activity) {
        this.activity = activity;
        // Read once at construction, so later changes to the feature config don't reach an adapter
        // that already exists.
        isShowWaterMark = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    @Override
    public int getItemViewType(int position) {
        // The model's TYPE constant is used directly as the view type, for example 5 for group
        // rows.
        return itemModelList.get(position).getType();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case ItemModel.GroupItemModel.TYPE:
                View v = inflater.inflate(R.layout.rce_image_list_item, parent, false);
                return new GroupItemHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.update(position);
    }

    @Override
    public int getItemCount() {
        return itemModelList.size();
    }

    void setItemModelList(ArrayList<ItemModel> itemModelList) {
        // Keeps the caller's list by reference, so later edits made by the caller or by the remove
        // action change this same list.
        this.itemModelList = itemModelList;
        notifyDataSetChanged();
    }

    /**
     * Each holder looks up every view a row may use once. Subclasses hide the views they don't
     * need and fill in the rest in update.
     */
    abstract class ItemHolder extends RecyclerView.ViewHolder {
        protected View mainView;
        protected ImageView portrait;
        protected TextView name;
        protected TextView detail;
        protected CheckBox checkBox;
        protected TextView imgBtn;
        protected View divider;
        protected TextView groupTypeImg;

        ItemHolder(View itemView) {
            super(itemView);
            mainView = itemView;
            checkBox = itemView.findViewById(R.id.rce_checkbox);
            portrait = itemView.findViewById(R.id.rce_portrait);
            name = itemView.findViewById(R.id.rce_title);
            detail = itemView.findViewById(R.id.rce_detail);
            imgBtn = itemView.findViewById(R.id.rce_delete);
            divider = itemView.findViewById(R.id.rce_divider);
            groupTypeImg = itemView.findViewById(R.id.my_group_type);
        }

        abstract void update(int position);
    }

    void updateItem(String id, GroupInfo groupInfo) {
        // Scans every row, so all rows with a matching id are updated.
        for (ItemModel itemModel : itemModelList) {
            if (itemModel instanceof ItemModel.GroupItemModel) {
                ItemModel.GroupItemModel groupItemModel = (ItemModel.GroupItemModel) itemModel;
                // An empty or null new name keeps the old one, but the portrait URL and member
                // count are always overwritten.
                if (TextUtils.equals(id, itemModel.id)) {
                    groupItemModel.portraitUrl = groupInfo.getPortraitUrl();
                    String name = groupInfo.getName();
                    if (!TextUtils.isEmpty(name)) {
                        groupItemModel.name = name;
                    }
                    groupItemModel.memberCount = groupInfo.getMemberCnt();
                }
            }
        }
        // Refreshes even when no row matched the id.
        this.notifyDataSetChanged();
    }

    private class GroupItemHolder extends MyGroupAdapter.ItemHolder {
        /**
         * Set on every bind and read when a long press happens, so it reflects the model last
         * bound to this recycled holder.
         */
        private boolean customGroup;

        GroupItemHolder(View itemView) {
            super(itemView);
            // Hidden for all group rows. The detail view is shown again in update, but only for
            // custom groups whose member count is not filtered.
            checkBox.setVisibility(View.GONE);
            detail.setVisibility(View.GONE);
            imgBtn.setVisibility(View.GONE);
        }

        @Override
        void update(final int position) {

            final ItemModel.GroupItemModel model = (ItemModel.GroupItemModel) itemModelList.get(position);
            name.setText(model.name);
            GlideKitImageEngine.getInstance().loadCircleGroupPortraitImage(portrait.getContext(), model.portraitUrl, portrait);
            // Reset first because holders are recycled: a holder last bound to a custom group may
            // still show that group's member count.
            detail.setVisibility(View.GONE);
            detail.setText("");
            mainView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    IMTask.IMKitApi.startConversation(activity, Conversation.ConversationType.GROUP, model.id, model.name);
                }
            });
            mainView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // For groups that are not custom, the long press is consumed but does nothing,
                    // so no normal click follows it.
                    if (!customGroup) {
                        return true;
                    }
                    // The menu has a single entry, so the index passed to the listener is not
                    // checked.
                    String[] items = new String[1];
                    items[0] = v.getContext().getResources().getString(R.string.rce_options_remove_from_contacts_list);
                    OptionsPopupDialog.newInstance(v.getContext(), items)
                            .setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                                @Override
                                public void onOptionsItemClicked(int which) {
                                    // The model object is removed from the list only after
                                    // deleteFavGroup reports success. On failure the row stays.
                                    GroupTask.getInstance().deleteFavGroup(model.id, new BooleanResultCallback() {
                                        @Override
                                        public void onTrueOnUiThread() {
                                            itemModelList.remove(model);
                                            MyGroupAdapter.this.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }).show();
                    return true;
                }
            });
            GroupType type = model.groupType;
            // A null group type is handled the same way as CUSTOM.
            if (type != null && !type.equals(GroupType.CUSTOM)) {
                customGroup = false;
                groupTypeImg.setVisibility(View.VISIBLE);
                if (GroupType.DEPARTMENT.equals(type)) {
                    groupTypeImg.setText(R.string.rce_group_tag_department);
                    groupTypeImg.setBackgroundResource(R.drawable.rce_tag_button_shape_depart);
                    groupTypeImg.setTextColor(ContextCompat.getColor(groupTypeImg.getContext(), R.color.color_tag_button_depart));
                } else if (GroupType.COMPANY.equals(type)) {
                    groupTypeImg.setText(R.string.rce_group_tag_company);
                    groupTypeImg.setBackgroundResource(R.drawable.rce_tag_button_shape_depart);
                    groupTypeImg.setTextColor(ContextCompat.getColor(groupTypeImg.getContext(), R.color.color_tag_button_depart));
                } else if (GroupType.ALL.equals(type)) {
                    groupTypeImg.setText(R.string.rce_group_tag_all);
                    groupTypeImg.setBackgroundResource(R.drawable.rce_tag_button_shape_all);
                    groupTypeImg.setTextColor(ContextCompat.getColor(groupTypeImg.getContext(), R.color.color_tag_button_all));
                }
            } else {
                // The member count is shown unless CommonExtendDataUtil filters this group id. For
                // example, a memberCount of 12 is formatted into rce_member_count_plural.
                if(CommonExtendDataUtil.getInstance().shouldGroupFilter(model.id)==false) {
                    detail.setText(String.format(itemView.getContext().getString(R.string.rce_member_count_plural), model.memberCount));
                    detail.setVisibility(View.VISIBLE);
                }
                customGroup = true;
                groupTypeImg.setText(R.string.rce_group_tag_self);
                groupTypeImg.setBackgroundResource(R.drawable.rce_tag_button_shape_self);
                groupTypeImg.setTextColor(ContextCompat.getColor(groupTypeImg.getContext(), R.color.color_tag_button_self));
                // The self tag is styled and then hidden, so custom groups show no tag. The
                // styling still resets a recycled tag view.
                groupTypeImg.setVisibility(View.GONE);
            }
            setDividerLayout(position);
        }

        private void setDividerLayout(int position) {
            int nextPosition = position + 1;
            // Hides this row's divider line when the next row is a divider model, so the two don't
            // stack. Example: with 3 rows, position 2 gives nextPosition 3, which is out of range,
            // so its line stays visible.
            if (nextPosition < itemModelList.size() && itemModelList.get(nextPosition) instanceof ItemModel.DivideItemModel) {
                divider.setVisibility(View.INVISIBLE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }
    }
}
