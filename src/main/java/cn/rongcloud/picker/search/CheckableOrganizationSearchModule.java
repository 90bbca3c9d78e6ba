/*
 * Runs organization searches for a multi-select picker and shows each hit as a row with a checkbox
 * whose state comes from PickManager. search sends the keyword with the current page size and
 * offset to OrganizationTask, drops results whose count is zero, and reports the remaining list to
 * the SearchManager on the UI thread, or an empty list on failure. Rows use layout ids as view
 * types, with the shared footer at position 1. A tap goes to the result listener when one is set;
 * otherwise it flips the organization's check state through PickManager.
 */
package cn.rongcloud.picker.search;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contact.R;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.SearchManager;
import cn.rongcloud.searchx.modules.OrganizationSearchModule;
import cn.rongcloud.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.searchx.viewHolder.FootViewHolder;

import com.brivario.teamslib.config.CommonExtendDataUtil;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.OrganizationType;
import io.rong.imkit.model.SearchOrganizationInfo;
import io.rong.imkit.rcelib.OrganizationTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 可以支持多选的组织架构模块
 */
public class CheckableOrganizationSearchModule extends OrganizationSearchModule {
    private static final String TAG = "CheckableOrganizationSearchModule";
    /**
     * Created in onInit and cleared in onDeInit, so onDeInit must not run before onInit.
     */
    private Map<String, String> pathMap;
    /**
     * Set after the request is sent, while searchKeyWord is set before it.
     */
    private String keyword;

    @Override
    public void onInit(SearchManager searchManager, Context context) {
        super.onInit(searchManager, context);
        pathMap = new HashMap<>();
    }

    @Override
    public void onDeInit() {
        super.onDeInit();
        pathMap.clear();
    }

    @Override
    public void onItemClick(Context activity, BackStackManager backStackManager, SearchOrganizationInfo data) {
        if (onSearchResultItemClickListener != null) {
            onSearchResultItemClickListener.onResultItemClick(data);
        } else {
            // The status is read at tap time, so the toggle follows PickManager's current state
            // rather than what the row last showed.
            CheckStatus orgnizationCheckStatus = PickManager.getInstance().getOrgnizationCheckStatus(data.getId());
            PickManager.getInstance().checkOrganization(data.getId(), PickManager.isToCheck(orgnizationCheckStatus));
        }
    }

    @Override
    public int getItemViewType(SearchOrganizationInfo data, int position) {
        // Position 0 and any position above 1 give the organization row, and position 1 gives the
        // footer, whose layout id onCreateViewHolder checks against.
        int type = R.layout.rce_searchx_fragment_organization_result_item_checkable;
        if (position == 0) {
            type = R.layout.rce_searchx_fragment_organization_result_item_checkable;
        } else if (position == 1) {
            type = R.layout.rce_searchx_item_footview;
        }
        return type;
    }

