/*
 * Searches organizations by keyword through OrganizationTask, using the paging values from
 * SimpleSearchModule, and reports the returned list to the SearchManager through
 * onModuleSearchComplete; on failure it reports an empty list. Results are drawn as organization
 * rows plus a footer row, and onCreateViewHolder maps each layout id back to a holder. On first
 * bind, each non-independent row fetches its department chief path asynchronously and caches the
 * text in pathMap by organization id, so later binds reuse it. pathMap is created in onInit and
 * cleared in onDeInit, so onInit must run before any row is bound. Clicking a row pushes an
 * OrganizationMemberFragment for that organization onto the back stack.
 */
package cn.rongcloud.searchx.modules;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contact.OrganizationHelper;
import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.organization.OrganizationMemberFragment;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.SearchManager;
import cn.rongcloud.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.searchx.viewHolder.FootViewHolder;

import com.brivario.teamslib.config.CommonExtendDataUtil;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.OrganizationType;
import io.rong.imkit.model.SearchOrganizationInfo;
import io.rong.imkit.rcelib.OrganizationTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrganizationSearchModule extends SimpleSearchModule<SearchOrganizationInfo> {

    private static final String TAG = "OrganizationSearchModule";

    /**
     * Maps an organization id to its path text. Only non-empty paths from a successful chief-path
     * lookup are stored here.
     */
    private Map<String, String> pathMap;

    @Override
    public void onInit(SearchManager searchManager, Context context) {
        super.onInit(searchManager, context);
        // The map exists only after onInit, so binding a row or calling onDeInit before onInit
        // would throw a NullPointerException.
        pathMap = new HashMap<>();
    }

    @Override
    public void onDeInit() {
        super.onDeInit();
        // Clearing forces the next session's rows to fetch their paths again.
        pathMap.clear();
    }

    @Override
    public int getPriority() {
        // ORGANIZATION is 91, the lowest value in SearchModuleConfig.Priority.
        return SearchModuleConfig.Priority.ORGANIZATION.value;
    }

    @Override
    public void search(String keyword) {
        // Stored so that getSearchWord returns the keyword of the latest request, even before its
        // callback arrives.
        searchKeyWord = keyword;
        OrganizationTask.getInstance()
                .searchOrganization(
                        keyword,
                        pageSize,
                        pageOffset,
                        CommonExtendDataUtil.getInstance(),
                        new SimpleResultCallback<List<SearchOrganizationInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(
                                    List<SearchOrganizationInfo> organizationInfoList) {
                                // The count is the size of the returned page. With the default
                                // pageSize of 10000, that is at most 10000.
                                totalSearchResultCount = organizationInfoList.size();
                                searchManager.onModuleSearchComplete(
                                        OrganizationSearchModule.this,
                                        keyword,
                                        organizationInfoList);
                            }

                            @Override
                            public void onFailOnUiThread(RceErrorCode e) {
                                super.onFailOnUiThread(e);
                                // A failure still completes the search for this keyword, with no
                                // results, so the manager gets an answer from every module.
                                searchManager.onModuleSearchComplete(
                                        OrganizationSearchModule.this, keyword, new ArrayList<>());
                            }
                        });
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.rce_search_organization_category);
    }

    @Override
    public int getItemViewType(SearchOrganizationInfo searchOrganizationInfo, int position) {
        // The choice depends on the position argument, not on the item. Position 0 gives the
        // result layout, 1 gives the footer layout, and any other value, for example 5, falls back
        // to the result layout.
        int viewType = R.layout.rce_searchx_fragment_organization_result_item;
        if (position == NORMAL_TYPE) {
            return R.layout.rce_searchx_fragment_organization_result_item;
        } else if (position == FOOT_TYPE) {
            return R.layout.rce_searchx_item_footview;
        }

        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType, List list) {
        // Layout ids double as view types. A view type other than these two yields a null holder.
        if (viewType == R.layout.rce_searchx_fragment_organization_result_item) {
            return new OrganizationItemViewHolder(view, true);
        } else if (viewType == R.layout.rce_searchx_item_footview) {
            return new FootViewHolder(view, list);
        } else {
            return null;
        }
    }

    @Override
    public int getTotalSearchResultCount(List list) {
        // The list argument is ignored. The value comes from the last successful search.
        return totalSearchResultCount;
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List list) {
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    @Override
    public void changeOffset() {
        // Moves forward by one page. With the default pageSize, the offset goes from 0 to 10000.
        pageOffset += pageSize;
    }

    @Override
    public void resetOffset() {
        pageOffset = 0;
    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    @Override
    public void onBindViewHolder(
            RecyclerView.ViewHolder holder, SearchOrganizationInfo searchOrganizationInfo, boolean logMatchRichContentItem) {
        // Any holder that is not a footer is cast to OrganizationItemViewHolder, so another holder
        // type here would throw ClassCastException.
        if (holder instanceof FootViewHolder) {
            ((FootViewHolder) holder).update(logMatchRichContentItem);
        } else {
            ((OrganizationItemViewHolder) holder).update(searchOrganizationInfo);
        }
    }

    @Override
    public void onItemClick(
            Context context, BackStackManager backStackManager, SearchOrganizationInfo searchOrganizationInfo) {
        // The fragment gets the clicked organization's id and is pushed into the search container
        // under the tag "org".
        backStackManager.push(
                R.id.searchFragmentContainer,
                OrganizationMemberFragment.newFragment(searchOrganizationInfo.getId(), "", true),
                "org");
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.rce_search_category_organization);
    }

    protected class OrganizationItemViewHolder
            extends BaseResultItemViewHolder<SearchOrganizationInfo> {
        /**
         * Id of the item most recently bound to this holder. The path callback compares it with
         * the item it was started for.
         */
        private String id;

        protected OrganizationItemViewHolder(View itemView, boolean largerLeftAvatar) {
            super(itemView, largerLeftAvatar);
        }

        @Override
        public void update(SearchOrganizationInfo searchOrganizationInfo) {
            super.update(searchOrganizationInfo);
            id = searchOrganizationInfo.getId();
            // Both company types load their portrait URL with the organization drawable as the
            // placeholder. Every other type uses the portrait loader.
            if (searchOrganizationInfo.getOrganizationType() == OrganizationType.NORMAL_COMPANY
                    || searchOrganizationInfo.getOrganizationType()
                    == OrganizationType.INDEPENDENT_COMPANY) {
                RongConfigCenter.featureConfig()
                        .getKitImageEngine()
                        .loadCircleImage(
                                this.portrait.getContext(),
                                searchOrganizationInfo.getPortraitUrl(),
                                R.drawable.rce_ic_my_organize,
                                this.portrait);
            } else {
                RongConfigCenter.featureConfig()
                        .getKitImageEngine()
                        .loadCirclePortraitImage(
                                this.portrait.getContext(),
                                searchOrganizationInfo.getPortraitUrl(),
                                this.portrait);
            }
            // Styles the name's match range, then appends the member count formatted through the
            // result-item string resource.
            this.title.setTextAndStyle(
                    searchOrganizationInfo.getName(),
                    searchOrganizationInfo.getNameMatchStart(),
                    searchOrganizationInfo.getNameMatchEnd());
            this.title.append(
                    String.format(
                            itemView.getContext()
                                    .getResources()
                                    .getString(R.string.rce_search_result_item),
                            searchOrganizationInfo.getCount()));

            String path = pathMap.get(searchOrganizationInfo.getId());
            if (searchOrganizationInfo.getOrganizationType()
                    == OrganizationType.INDEPENDENT_COMPANY) {
                // Independent companies hide the path line and never request a path.
                this.detail.setVisibility(View.GONE);
            } else {
                this.detail.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(path)) {
                    detail.setText(path);
                } else {
                    // Cleared before the request so that a recycled holder does not keep showing
                    // the previous row's path while waiting.
                    detail.setText("");
                    OrganizationTask.getInstance()
                            .getOrganizationChiefPath(
                                    searchOrganizationInfo.getId(),
                                    OrganizationType.DEPARTMENT,
                                    new SimpleResultCallback<List<OrganizationPathInfo>>() {
                                        @Override
                                        public void onSuccessOnUiThread(
                                                List<OrganizationPathInfo> OrganizationPathInfoList) {
                                            String path =
                                                    OrganizationHelper.getPathString(
                                                            OrganizationPathInfoList);
                                            // Ignore results for a holder that has since been rebound
                                            if (id == null
                                                    || id.equals(
                                                            searchOrganizationInfo.getId())) {
                                                if (!TextUtils.isEmpty(path)) {
                                                    // Only non-empty paths are cached, so an
                                                    // organization with an empty path is requested again
                                                    // on every bind.
                                                    pathMap.put(
                                                            searchOrganizationInfo.getId(), path);
                                                    detail.setText(path);
                                                } else {
                                                    // Hidden only for this bind. The next bind sets it
                                                    // visible again, because nothing was cached.
                                                    detail.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    });
                }
            }
        }
    }
}
