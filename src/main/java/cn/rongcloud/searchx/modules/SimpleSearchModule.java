/*
 * Base class that gives search modules shared state and no-op defaults: the current keyword, the
 * total count, paging values, the SearchManager and an attach tag, with the last two set by
 * onInit. The final ViewGroup overload of onCreateViewHolder inflates the layout whose id equals
 * the view type and passes the inflated view to the subclass's View overload. Subclasses must
 * therefore return layout resource ids from getItemViewType. Items are clickable and not
 * long-clickable unless a subclass overrides this.
 */
package cn.rongcloud.searchx.modules;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.searchx.OnSearchResultItemClickListener;
import cn.rongcloud.searchx.SearchManager;
import cn.rongcloud.searchx.SearchableModule;

import java.util.List;

public abstract class SimpleSearchModule<ResultItemType> implements SearchableModule<ResultItemType> {

    protected OnSearchResultItemClickListener<ResultItemType> onSearchResultItemClickListener;

    public int totalSearchResultCount = 0;
    public String searchKeyWord;
    public SearchManager searchManager;
    /**
     * Subclasses compare the position argument of getItemViewType with these two constants to
     * choose between the result layout and the footer layout.
     */
    public final int NORMAL_TYPE = 0;
    public final int FOOT_TYPE = 1;
    /**
     * With offset 0 and this page size, the first request asks for up to 10000 items.
     */
    public int pageSize = 10000;
    public int pageOffset = 0;

    private long attachTag;

    public SimpleSearchModule() {

    }

    public void setOnSearchResultItemClickListener(OnSearchResultItemClickListener<ResultItemType> onSearchResultItemClickListener) {
        this.onSearchResultItemClickListener = onSearchResultItemClickListener;
    }

    public OnSearchResultItemClickListener<ResultItemType> getOnSearchResultItemClickListener() {
        return onSearchResultItemClickListener;
    }

    @Override
    public void onInit(SearchManager searchManager, Context context) {
        this.searchManager = searchManager;
        // The tag is copied from the manager at init time. setAttachTag can replace it afterwards.
        this.attachTag = searchManager.getAttachTag();
    }

    @Override
    public void onDeInit() {

    }

    @Override
    public long getAttachTag() {
        return attachTag;
    }

    @Override
    public void setAttachTag(long attachTag) {
        this.attachTag = attachTag;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String getHint(Context context) {
        return "";
    }

    @Override
    public void cancelSearch() {

    }

    @Override
    public void onItemLongClick(Context context, ResultItemType resultItem) {

    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType, List list) {
        // The view is inflated without attaching it to the parent, so the RecyclerView can add it
        // itself.
        return onCreateViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false),
                viewType, list);
    }

    public abstract RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType, List<ResultItemType> list);

    @Override
    public boolean enableItemClick(ResultItemType resultItem) {
        return true;
    }

    @Override
    public boolean enableItemLongClick(ResultItemType resultItem) {
        return false;
    }
}
