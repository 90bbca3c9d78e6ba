/*
 * Base for cloud-search modules that supplies defaults for part of the module contract. Searching,
 * category names, view types, item clicks, counts, binding, paging offsets and the search word are
 * left to subclasses. onInit stores the manager and copies its attach tag, which setAttachTag can
 * later replace. Holder creation is fixed: the view type is inflated as a layout resource, and the
 * inflated view is then passed to the abstract overload. By default items are clickable but not
 * long-clickable, priority is 0, the hint is empty, and cancelling or deinit do nothing.
 */
package cn.rongcloud.searchx.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.searchx.OnSearchResultItemClickListener;

import java.util.List;

/**
 * 云搜索简单模块辅助类定义
 *
 * @param <ResultItemType>
 */
public abstract class SimpleCloudSearchModule<ResultItemType> implements CloudSearchableModule<ResultItemType> {

    /**
     * Public and set by onInit, so subclasses can reach the manager after init; it is null before
     * that.
     */
    public CloudSearchManager searchManager;
    public String searchKeyWord;
    private long attachTag;
    /**
     * Stored for subclasses; the base class itself never invokes it.
     */
    protected OnSearchResultItemClickListener<ResultItemType> onSearchResultItemClickListener;
    /**
     * Starts at 0, and nothing in the base class updates it.
     */
    public int totalSearchResultCount = 0;
    public final int NORMAL_TYPE = 0;
    public final int FOOT_TYPE = 1;

    public void setOnSearchResultItemClickListener(OnSearchResultItemClickListener<ResultItemType> onSearchResultItemClickListener) {
        this.onSearchResultItemClickListener = onSearchResultItemClickListener;
    }

    public OnSearchResultItemClickListener<ResultItemType> getOnSearchResultItemClickListener() {
        return onSearchResultItemClickListener;
    }

    @Override
    public void onInit(CloudSearchManager cloudSearchManager, Context context) {
        searchManager = cloudSearchManager;
        attachTag = cloudSearchManager.getAttachTag();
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
    public void onDeInit() {

    }

    @Override
    public String getHint(Context context) {
        return "";
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, List payloads) {
        // getItemViewType must therefore return a layout resource id, because the view type is
        // inflated directly.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return onCreateViewHolder(itemView, viewType, payloads);
    }

    public abstract RecyclerView.ViewHolder onCreateViewHolder(View itemView, int viewType, List<ResultItemType> payloads);

    @Override
    public void onItemLongClick(Context context, ResultItemType item) {

    }

    @Override
    public boolean enableItemClick(ResultItemType item) {
        return true;
    }

    @Override
    public boolean enableItemLongClick(ResultItemType item) {
        return false;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    /**
     * Public paging defaults; the interface's offset methods, which would move pageOffset, are
     * left to subclasses.
     */
    public int pageSize = 10000;
    public int pageOffset = 0;

    @Override
    public void cancelSearch() {
    }
}