    @Override
    public void search(String keyWord) {
        searchKeyWord = keyWord;
        // The request runs asynchronously; keyWord is captured in the callback, so each completion
        // names the keyword that started it.
        OrganizationTask.getInstance().searchOrganization(keyWord, pageSize, pageOffset, CommonExtendDataUtil.getInstance(), new SimpleResultCallback<List<SearchOrganizationInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchOrganizationInfo> searchOrganizationInfos) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // calling list.remove inside a for-each loop would throw.
                Iterator<SearchOrganizationInfo> it = searchOrganizationInfos.iterator();
                while (it.hasNext()) {
                    SearchOrganizationInfo info = it.next();
                    if (info.getCount() == 0) {
                        it.remove();
                    }
                }
                // The total is the size after filtering, so a page of 20 with 3 zero-count
                // organizations reports 17.
                totalSearchResultCount = searchOrganizationInfos.size();
                searchManager.onModuleSearchComplete(CheckableOrganizationSearchModule.this, keyWord, searchOrganizationInfos);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                // An empty list still reports completion for this module, so a failed search
                // simply shows no rows.
                searchManager.onModuleSearchComplete(CheckableOrganizationSearchModule.this, keyWord, new ArrayList<>());
            }
        });
        keyword = keyWord;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView, int viewType, List keywords) {
        if (viewType == R.layout.rce_searchx_fragment_organization_result_item_checkable) {
            return new CheckableOrganizationItemViewHolder(itemView, true);
        } else if (viewType == R.layout.rce_searchx_item_footview) {
            return new FootViewHolder(itemView, keywords);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, SearchOrganizationInfo data, boolean isExpend) {
        // Every holder that is not a footer is cast to the checkable organization holder, which is
        // the only other non-null type onCreateViewHolder returns.
        if (holder instanceof FootViewHolder) {
            ((FootViewHolder) holder).update(isExpend);
        } else {
            ((CheckableOrganizationItemViewHolder) holder).update(data);
        }
    }

    @Override
    public int getTotalSearchResultCount(List datas) {
        // The list passed in is ignored; the value comes from the last successful or failed search
        // callback.
        return totalSearchResultCount;
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List datas) {
        if (null == datas) return 0;
        return datas.size();
    }

    @Override
    public void changeOffset() {
        // With a pageSize of 20, successive calls move the offset to 20, 40 and so on for the next
        // search call, and resetOffset goes back to 0.
        pageOffset += pageSize;
    }

    @Override
    public void resetOffset() {
        pageOffset = 0;
    }

    private class CheckableOrganizationItemViewHolder extends BaseResultItemViewHolder<SearchOrganizationInfo> implements View.OnClickListener {

        ImageView checkbox;


        private String id;

        protected CheckableOrganizationItemViewHolder(View itemView, boolean isSearchResult) {
            super(itemView, isSearchResult);
            checkbox = itemView.findViewById(R.id.check_iv);
            itemView.setOnClickListener(this);
        }

        @Override
        public void update(SearchOrganizationInfo data) {
            super.update(data);
            id = data.getId();
            // Both company types get the organization icon, and every other type gets the team
            // icon.
            if (data.getOrganizationType() == OrganizationType.NORMAL_COMPANY ||
                    data.getOrganizationType() == OrganizationType.INDEPENDENT_COMPANY) {
                portrait.setImageResource(R.drawable.rce_ic_my_organize);
            } else {
                portrait.setImageResource(R.drawable.rce_ic_tab_team);
            }
            title.setTextAndStyle(data.getName(), data.getNameMatchStart(), data.getNameMatchEnd());
            List<OrganizationPathInfo> path = data.getPath();
            if (path != null && !path.isEmpty()) {
                // 只显示路径的最后两级
                if (path.size() > 2) {
                    // For a path A, B, C, D this keeps C and D; subList is a view over the path
                    // list, not a copy.
                    path = path.subList(path.size() - 2, path.size());
                }
                StringBuilder sb = new StringBuilder();
                for (OrganizationPathInfo info : path) {
                    sb.append(info.getName() + "/");
                }
                // Each name is followed by a slash, so cutting at the last slash drops the
                // trailing one: C/D/ becomes C/D.
                detail.setText(sb.substring(0, sb.lastIndexOf("/")));
                detail.setVisibility(View.VISIBLE);
            } else {
                detail.setVisibility(View.GONE);
            }
            // The row's tag holds the whole search info, which onClick reads back for the listener
            // and the status lookup.
            itemView.setTag(data);
            CheckStatus status = PickManager.getInstance().getOrgnizationCheckStatus(data.getId());
            updateCheckBox(status);
        }

        @Override
        public void onClick(View view) {
            SearchOrganizationInfo info = (SearchOrganizationInfo) view.getTag();
            if (onSearchResultItemClickListener != null) {
                onSearchResultItemClickListener.onResultItemClick(info);
            } else {
                CheckStatus groupCheckStatus = PickManager.getInstance().getOrgnizationCheckStatus(info.getId());
                // The status is looked up by the tagged info's id while the check uses the
                // holder's id; update sets both from the same data.
                PickManager.getInstance().checkOrganization(id, PickManager.isToCheck(groupCheckStatus));
            }
        }

        private void updateCheckBox(CheckStatus status) {
            // Opacity is reset on each draw because holders are recycled and DISABLED dims the
            // row; without this reset, a reused row would stay faded.
            title.setAlpha(1.0f);
            checkbox.setImageAlpha(255);
            switch (status) {
                case CHECKED:
                    checkbox.setImageResource(R.drawable.comm_ic_checkbox_full);
                    break;
                case UN_CHECKABLE:
                    checkbox.setImageResource(R.drawable.comm_ic_checkbox_full_gray);
                    break;
                case PART_CHECKED:
                    checkbox.setImageResource(R.drawable.comm_ic_checkbox_part_full);
                    break;
                case UN_CHECKED:
                    checkbox.setImageResource(R.drawable.comm_ic_checkbox_none);
                    break;
                case DISABLED:
                    // DISABLED draws an empty box at half opacity (128 of 255) and dims the title
                    // to 0.5.
                    checkbox.setImageAlpha(128);
                    title.setAlpha(0.5f);
                    checkbox.setImageResource(R.drawable.comm_ic_checkbox_none);
                    break;
                case PART_UNCHECKABLE:
                    checkbox.setImageResource(R.drawable.comm_ic_checkbox_part_gray);
                    break;
                // Any status not listed here leaves whatever image the box last showed.
                default:

            }
        }
    }
}
