/*
 * Lists already-selected group members, each with a circular portrait, a name and a delete button.
 * A delete tap reports that member's id to the delete listener. setData only stores the list
 * without notifying, and getItemCount reads the list directly. setData must therefore be called
 * before the RecyclerView first asks for the item count.
 */
package cn.rongcloud.group.search.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contact.R;
import cn.rongcloud.group.search.interfaces.OnGroupMemberItemDeleteClickListener;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;

import java.util.List;

/**
 * 已选群成员列表
 */
public class SelectedGroupMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The data list, indexed by adapter position both when binding and when a delete is tapped.
     */
    private List<GroupMemberInfo> mGroupMemberInfos;
    private LayoutInflater mLayoutInflater;
    private GroupInfo groupInfo;
    private Context mContext;
    private OnGroupMemberItemDeleteClickListener onGroupMemberItemDeleteClick;

    public SelectedGroupMemberAdapter(Context context) {
        this.mContext = context;
        // The inflater is created once from the constructor's context and reused for every row.
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public SelectedContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = mLayoutInflater.inflate(R.layout.rce_search_group_selected_item, viewGroup, false);
        return new SelectedContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        SelectedContactViewHolder holder = (SelectedContactViewHolder) viewHolder;
        GroupMemberInfo groupMemberInfo = this.mGroupMemberInfos.get(i);
        holder.update(groupMemberInfo);
    }

    @Override
    public int getItemCount() {
        return mGroupMemberInfos.size();
    }

    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public void setData(List<GroupMemberInfo> groupMemberInfos) {
        // Stores the reference only; the caller must notify the adapter for the list to redraw.
        this.mGroupMemberInfos = groupMemberInfos;
    }

    private class SelectedContactViewHolder extends RecyclerView.ViewHolder {
        private ImageView portraitImageView;
        private TextView titleTextView;
        private TextView detailTextView;
        private ImageView deleteTextView;

        public SelectedContactViewHolder(View itemView) {
            super(itemView);
            portraitImageView = itemView.findViewById(R.id.rce_portrait);
            titleTextView = itemView.findViewById(R.id.rce_title);
            detailTextView = itemView.findViewById(R.id.rce_detail);
            deleteTextView = itemView.findViewById(R.id.rce_delete);
            deleteTextView.setOnClickListener(
                    new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            // Looks the member up by the current adapter position, so the list
                            // must match what is displayed. The delete listener must be set before
                            // any row can be tapped.
                            GroupMemberInfo groupMemberInfo =
                                    mGroupMemberInfos.get(getAdapterPosition());
                            onGroupMemberItemDeleteClick.onGroupMemberItemDeleteClick(groupMemberInfo.getMemberId());
                        }
                    });
        }

        public void update(GroupMemberInfo groupMemberInfo) {
            titleTextView.setVisibility(View.VISIBLE);
            portraitImageView.setVisibility(View.VISIBLE);
            // Stores the bound member on the delete button, replacing whatever a recycled holder
            // held.
            deleteTextView.setTag(groupMemberInfo);
            if (groupMemberInfo != null) {
                String portraitUrl = groupMemberInfo.getPortraitUrl();
                // An empty or null portrait URL falls back to a generated default avatar for this
                // member.
                String portraitText = TextUtils.isEmpty(portraitUrl) ? DefaultPortraitGenerate.generateDefaultAvatar(groupMemberInfo) : portraitUrl;
                RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portraitImageView.getContext(), portraitText, portraitImageView);
                titleTextView.setText(groupMemberInfo.getName());
            }


        }

    }

    public void setOnGroupMemberItemDeleteClickListener(
            OnGroupMemberItemDeleteClickListener itemDeleteClick) {
        // Read on each delete tap rather than at bind time, so replacing it takes effect
        // immediately.
        this.onGroupMemberItemDeleteClick = itemDeleteClick;
    }
}
