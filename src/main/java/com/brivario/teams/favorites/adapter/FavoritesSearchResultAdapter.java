/*
 * Lets a SearchResultSupportFragment drive a RecyclerView: view creation, binding, view types and
 * the item count are all forwarded to that fragment, and the adapter keeps no data of its own.
 */
package com.brivario.teams.favorites.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.searchx.SearchResultSupportFragment;

public class FavoritesSearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private SearchResultSupportFragment searchResultSupportFragment;

    public FavoritesSearchResultAdapter(SearchResultSupportFragment searchResultSupportFragment) {
        this.searchResultSupportFragment = searchResultSupportFragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return searchResultSupportFragment.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        searchResultSupportFragment.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return searchResultSupportFragment.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // Reports zero items when no fragment was given; the other methods call the fragment
        // directly.
        if (searchResultSupportFragment == null) {
            return 0;
        }
        return searchResultSupportFragment.getItemCount();
    }
}
