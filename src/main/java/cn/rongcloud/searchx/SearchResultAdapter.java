/*
 * RecyclerView adapter that holds no data of its own. Each callback RecyclerView makes (create,
 * bind, view type, count) goes straight to the fragment it was built with, so the fragment decides
 * the rows and the adapter only connects it to the list.
 */
package cn.rongcloud.searchx;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Hands view types, creation, binding and count to the fragment that owns the results.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the only state, and all four overrides read from it, so the fragment's count, view
     * types and binding must agree for the same position.
     */
    private final SearchResultSupportFragment searchResultSupportFragment;

    public SearchResultAdapter(SearchResultSupportFragment searchResultSupportFragment) {
        this.searchResultSupportFragment = searchResultSupportFragment;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return searchResultSupportFragment.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        searchResultSupportFragment.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return searchResultSupportFragment.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return searchResultSupportFragment.getItemCount();
    }
}
