package cn.rongcloud.searchx;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A fragment that owns a list of search results: SearchResultAdapter asks it for the rows, and the
 * search center hands it the keyword.
 */
public interface SearchResultSupportFragment {
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    void onBindViewHolder(RecyclerView.ViewHolder holder, int position);

    int getItemViewType(int position);

    int getItemCount();

    void setKeyword(String keyword);

    String getKeyword();
}
