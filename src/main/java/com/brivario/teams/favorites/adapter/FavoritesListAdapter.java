/*
 * Shows favorites in a RecyclerView, one row type per kind of favorite, with an optional
 * multi-select mode. Each FavoritesItemWrapper supplies a view type that is itself a layout
 * resource id. onCreateViewHolder inflates that layout and picks the matching BaseFeedViewHolder
 * subclass, and onBindViewHolder fills the holder from the wrapped UIFavoritesInfo. The
 * isShowCheckbox flag decides at bind time whether a row tap toggles the item's checked flag or
 * goes to the OnItemClickListener, so callers change it with setShowCheckbox and then refresh the
 * list. Checked state lives on the UIFavoritesInfo objects, and getCheckedMessage reads it back.
 */
package com.brivario.teams.favorites.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesItemWrapper;
import com.brivario.teams.favorites.UIFavoritesInfo;
import com.brivario.teams.favorites.viewholder.BaseFeedViewHolder;
import com.brivario.teams.favorites.viewholder.ContactCardFavoritesViewHolder;
import com.brivario.teams.favorites.viewholder.DeltaFavoritesViewHolder;
import com.brivario.teams.favorites.viewholder.FileFavoritesViewHolder;
import com.brivario.teams.favorites.viewholder.GIFFavoritesViewHolder;
import com.brivario.teams.favorites.viewholder.ImageFavoritesViewHolder;
import com.brivario.teams.favorites.viewholder.LinkUrlFavoritesViewHolder;
import com.brivario.teams.favorites.viewholder.LocationFavoritesViewHolder;
import com.brivario.teams.favorites.viewholder.QWorkFavoritesViewHolder;
import com.brivario.teams.favorites.viewholder.ReferenceFavoritesViewHolder;
import com.brivario.teams.favorites.viewholder.RichContentFavoritesViewHolder;
import com.brivario.teams.favorites.viewholder.SightFavoritesViewHolder;
import com.brivario.teams.favorites.viewholder.TextFavoritesViewHolder;
import com.brivario.teams.favorites.viewholder.VoiceFavoritesViewHolder;
import com.brivario.teams.favorites.widget.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class FavoritesListAdapter extends RecyclerView.Adapter<BaseFeedViewHolder> {
    /**
     * Starts as an empty list and is replaced wholesale by notifyDataSetChanged(List). It may
     * become null, which getItemCount and getItem treat as no items.
     */
    protected List<FavoritesItemWrapper> items;
    private boolean isShowCheckbox;
    private OnItemClickListener onItemClickListener;
    /**
     * In checkbox mode, told after each toggle whether at least one item is now checked.
     */
    private OnMessageCheckedChanged messageCheckedChanged;
    private Context context;
    private LayoutInflater mInflater;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public FavoritesListAdapter(Context context) {
        this.context= context;
        items = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Stores the caller's list reference itself, not a copy, then redraws every row. Passing null
     * leaves the adapter showing nothing.
     */
    public void notifyDataSetChanged(List<FavoritesItemWrapper> list) {
        items = list;
        super.notifyDataSetChanged();
    }

    /**
     * Returns the wrapper's view type, which onCreateViewHolder then uses as the layout resource
     * id to inflate.
     */
    public int getItemViewType(int position) {
        return this.items.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public BaseFeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch inflates the layout whose id equals viewType and wraps it in the holder for
        // that kind. For example, a type equal to R.layout.rce_favorites_item_gif yields a
        // GIFFavoritesViewHolder. A type matching none of the thirteen layouts throws.
        if (viewType == R.layout.rce_favorites_item_text) {
            View view = getInflater().inflate(viewType, parent, false);
            return new TextFavoritesViewHolder(context,view);
        } else if (viewType == R.layout.rce_favorites_item_voice) {
            View view = getInflater().inflate(viewType, parent, false);
            return new VoiceFavoritesViewHolder(context,view);
        }else if (viewType == R.layout.rce_favorites_item_image) {
            View view = getInflater().inflate(viewType, parent, false);
            return new ImageFavoritesViewHolder(context,view);
        }else if (viewType == R.layout.rce_favorites_item_sight) {
            View view = getInflater().inflate(viewType, parent, false);
            return new SightFavoritesViewHolder(context,view);
        }else if (viewType == R.layout.rce_favorites_item_location) {
            View view = getInflater().inflate(viewType, parent, false);
            return new LocationFavoritesViewHolder(context,view);
        }else if (viewType == R.layout.rce_favorites_item_file) {
            View view = getInflater().inflate(viewType, parent, false);
            return new FileFavoritesViewHolder(context,view);
        }else if (viewType == R.layout.rce_favorites_item_rich_content) {
            View view = getInflater().inflate(viewType, parent, false);
            return new RichContentFavoritesViewHolder(context,view);
        }else if (viewType == R.layout.rce_favorites_item_linkurl) {
            View view = getInflater().inflate(viewType, parent, false);
            return new LinkUrlFavoritesViewHolder(context,view);
        }else if (viewType == R.layout.rce_favorites_item_contactcard) {
            View view = getInflater().inflate(viewType, parent, false);
            return new ContactCardFavoritesViewHolder(context,view);
        }else if (viewType == R.layout.rce_favorites_item_reference) {
            View view = getInflater().inflate(viewType, parent, false);
            return new ReferenceFavoritesViewHolder(context,view);
        }else if (viewType == R.layout.rce_favorites_item_gif) {
            View view = getInflater().inflate(viewType, parent, false);
            return new GIFFavoritesViewHolder(context,view);
        }
        else if (viewType == R.layout.rce_favorites_item_delta) {
            View view = getInflater().inflate(viewType, parent, false);
            return new DeltaFavoritesViewHolder(context,view);
        } else if (viewType == R.layout.rce_favorites_item_qwork) {
            View view = getInflater().inflate(viewType, parent, false);
            return new QWorkFavoritesViewHolder(context,view);
        }else {
            throw new IllegalStateException("unknown view type");
        }
    }

    @Override
    public void onBindViewHolder(BaseFeedViewHolder holder, int position) {
        if (position == getItemCount()-1){
            holder.favoritesCheck.setVisibility(View.VISIBLE);
        }else {
            holder.favoritesCheck.setVisibility(View.GONE);
        }

        // Fills the row first, then wires its tap handler for the current mode; both read the same
        // UIFavoritesInfo.
        holder.update(items.get(position).getItemValue());
        bindViewClickEvent(holder, position, items.get(position).getItemValue());

        UIFavoritesInfo messageEntity = items.get(position).getItemValue();
        // In checkbox mode the box is neither focusable nor clickable, so taps reach the row's
        // click listener, which does the toggling. The box only mirrors isChecked.
        if (isShowCheckbox()){
            ((BaseFeedViewHolder)holder).favoritesCheck.setVisibility(View.VISIBLE);
            ((BaseFeedViewHolder)holder).favoritesCheck.setFocusable(false);
            ((BaseFeedViewHolder)holder).favoritesCheck.setClickable(false);
            ((BaseFeedViewHolder)holder).favoritesCheck.setChecked(messageEntity.isChecked());
        }else{
            ((BaseFeedViewHolder)holder).favoritesCheck.setVisibility(View.GONE);
            // Leaving checkbox mode clears every item's selection in setShowCheckbox; this keeps
            // the rebound row's item cleared as well.
            messageEntity.setChecked(false);
        }
    }

    /**
     * The listener attached here is chosen from the mode at bind time, so a mode change reaches a
     * row only once that row is rebound. The item-click path reports the position captured at this
     * bind.
     */
    private void bindViewClickEvent(BaseFeedViewHolder holder , int position, UIFavoritesInfo data){
        NoDoubleClickListener checkClickListener = new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if (isShowCheckbox()){
                    // Flips the stored flag and mirrors it in the box. It then rescans all items,
                    // so the callback gets true while any item stays checked; for example,
                    // unchecking the only checked item reports false.
                    data.setChecked(!data.isChecked());
                    ((BaseFeedViewHolder) holder).favoritesCheck.setChecked(data.isChecked());
                    if (messageCheckedChanged != null) {
                        messageCheckedChanged.onCheckedEnable(!getCheckedMessage().isEmpty());
                    }
                }
            }
        };

        NoDoubleClickListener itemClickListener = new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if (onItemClickListener !=null){
                    onItemClickListener.onItemClick(holder.itemView,position );
                }
            }
        };


        if (isShowCheckbox()){
            holder.itemView.setOnClickListener(checkClickListener);
        }else {
            holder.itemView.setOnClickListener(itemClickListener);
        }
    }



    /**
     * Collects, in list order, every item whose flag is set. Returns a new list, which is empty
     * when nothing is checked or items is null.
     */
    public List<UIFavoritesInfo> getCheckedMessage() {
        List<UIFavoritesInfo> messages = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            UIFavoritesInfo message = getItem(i).getItemValue();
            if (message.isChecked()) {
                messages.add(message);
            }
        }

        return messages;
    }

    public boolean isShowCheckbox() {
        return isShowCheckbox;
    }

    /**
     * Stores the flag and, when leaving checkbox mode, clears every item's checked flag. Rows pick
     * the flag up when next bound, so callers refresh the list afterwards.
     */
    public void setShowCheckbox(boolean showCheckbox) {
        isShowCheckbox = showCheckbox;
        if (!showCheckbox && items != null) {
            for (FavoritesItemWrapper item : items) {
                item.getItemValue().setChecked(false);
            }
        }
    }


    public void setMessageCheckedChanged(OnMessageCheckedChanged messageCheckedChanged) {
        this.messageCheckedChanged = messageCheckedChanged;
    }

    protected LayoutInflater getInflater() {
        return mInflater;
    }

    /**
     * Returns null for a position at or past the end, or when items is null. A negative position
     * reaches List.get and throws.
     */
    public FavoritesItemWrapper getItem(int position) {
        if (items == null) {
            return null;
        } else {
            return position >= items.size() ? null : items.get(position);
        }
    }

    /**
     * 显示勾选回调
     */
    public interface OnMessageCheckedChanged{
        /**
         * enable is true while at least one item is checked and false once none are.
         */
        void onCheckedEnable(boolean enable);
    }
}
