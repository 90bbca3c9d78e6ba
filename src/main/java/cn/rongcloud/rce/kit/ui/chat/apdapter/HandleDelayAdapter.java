/*
 * Shows a list of saved message records in a RecyclerView. The records go through an
 * AsyncListDiffer, so each submitList call is diffed off the main thread and applied as separate
 * insert, remove, move and change events. When an empty layout id is set and the list is empty,
 * one placeholder row replaces the data rows, and getItemViewType, getItemCount and
 * onBindViewHolder all check isEmpty so they agree on that. Binding rebuilds an IM Message from
 * each record's stored fields, decodes its content, and shows the title, portrait, summary and
 * date. NotifyObserver wraps any registered observer and rewrites range notifications based on the
 * adapter's own item count.
 */
package cn.rongcloud.rce.kit.ui.chat.apdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.RadiusPendantView;

import com.brivario.teams.favorites.FavoritesUtils;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.LaterDealWithContentInfo;
import io.rong.imkit.model.LaterDealWithMessageInfo;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.utils.RongDateUtils;
import io.rong.imkit.widget.adapter.ViewHolder;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class HandleDelayAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Reassigned on every bind to the views of the row being bound; the click handlers read from
     * the holder instead of these fields.
     */
    private RadiusPendantView ivPortrait;
    private RelativeLayout rlPortraitContainer;
    private TextView tvConversationTitle;

    /**
     * View types returned by getItemViewType; the empty type selects the layout set through
     * setEmptyView.
     */
    private final int NORMAL_ITEM_VIEW_TYPE = 100;
    private final int EMPTY_ITEM_VIEW_TYPE = -200;
    /**
     * Layout id for the placeholder row; 0 means no placeholder, so an empty list gives zero rows.
     */
    private int mEmptyViewId;
    private NotifyObserver notifyObserver;

    private OnItemClickListener onItemClickListener;
    ConversationDiffCallBack mDiffCallback = new ConversationDiffCallBack();
    /**
     * Holds the current list and, on each submitList, diffs it with mDiffCallback on a background
     * thread before posting the resulting update events to this adapter.
     */
    private final AsyncListDiffer<LaterDealWithMessageInfo> mDiffer = new AsyncListDiffer<>(this, mDiffCallback);

    @Override
    public int getItemViewType(int position) {
        if (isEmpty()) {
            return EMPTY_ITEM_VIEW_TYPE;
        }
        return NORMAL_ITEM_VIEW_TYPE;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == EMPTY_ITEM_VIEW_TYPE) {
            return ViewHolder.createViewHolder(parent.getContext(), parent, mEmptyViewId);
        } else {
            return ViewHolder.createViewHolder(parent.getContext(), parent, R.layout.adapter_item_handle_delay);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The placeholder row has no record to bind.
        if (isEmpty()) {
            return;
        }

        ivPortrait = holder.getView(R.id.rc_conversation_portrait);
        rlPortraitContainer = holder.getView(R.id.rc_conversation_portrait_rl);
        tvConversationTitle = holder.getView(R.id.rc_conversation_title);
        View lin = holder.getView(R.id.line);
        View totalLin = holder.getView(R.id.full_line);
        totalLin.setVisibility(View.GONE);
        lin.setVisibility(View.GONE);
        if (mDiffer.getCurrentList().stream().count() <= position + 1) {
            lin.setVisibility(View.GONE);
            totalLin.setVisibility(View.VISIBLE);
        }

        // Only the last row shows the full-width line and the short line stays hidden, so in a
        // 3-item list positions 0 and 1 get no line and position 2 gets the full one.
        if (position == (mDiffer.getCurrentList().size() - 1)) {
            totalLin.setVisibility(View.VISIBLE);
            lin.setVisibility(View.GONE);
        } else {
            totalLin.setVisibility(View.GONE);
            lin.setVisibility(View.GONE);
        }

        TextView tvConversationContent = holder.getView(R.id.rc_conversation_content);
        TextView tvConversationDate = holder.getView(R.id.rc_conversation_date);
        LaterDealWithMessageInfo laterDealWithMessageInfo = mDiffer.getCurrentList().get(position);
        if (laterDealWithMessageInfo == null) return;
        LaterDealWithContentInfo laterDealWithContentInfo = laterDealWithMessageInfo.getLaterDealWithContentInfo();
        if (laterDealWithContentInfo == null) return;

        // Maps the stored source type to a conversation type; a value matching none of the three
        // keeps the PRIVATE default.
        Conversation.ConversationType conversationType = Conversation.ConversationType.PRIVATE;
        int sourcType = laterDealWithContentInfo.getSourceType();
        if (sourcType == FavoritesTask.FavoritesSourceType.SOURCE_TYPE_PRIVATE.getValue()) {
            conversationType = Conversation.ConversationType.PRIVATE;
        } else if (sourcType == FavoritesTask.FavoritesSourceType.SOURCE_TYPE_GROUP.getValue()) {
            conversationType = Conversation.ConversationType.GROUP;
        } else if (sourcType == FavoritesTask.FavoritesSourceType.SOURCE_TYPE_PUBLIC_SERVICE.getValue()) {
            conversationType = Conversation.ConversationType.PUBLIC_SERVICE;
        }
        // Copy that the anonymous click listener can capture, because conversationType is
        // reassigned above.
        final Conversation.ConversationType finalConversationType = conversationType;
        String currentId = laterDealWithMessageInfo.getUid();
        String id = laterDealWithContentInfo.getTargetId();
        String senderUserId = laterDealWithContentInfo.getSenderId();
        String type = laterDealWithMessageInfo.getType();
        long messageSentTime = laterDealWithContentInfo.getMessageSentTime();
        // Rebuilds a Message from the record's user id, sender, target id, type and sent time,
        // then decodes the stored content bytes into a MessageContent of that type, which feeds
        // the summary below.
        Message message = FavoritesUtils.renderLaterDealWithMessage(currentId, senderUserId, id, conversationType, type, messageSentTime);
        MessageContent messageContent = FavoritesUtils.renderByteToMessageContent(holder.getContext(), message, type, laterDealWithContentInfo.getContent().getBytes());
        // 清除@信息
        messageContent.setMentionedInfo(null);
        message.setContent(messageContent);
        tvConversationTitle.setText(laterDealWithMessageInfo.getName());
        String portraitUrl = laterDealWithMessageInfo.getPortraitUrl();
        int localUrl = laterDealWithMessageInfo.getPortraitUrlRes();
        // A nonzero resource id wins: it becomes a drawable URI loaded as a circle image;
        // otherwise the remote portrait URL is loaded.
        if (localUrl != 0) {
            Uri uri = DefaultPortraitGenerate.getDrawableUri(holder.getContext(), localUrl);
            RongConfigCenter.featureConfig().getKitImageEngine().loadCircleImage(ivPortrait.getContext(), uri, localUrl, ivPortrait.getUserPortrait());
        } else {
            RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(ivPortrait.getContext(), portraitUrl, ivPortrait.getUserPortrait());
        }
        // A pendant shows only for a private conversation whose target id has a non-empty pendant
        // URL; every other case hides it explicitly so a recycled holder keeps no pendant from an
        // earlier row.
        if (finalConversationType == Conversation.ConversationType.PRIVATE) {
            String url = UserTask.getInstance().getStaffPendantUrl(id);
            if (!TextUtils.isEmpty(url)) {
                ivPortrait.setUserPortraitPendantUrl(url);
            }else {
                ivPortrait.setUserPortraitPendantVisible(View.INVISIBLE);
            }
        }else {
            ivPortrait.setUserPortraitPendantVisible(View.INVISIBLE);
        }


        tvConversationContent.setText(buildContent(holder.getContext(), messageContent));
        tvConversationDate.setText(RongDateUtils.getConversationListFormatDate(messageSentTime, holder.getContext()));
        // With a listener set, the click goes to it with the position captured at bind time;
        // otherwise the conversation opens with the title currently shown and the record's sent
        // time.
        holder.itemView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, holder, position);
                }else {
                    String name = ((TextView) holder.getView(R.id.rc_conversation_title)).getText().toString();
                    IMTask.IMKitApi.startConversation(holder.getContext(), finalConversationType, id, name, messageSentTime);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns the listener's result so the listener decides whether the press is
                // consumed; without a listener it is not.
                if (onItemClickListener != null) {
                    return onItemClickListener.onItemLongClick(v, holder, position);
                }
                return false;
            }
        });
    }


    /**
     * Expects a position inside the current list; when the list is empty there is no item, even
     * while the placeholder row is shown.
     */
    public LaterDealWithMessageInfo getItem(int position) {
        return mDiffer.getCurrentList().get(position);
    }

    @Override
    public int getItemCount() {
        if (isEmpty()) {
            return 1;
        }
        return mDiffer.getCurrentList().size();
    }

    /**
     * Scans from the end, so positions come back in descending order: targets [A, B, A] searched
     * for A give [2, 0], and removing in that order never shifts a position still pending. The
     * scan stops at the first record with no content info and returns the positions found so far.
     */
    public List<Integer> findItemPositionByTargetId(final String targetId) {
        List<Integer> poses = new ArrayList<>();
        if (mDiffer.getCurrentList() == null || mDiffer.getCurrentList().size() <= 0)
            return poses;
        for (int i = mDiffer.getCurrentList().size() - 1; i >= 0; i--) {
            LaterDealWithContentInfo laterDealWithContentInfo = mDiffer.getCurrentList().get(i).getLaterDealWithContentInfo();
            if (laterDealWithContentInfo == null) return poses;
            if (TextUtils.equals(laterDealWithContentInfo.getTargetId(), targetId)) {
                poses.add(i);
            }
        }
        return poses;
    }

    /**
     * The current list may change only after the asynchronous diff finishes, so reads made right
     * after this call can still see the old data.
     */
    public void submitList(List<LaterDealWithMessageInfo> data) {
        mDiffer.submitList(data);
    }

    private Spannable buildContent(Context context, MessageContent messageContent) {
        return RongConfigCenter.conversationConfig().getMessageSummary(context, messageContent);
    }

    public void setEmptyView(int emptyViewId) {
        mEmptyViewId = emptyViewId;
    }

    /**
     * True only when a placeholder layout is set and the list is empty.
     */
    protected boolean isEmpty() {
        return mEmptyViewId != 0 && getRealItemCount() == 0;
    }

    private int getRealItemCount() {
        return mDiffer.getCurrentList().size();
    }

    /**
     * Records with equal create dates count as the same item, and any new item flagged by isChange
     * is rebound; both callbacks log the items at debug level.
     */
    private class ConversationDiffCallBack extends DiffUtil.ItemCallback<LaterDealWithMessageInfo> {

        @Override
        public boolean areItemsTheSame(@NonNull LaterDealWithMessageInfo oldItem, @NonNull LaterDealWithMessageInfo newItem) {
            SLog.d("Teams-Log", ConversationDiffCallBack.class.getSimpleName(), "稍后处理areItemsTheSame: " + GsonUtil.getInstance().objToJson(oldItem), true);
            SLog.d("Teams-Log", ConversationDiffCallBack.class.getSimpleName(), "稍后处理areItemsTheSame: " + GsonUtil.getInstance().objToJson(newItem), true);
            return oldItem.getCreateDate() == newItem.getCreateDate();
        }

        @Override
        public boolean areContentsTheSame(@NonNull LaterDealWithMessageInfo oldItem, @NonNull LaterDealWithMessageInfo newItem) {
            SLog.d("Teams-Log", ConversationDiffCallBack.class.getSimpleName(), "稍后处理areContentsTheSame  newItem.isChange(): " + newItem.isChange(), true);
            return !newItem.isChange();
        }

    }

    /**
     * Only the wrapper is registered with the base adapter, so the caller's observer receives
     * every notification after NotifyObserver rewrites it. A second registration replaces the
     * stored wrapper, and unregistering removes that stored wrapper whatever observer is passed
     * in.
     */
    public void registerAdapterDataObserver(@NonNull @NotNull RecyclerView.AdapterDataObserver observer) {
        notifyObserver = new NotifyObserver(observer);
        super.registerAdapterDataObserver(notifyObserver);
    }

    public void unregisterAdapterDataObserver(@NonNull @NotNull RecyclerView.AdapterDataObserver observer) {
        if (notifyObserver != null) {
            super.unregisterAdapterDataObserver(notifyObserver);
        }
    }

    // 包装外部观察者，按本适配器的条目数转发刷新通知
    public class NotifyObserver extends RecyclerView.AdapterDataObserver {


        private RecyclerView.AdapterDataObserver mDataObserver;

        public NotifyObserver(RecyclerView.AdapterDataObserver dataObserver) {
            this.mDataObserver = dataObserver;
        }

        @Override
        public void onChanged() {
            // 当使用 notifyDataSetChanged 会跑到此处
            mDataObserver.onChanged();

        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {

            // Forwards the adapter's whole item count instead of itemCount: a change of 1 item at
            // position 2 in a 5-item list is forwarded as a change of 5 items from position 2.
            mDataObserver.onItemRangeChanged(positionStart, HandleDelayAdapter.this.getItemCount());
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {

            mDataObserver.onItemRangeChanged(positionStart, HandleDelayAdapter.this.getItemCount(), payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            mDataObserver.onItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {

            // getItemCount already reflects the removal. If one row remains, either the last
            // record or the placeholder, the removal is forwarded with count 1; otherwise a full
            // onChanged is sent, so removing 1 of 3 records gives onChanged.
            if (HandleDelayAdapter.this.getItemCount() == 1) {
                mDataObserver.onItemRangeRemoved(positionStart, HandleDelayAdapter.this.getItemCount());
            } else {
                mDataObserver.onChanged();
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {

            // Follows the same rule as removals: a move is forwarded only when the adapter has
            // exactly one row, otherwise it becomes a full onChanged.
            if (HandleDelayAdapter.this.getItemCount() == 1) {
                mDataObserver.onItemRangeMoved(fromPosition, toPosition, HandleDelayAdapter.this.getItemCount());
            } else {
                mDataObserver.onChanged();
            }
        }
    }

    /**
     * Both callbacks receive the clicked view, its holder and the position captured at bind time;
     * the long-click result decides whether the press is consumed.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, @NotNull ViewHolder holder, int index);
        boolean onItemLongClick(View view, @NonNull ViewHolder holder, int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
