// Stand-in for XUI's com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder: a view holder that caches the
// views it looks up and offers short setters for texts, colours, visibility and clicks.
package com.xuexiang.xui.adapter.recyclerview;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> mViews = new SparseArray<>();

    public RecyclerViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public Context getContext() {
        return itemView.getContext();
    }

    /**
     * The view with the given id inside the item, looked up once and then cached; null when there is none.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(@IdRes int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            if (view != null) {
                mViews.put(viewId, view);
            }
        }
        return (T) view;
    }

    public <T extends View> T getView(@IdRes int viewId) {
        return findViewById(viewId);
    }

    public TextView getTextView(@IdRes int viewId) {
        return findViewById(viewId);
    }

    public Button getButton(@IdRes int viewId) {
        return findViewById(viewId);
    }

    public ImageView getImageView(@IdRes int viewId) {
        return findViewById(viewId);
    }

    public RecyclerViewHolder text(@IdRes int viewId, CharSequence value) {
        TextView view = findViewById(viewId);
        if (view != null) {
            view.setText(value);
        }
        return this;
    }

    public RecyclerViewHolder text(@IdRes int viewId, @StringRes int textId) {
        TextView view = findViewById(viewId);
        if (view != null) {
            view.setText(textId);
        }
        return this;
    }

    public RecyclerViewHolder textColorId(@IdRes int viewId, @ColorRes int colorId) {
        TextView view = findViewById(viewId);
        if (view != null) {
            view.setTextColor(ContextCompat.getColor(getContext(), colorId));
        }
        return this;
    }

    public RecyclerViewHolder backgroundResId(@IdRes int viewId, @DrawableRes int resId) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setBackgroundResource(resId);
        }
        return this;
    }

    public RecyclerViewHolder visible(@IdRes int viewId, int visibility) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(visibility);
        }
        return this;
    }

    public RecyclerViewHolder click(@IdRes int viewId, View.OnClickListener listener) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * Tap on a list item: the item's view, its data and its position.
     */
    public interface OnItemClickListener<T> {
        void onItemClick(View itemView, T item, int position);
    }
}
