/*
 * Shows a copy of the message list, drawing each row through MessageProviderManager. A row's view
 * type is its provider's index in the manager's provider list, and onCreateViewHolder maps that
 * index back to the provider. Selection is kept as a set of message ids, so it survives submitList
 * for messages still present and is cleared when edit mode ends. With no messages and an empty
 * layout set, a single row of type EMPTY_VIEW_TYPE shows that layout.
 */
package io.rong.imkit.conversation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.conversation.messgelist.provider.MessageProviderManager;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.adapter.IViewProviderListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The rows of a message list, each drawn by the first provider that takes its message. While
 * messages are being selected each row shows a check box; with no rows the empty view is shown.
 */
public class MessageListAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    /**
     * Below zero, so it differs from any provider index in the list.
     */
    private static final int EMPTY_VIEW_TYPE = -100;

    /**
     * Owned by the adapter; submitList replaces its contents, and getData hands out this same
     * list.
     */
    private final List<UiMessage> mDataList = new ArrayList<>();
    private final IViewProviderListener<UiMessage> mListener;
    private final Set<Integer> mSelectedIds = new LinkedHashSet<>();
    private boolean mEditMode;
    private int mEmptyLayoutId;

    public MessageListAdapter(RecyclerView recyclerView, IViewProviderListener<UiMessage> listener) {
        mListener = listener;
    }

    /** The list has no header rows: a message's index is its row. */
    public int getHeadersCount() {
        return 0;
    }

    public void setEmptyView(int layoutId) {
        mEmptyLayoutId = layoutId;
    }

    /**
     * Trims the selection to ids still present, e.g. selected {5, 7} and new ids 5, 9 leave {5}.
     */
    public void submitList(List<UiMessage> data) {
        mDataList.clear();
        if (data != null) {
            mDataList.addAll(data);
        }
        // Selected messages that are gone are no longer selected.
        Set<Integer> present = new LinkedHashSet<>();
        for (UiMessage message : mDataList) {
            present.add(message.getMessageId());
        }
        mSelectedIds.retainAll(present);
        // Redraws every row so check boxes match the trimmed selection.
        notifyDataSetChanged();
    }

    public List<UiMessage> getData() {
        return mDataList;
    }

    public UiMessage getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < mDataList.size() ? mDataList.get(position) : null;
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        // Leaving edit mode drops the selection, so entering it again starts empty.
        if (!editMode) {
            mSelectedIds.clear();
        }
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    /** Selects or unselects the message; gives whether it is selected now. */
    public boolean toggleSelected(UiMessage message) {
        int id = message.getMessageId();
        boolean selected;
        if (mSelectedIds.contains(id)) {
            mSelectedIds.remove(id);
            selected = false;
        } else {
            mSelectedIds.add(id);
            selected = true;
        }
        // Only the message's own row is redrawn; if the message is not in the list, the selection
        // still changes but nothing redraws.
        int position = mDataList.indexOf(message);
        if (position >= 0) {
            notifyItemChanged(position);
        }
        return selected;
    }

    /**
     * Does not notify, so the check box shows the change only at the row's next bind.
     */
    public void setSelected(UiMessage message) {
        mSelectedIds.add(message.getMessageId());
    }

    /** The selected messages, in the order of the list. */
    public List<UiMessage> getSelectedMessages() {
        List<UiMessage> selected = new ArrayList<>();
        // Walks the list, not the set, so the order follows the list and ids with no message are
        // skipped.
        for (UiMessage message : mDataList) {
            if (mSelectedIds.contains(message.getMessageId())) {
                selected.add(message);
            }
        }
        return selected;
    }

    private boolean showEmpty() {
        // With no layout id (0) an empty list simply has no rows.
        return mDataList.isEmpty() && mEmptyLayoutId != 0;
    }

    @Override
    public int getItemCount() {
        // E.g. an empty list with a layout gives 1 row; three messages give 3.
        return showEmpty() ? 1 : mDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (showEmpty()) {
            return EMPTY_VIEW_TYPE;
        }
        BaseMessageItemProvider<?> provider = MessageProviderManager.getInstance().getProvider(mDataList.get(position));
        // This index is the view type that onCreateViewHolder turns back into the provider.
        return MessageProviderManager.getInstance().getProviders().indexOf(provider);
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == EMPTY_VIEW_TYPE) {
            return new RecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(mEmptyLayoutId, parent, false));
        }
        return MessageProviderManager.getInstance().getProviders().get(viewType).onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        if (showEmpty()) {
            // The empty row has nothing to bind.
            return;
        }
        final UiMessage message = mDataList.get(position);
        BaseMessageItemProvider<?> provider = MessageProviderManager.getInstance().getProvider(message);
        provider.bindViewHolder(holder, message, position, mDataList, mListener);
        BaseMessageItemProvider.RowViews views = BaseMessageItemProvider.rowViewsOf(holder);
        // Rows whose provider gave no row views or no check box get no selection UI.
        if (views == null || views.check == null) {
            return;
        }
        // Notices (rows without a portrait place) cannot be selected.
        boolean selectable = mEditMode && (views.leftPortrait.getVisibility() != View.GONE
                || views.rightPortrait.getVisibility() != View.GONE);
        views.check.setVisibility(selectable ? View.VISIBLE : View.GONE);
        // Set even when hidden, because holders are reused across rows.
        views.check.setChecked(mSelectedIds.contains(message.getMessageId()));
        if (mEditMode) {
            // Replaces any listener from an earlier bind; a tap goes to the listener as a content
            // click only for selectable rows.
            holder.itemView.setOnClickListener(v -> {
                if (selectable && mListener != null) {
                    mListener.onViewClick(io.rong.imkit.conversation.messgelist.provider.MessageClickType.CONTENT_CLICK,
                            v, message, null);
                }
            });
        } else {
            // Setting a click listener makes a view clickable and clearing it does not undo that,
            // so setClickable(false) is needed to stop a reused holder staying clickable after
            // edit mode.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }
    }
}
