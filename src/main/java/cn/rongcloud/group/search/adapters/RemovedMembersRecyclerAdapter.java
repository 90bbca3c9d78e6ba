/*
 * Shows a row of circular portraits for a list of member ids and reports the tapped id to the
 * listener given to the constructor. Each id is resolved through the GroupMemberInfoProvider at
 * bind time. If there is no info or no portrait URL, a generated default avatar is used instead.
 * setData replaces the list and redraws every row.
 */
package cn.rongcloud.group.search.adapters;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contact.R;
import cn.rongcloud.group.search.interfaces.GroupMemberInfoProvider;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.RadiusImageView;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;

import java.util.ArrayList;
import java.util.List;

public class RemovedMembersRecyclerAdapter
        extends RecyclerView.Adapter<RemovedMembersRecyclerAdapter.ViewHolder> {

    /**
     * 用于获取群成员信息的接口
     */
    private GroupMemberInfoProvider groupMemberInfoProvider;

    private RemoveRecycleItemClickListener removeRecycleItemClickListener;

    public RemovedMembersRecyclerAdapter(
            GroupMemberInfoProvider groupMemberInfoProvider, RemoveRecycleItemClickListener listener) {
        this.groupMemberInfoProvider = groupMemberInfoProvider;
        this.removeRecycleItemClickListener = listener;
    }

    /**
     * Starts empty so the adapter shows zero items before setData.
     */
    private List<String> groupMemberIdList = new ArrayList<>();

    @Override
    public RemovedMembersRecyclerAdapter.ViewHolder onCreateViewHolder(
            ViewGroup viewGroup, int viewTyte) {
        // Inflated without a parent, so the layout's root layout_ attributes are not applied by
        // the RecyclerView.
        View view =
                View.inflate(viewGroup.getContext(), R.layout.rce_group_member_portrait_list_item, null);
        return new RemovedMembersRecyclerAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(
            RemovedMembersRecyclerAdapter.ViewHolder viewHolder, int position) {
        String data = groupMemberIdList.get(position);
        GroupMemberInfo groupMemberInfo = groupMemberInfoProvider.getGroupMemberInfo(data);
        // A missing member or an empty URL both fall through to the generated avatar, which is
        // passed the info even when it is null.
        String url = groupMemberInfo != null ? groupMemberInfo.getPortraitUrl() : "";
        String portraitText =
                TextUtils.isEmpty(url)
                        ? DefaultPortraitGenerate.generateDefaultAvatar(groupMemberInfo)
                        : url;
        RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(viewHolder.portraitImageView.getContext(), portraitText, viewHolder.portraitImageView);
    }

    @Override
    public int getItemCount() {
        return groupMemberIdList.size();
    }

    public void setData(List<String> groupMemberIdList) {
        this.groupMemberIdList = groupMemberIdList;
        // The full refresh redraws every portrait, because no per-item change information is kept.
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements NoDoubleClickListener {
        RadiusImageView portraitImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            portraitImageView = itemView.findViewById(R.id.img_user_portrait);
        }

        @Override
        public void onNoDoubleClick(View view) {
            // Reads the id at the current adapter position, so it follows the data set most
            // recently given to setData.
            removeRecycleItemClickListener.onRemoveRecycleItemClick(groupMemberIdList.get(getAdapterPosition()));
        }
    }

    /**
     * Receives the id of the tapped portrait.
     */
    public interface RemoveRecycleItemClickListener {
        void onRemoveRecycleItemClick(String userId);
    }
}
