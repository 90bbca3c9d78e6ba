/*
 * Binds a list of conversations into rows that show a title, a circular portrait and, for group
 * conversations, a group-kind tag that is fetched asynchronously. onBindViewHolder fills each row
 * and, for groups, asks GroupTask for the group info, then posts the tag update to the UI thread
 * only if the row still shows that group. Clicks and long clicks go to an OnItemClickListener with
 * the row's current adapter position. refresh swaps in a whole new list, while refreshItem patches
 * the title and portrait of matching entries, so both work on the caller's list object itself
 * rather than a copy.
 */
package cn.rongcloud.rce.kit.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imlib.model.Conversation;

import java.util.List;

class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ConversationExAdapterViewHolder> {
    private static final String TAG = "ShareListFragment";
    private Context context;
    /**
     * Held by reference: refresh replaces it and refreshItem mutates its elements in place.
     */
    private List<Conversation> mDatas;
    /**
     * Null until setOnItemClickListener is called, and read only when a row is bound.
     */
    private OnItemClickListener onItemClickListener;

    ShareAdapter(List<Conversation> datas, Context context) {
        mDatas = datas;
        this.context = context;
    }

    @NonNull
    @Override
    public ConversationExAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.rce_item_conversation_ex, parent, false);
        return new ConversationExAdapterViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationExAdapterViewHolder holder, int position) {
        Conversation conversationExModel = mDatas.get(position);
        holder.title.setText(conversationExModel.getConversationTitle());
        // The tag's visibility and view tag are reset on every bind because holders are recycled.
        // A row reused from a group conversation would otherwise keep the old group's tag, and a
        // null view tag makes any pending callback from the earlier bind fail its check.
        holder.type.setVisibility(View.GONE);
        holder.type.setTag(null);
        if (conversationExModel.getConversationType() == Conversation.ConversationType.GROUP) {
            // The target id stored as the view tag records which group this row currently shows,
            // and the async callback compares against it.
            holder.type.setTag(conversationExModel.getTargetId());
            GroupTask.getInstance().getGroupInfo(conversationExModel.getTargetId(), new Callback<GroupInfo>() {
                @Override
                public void onSuccess(GroupInfo groupInfo) {
                    // View changes are posted to the UI thread, so the callback itself is not
                    // assumed to run there.
                    ThreadManager.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the holder was rebound to another conversation before the lookup
                            // finished, its tag no longer equals this id, or is null for a
                            // non-group row, so the outdated result is dropped.
                            if (!conversationExModel.getTargetId().equals(holder.type.getTag())) {
                                return;
                            }
                            GroupType groupType = groupInfo.getType();
                            // A null type or CUSTOM sets the "self" text and style but leaves the
                            // tag hidden, so only DEPARTMENT, COMPANY and ALL groups end up with a
                            // visible tag.
                            if (!(groupType != null&&!groupType.equals(GroupType.CUSTOM))) {
                                holder.type.setText(cn.rongcloud.contact.R.string.rce_group_tag_self);
                                holder.type.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_self);
                                holder.type.setTextColor(ContextCompat.getColor(holder.type.getContext(), cn.rongcloud.contact.R.color.color_tag_button_self));
                                holder.type.setVisibility(View.GONE);
                                return;
                            }
                            // DEPARTMENT and COMPANY below share the depart shape and color and
                            // differ only in their text.
                            holder.type.setVisibility(View.VISIBLE);
                            if (groupType.equals(GroupType.DEPARTMENT)) {

                                holder.type.setText(cn.rongcloud.contact.R.string.rce_group_tag_department);
                                holder.type.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_depart);
                                holder.type.setTextColor(ContextCompat.getColor(holder.type.getContext(), cn.rongcloud.contact.R.color.color_tag_button_depart));
                            } else if (groupType.equals(GroupType.COMPANY)) {
                                holder.type.setText(cn.rongcloud.contact.R.string.rce_group_tag_company);
                                holder.type.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_depart);
                                holder.type.setTextColor(ContextCompat.getColor(holder.type.getContext(), cn.rongcloud.contact.R.color.color_tag_button_depart));

                            } else if (groupType.equals(GroupType.ALL)) {
                                holder.type.setText(cn.rongcloud.contact.R.string.rce_group_tag_all);
                                holder.type.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_all);
                                holder.type.setTextColor(ContextCompat.getColor(holder.type.getContext(), cn.rongcloud.contact.R.color.color_tag_button_all));

                            }

                        }
                    });

                }

                // On failure the tag stays hidden, as reset at the start of the bind.
                @Override
                public void onFail(RceErrorCode errorCode) {

                }
            });
        }

        // The portrait is loaded on every bind, whatever the conversation type.
        RongConfigCenter.featureConfig().getKitImageEngine()
                .loadCirclePortraitImage(holder.item.getContext(), conversationExModel.getPortraitUrl(), holder.portrait);
        // Listeners are attached only if one is already set when the row binds, so setting it
        // later affects only rows bound afterwards.
        if (onItemClickListener != null) {
            holder.item.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // getAdapterPosition is read at click time because the bound position can be
                    // out of date after insertions or removals. It can be RecyclerView.NO_POSITION
                    // (-1) while the row is being removed.
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            });
            holder.item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemClickListener.onItemLongClick(v, holder.getAdapterPosition());
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });

        }

    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }


    void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Takes the caller's list as given and redraws every row.
     */
    void refresh(List<Conversation> conversationExModelList) {
        this.mDatas = conversationExModelList;
        notifyDataSetChanged();
    }

    /**
     * Matches on both conversation type and target id, so a private and a group conversation with
     * the same id stay apart. Every matching entry is updated and notified on its own.
     */
    void refreshItem(Conversation conversation) {
        for (int i = 0; i < mDatas.size(); i++) {
            if (conversation.getConversationType() == mDatas.get(i).getConversationType() && conversation.getTargetId().equals(mDatas.get(i).getTargetId())) {
                mDatas.get(i).setConversationTitle(conversation.getConversationTitle());
                mDatas.get(i).setPortraitUrl(conversation.getPortraitUrl());
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Looks up the row's views once per inflated layout so that binds do not search the view tree
     * again.
     */
    class ConversationExAdapterViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView portrait;
        private RelativeLayout item;
        private TextView type;

        ConversationExAdapterViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.rce_conversation_ex_name);
            portrait = itemView.findViewById(R.id.rce_conversation_ex_icon);
            item = itemView.findViewById(R.id.rce_conversation_ex_item);
            type = itemView.findViewById(R.id.rce_conversation_ex_type);
        }

    }

    /**
     * Positions passed here are adapter positions taken when the event happens.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position);

        void onItemLongClick(View v, int position);

    }

}
