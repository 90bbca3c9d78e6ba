/*
 * Adapts the conversation list to a RecyclerView and hands each row's creation and binding to a
 * provider from ConversationProviderManager. A row's view type is its provider's index in the
 * manager's provider list, so onCreateViewHolder gets the provider back by that index. The empty
 * view uses a reserved negative type. Taps and long presses on a row or its portrait go to the
 * listener tagged CLICK_ITEM or CLICK_PORTRAIT.
 */
package io.rong.imkit.conversationlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.conversationlist.provider.BaseConversationProvider;
import io.rong.imkit.conversationlist.provider.ConversationProviderManager;
import io.rong.imkit.widget.adapter.IViewProviderListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the conversation list, each drawn by the first provider that takes it. With no rows
 * the empty view is shown.
 */
public class ConversationListAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    /** The click type of a tap or long press on a whole row. */
    public static final int CLICK_ITEM = 0;
    /** The click type of a tap or long press on a row's portrait. */
    public static final int CLICK_PORTRAIT = 1;

    /**
     * Negative, so it can never clash with a provider index, which is 0 or more.
     */
    private static final int EMPTY_VIEW_TYPE = -100;

    /**
     * The adapter's own list: setDataCollection copies into it, so later changes to the caller's
     * list reach the rows only when that list is passed in again.
     */
    private final List<BaseUiConversation> mDataList = new ArrayList<>();
    private final IViewProviderListener<BaseUiConversation> mListener;
    /**
     * 0 means no empty view, so an empty list shows no rows at all.
     */
    private int mEmptyLayoutId;

    public ConversationListAdapter(IViewProviderListener<BaseUiConversation> listener) {
        mListener = listener;
    }

    public void setEmptyView(int layoutId) {
        mEmptyLayoutId = layoutId;
    }

    /**
     * A null list clears the rows; notifyDataSetChanged redraws every row with no per-row
     * animation.
     */
    public void setDataCollection(List<BaseUiConversation> data) {
        mDataList.clear();
        if (data != null) {
            mDataList.addAll(data);
        }
        notifyDataSetChanged();
    }

    public List<BaseUiConversation> getData() {
        // Returns the backing list itself, so changing it without a notify leaves the view out of
        // step.
        return mDataList;
    }

    private boolean showEmpty() {
        return mDataList.isEmpty() && mEmptyLayoutId != 0;
    }

    @Override
    public int getItemCount() {
        // For example, 0 conversations with an empty layout set gives a count of 1; with no layout
        // set it gives 0.
        return showEmpty() ? 1 : mDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (showEmpty()) {
            return EMPTY_VIEW_TYPE;
        }
        BaseConversationProvider provider = ConversationProviderManager.getInstance().getProvider(mDataList.get(position));
        // The type is the provider's position in getProviders(), which holds only while that list
        // keeps its order for as long as the adapter is in use.
        return ConversationProviderManager.getInstance().getProviders().indexOf(provider);
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == EMPTY_VIEW_TYPE) {
            // Inflated with attachToRoot false because RecyclerView attaches the view itself.
            View empty = LayoutInflater.from(parent.getContext()).inflate(mEmptyLayoutId, parent, false);
            return new RecyclerViewHolder(empty);
        }
        // Turns the view type back into the provider that produced it.
        return ConversationProviderManager.getInstance().getProviders().get(viewType).onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerViewHolder holder, int position) {
        if (showEmpty()) {
            // The empty view has no data to bind.
            return;
        }
        final BaseUiConversation data = mDataList.get(position);
        BaseConversationProvider provider = ConversationProviderManager.getInstance().getProvider(data);
        // The provider binds first; the adapter's listeners set next replace any that
        // bindViewHolder put on itemView.
        provider.bindViewHolder(holder, data, position, mDataList, mListener);
        // Listeners are set again on each bind because holders are reused and must capture the
        // current row's data.
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onViewClick(CLICK_ITEM, v, data, null);
            }
        });
        // With no listener a long press returns false and is not consumed.
        holder.itemView.setOnLongClickListener(v -> mListener != null && mListener.onViewLongClick(CLICK_ITEM, v, data));
        View portrait = holder.findViewById(io.rong.imkit.R.id.rc_conversation_portrait);
        if (portrait != null) {
            portrait.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onViewClick(CLICK_PORTRAIT, v, data, null);
                }
            });
            portrait.setOnLongClickListener(v -> mListener != null && mListener.onViewLongClick(CLICK_PORTRAIT, v, data));
        }
    }
}
