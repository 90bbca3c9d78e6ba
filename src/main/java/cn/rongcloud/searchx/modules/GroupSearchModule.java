/*
 * Searches groups for the search screen and renders each hit as a row. search() resets per-search
 * state, raises a generation counter and picks a single- or multi-keyword path. Each path first
 * queries the local database and drops groups whose status is not NORMAL. When online, it then
 * races a delay timer against a server query on the full keyword: the timer reports local hits and
 * the server path reports converted server hits, both through
 * searchManager.onModuleSearchComplete. Every callback checks the generation it captured and
 * returns early if a newer search has started, and GroupItemViewHolder refreshes each hit from the
 * user data cache before building its title, matched-member line and type tag.
 */
package cn.rongcloud.searchx.modules;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.R;
import cn.rongcloud.esreport.EsReportUtils;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.util.Utils;
import cn.rongcloud.utils.ChineseEnglishSplitUtils;
import cn.rongcloud.utils.GsonUtil;

import com.brivario.teamslib.config.CommonExtendDataUtil;
import com.brivario.teamslib.config.UniformAuth;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.SearchGroupInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.imenum.GroupStatus;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.model.response.SearchGroupKeywordRepo;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GroupSearchModule extends SimpleSearchModule<SearchGroupInfo> {
    private static final String TAG = GroupSearchModule.class.getSimpleName();
    /**
     * Most recently created holder; each onCreateViewHolder call replaces it, and getViewHolder
     * returns that latest one.
     */
    private GroupItemViewHolder viewHolder;
    /**
     * Raw server results for the current search; search() sets it to null, and it becomes non-null
     * only when the server answers before the delay timer fires, which tells the timer not to
     * report local results.
     */
    private List<SearchGroupKeywordRepo> finalSearchGroupInfoList = null;
    /**
     * Set true when the delay timer runs; once true, a server answer that arrives later is ignored
     * by the success callbacks.
     */
    private boolean startHandle = false;
    private int searchGeneration = 0; // 每次搜索递增，用于忽略上一次搜索的回调
    private final List<SearchGroupInfo> localSearchGroupInfoList = new ArrayList<>(); // 本地搜索结果
    /**
     * Ids already copied into localSearchGroupInfoList during the multi-keyword merge; a
     * concurrent key set whose add() returns false for an id already present.
     */
    private final Set<String> processedGroupIds = ConcurrentHashMap.newKeySet();
    /**
     * Counts successful local database callbacks in the multi-keyword path; the merge runs once it
     * reaches the number of split keywords.
     */
    private final AtomicInteger completedSearchesInteger = new AtomicInteger(0);

    @Override
    public int getPriority() {
        return SearchModuleConfig.Priority.GROUP.value;
    }

    @Override
    public void search(String searchKeyWord) {
        // Race flags are reset first so the new search's timer and server callbacks start from the
        // state where no result has been reported yet.
        finalSearchGroupInfoList = null;
        startHandle = false;
        // Callbacks capture this value when issued; example: searching "ab" and then "abc" moves
        // it from 1 to 2, so late callbacks from "ab" compare 1 with 2 and return without
        // reporting.
        searchGeneration++;
        this.searchKeyWord = searchKeyWord;
        // 清除上一次的结果
        localSearchGroupInfoList.clear();
        processedGroupIds.clear();

        // The click event is sent before the blank-keyword check, so blank searches are still
        // counted; its id is the gateway domain account and account name joined by an underscore.
        String domainAndTeamID = CacheManager.getInstance().getCacheGetWayDomainAccount() + "_" + CacheManager.getInstance().getCacheGetWayAccountName();
        RadarUtils.getInstance().onEventVersion2("click_search_result", domainAndTeamID, "group");
        // Blank or whitespace-only input completes at once with an empty list and starts no
        // database or server query.
        if (searchKeyWord == null || searchKeyWord.trim().isEmpty()) {
            searchManager.onModuleSearchComplete(this, searchKeyWord, new ArrayList<>());
            return;
        }
        Log.d(TAG, "搜索 群组search: keyword=" + searchKeyWord);
        // Each split part gets its own local query, while the server query later always uses the
        // whole keyword.
        String[] keyWords = ChineseEnglishSplitUtils.splitText(searchKeyWord);
        if (keyWords.length > 1) {
            // 分割关键字查询
            searchGroupMultiKeyWord(searchKeyWord, keyWords);
        } else {
            searchGroupSingleKeyWord(searchKeyWord);
        }
    }

    /**
     * Runs one local query per split keyword, merges and dedupes the hits once every query has
     * succeeded, then runs the same timer-versus-server race as the single-keyword path.
     */
    private void searchGroupMultiKeyWord(String keyword, String[] groupMultiKeyWord) {
        // Collects filtered hits from every keyword callback; additions are synchronized on the
        // list itself.
        final List<SearchGroupInfo> multiSearchGroupInfoList = new ArrayList<>();
        final int generation = searchGeneration;
        // Counter and id set are cleared before any query is issued, so counts from an earlier
        // batch cannot trigger this batch's merge early.
        completedSearchesInteger.set(0);
        processedGroupIds.clear();
        for (String groupKeyWord : groupMultiKeyWord) {
            GroupTask.getInstance().searchGroupFromDb(groupKeyWord, new SimpleResultCallback<List<SearchGroupInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<SearchGroupInfo> localSearchGroupInfos) {
                    if (generation != searchGeneration) {
                        return;
                    }
                    // A null or empty list adds nothing but still counts toward completion below.
                    if (localSearchGroupInfos != null && !localSearchGroupInfos.isEmpty()) {
                        Iterator<SearchGroupInfo> iterator = localSearchGroupInfos.iterator();
                        while (iterator.hasNext()) {
                            SearchGroupInfo groupInfo = iterator.next();
                            // Only NORMAL groups stay; the others are removed from the callback's
                            // list in place.
                            if (groupInfo.getStatus() != GroupStatus.NORMAL.getValue()) {
                                iterator.remove();
                            }
                        }
                        if (!localSearchGroupInfos.isEmpty()) {
                            synchronized (multiSearchGroupInfoList) {
                                multiSearchGroupInfoList.addAll(localSearchGroupInfos);
                            }
                        }
                    }
                    // Only success callbacks increment the counter; with two split keywords, the
                    // first callback gets 1 and waits, and the second gets 2 and runs the merge.
                    int completeIndex = completedSearchesInteger.incrementAndGet(); // 原子递增
                    // The merge keeps first-seen order: a group matched by both parts appears
                    // once, at the position of its first hit.
                    if (completeIndex >= groupMultiKeyWord.length) {
                        // 去重合并结果
                        for (SearchGroupInfo user : multiSearchGroupInfoList) {
                            // Set的add方法返回true表示添加了新元素，false表示已存在相同元素
                            if (processedGroupIds.add(user.getId())) {
                                localSearchGroupInfoList.add(user);
                            }
                        }
                        // 本地搜索结果完成后再走服务端接口
                        if (Utils.isNetworkConnected(BaseApplication.getContext())) {
                            // The delay comes from UniformAuth config and sets how long the server
                            // has before local results are shown instead.
                            long searchDelayDuration = UniformAuth.getInstance().getsearchDelayDuration();
                            // Handler() binds to the looper of the calling thread, so the timer
                            // runs on the same thread as these callbacks.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (generation != searchGeneration) {
                                        return;
                                    }
                                    // Marks the deadline as passed even when the server already
                                    // answered, so any later server answer is dropped.
                                    startHandle = true;
                                    // Merged local hits are reported only if no server list was
                                    // stored in time.
                                    if (finalSearchGroupInfoList == null) {
                                        searchManager.onModuleSearchComplete(GroupSearchModule.this, keyword, localSearchGroupInfoList);
                                    }
                                }
                            }, searchDelayDuration);
                            long startTime = System.currentTimeMillis();
                            // The server gets the full keyword, not the split parts; the second
                            // argument is passed as an empty string.
                            GroupTask.getInstance().searchGroupFromServer(keyword, "", new SimpleResultCallback<List<SearchGroupKeywordRepo>>() {
                                @Override
                                public void onSuccessOnUiThread(List<SearchGroupKeywordRepo> finalSearchGroupInfoList) {
                                    SLog.d("Teams-Log", TAG, "搜索 多关键词 群组全局搜索结果返回时长222===" + (System.currentTimeMillis() - startTime) + " 结果：" + GsonUtil.getInstance().objToJson(finalSearchGroupInfoList));
                                    if (generation != searchGeneration) {
                                        return;
                                    }
                                    // Server answered before the timer: its raw list is stored so
                                    // the timer skips the local report, and the converted list is
                                    // reported instead.
                                    if (!startHandle) {
                                        SLog.d("Teams-Log", TAG, "搜索 多关键词 群组全局搜索1秒内取服务端搜索结果222");
                                        GroupSearchModule.this.finalSearchGroupInfoList = finalSearchGroupInfoList;
                                        // An empty server list reports an empty result, not the
                                        // local hits.
                                        if (!GroupSearchModule.this.finalSearchGroupInfoList.isEmpty()) {
                                            // Conversion is asynchronous; if the timer fires
                                            // meanwhile, it sees the stored list and stays silent,
                                            // so this callback is the one that reports.
                                            GroupTask.getInstance().convertSearchGroupInfoFromSearchKeywordRepo(finalSearchGroupInfoList, new SimpleResultCallback<List<SearchGroupInfo>>() {
                                                @Override
                                                public void onSuccessOnUiThread(List<SearchGroupInfo> searchGroupInfos) {
                                                    if (generation != searchGeneration) {
                                                        return;
                                                    }
                                                    Iterator<SearchGroupInfo> iterator = searchGroupInfos.iterator();
                                                    while (iterator.hasNext()) {
                                                        SearchGroupInfo groupInfo = iterator.next();
                                                        if (groupInfo.getStatus() != GroupStatus.NORMAL.getValue()) {
                                                            iterator.remove();
                                                        }
                                                    }
                                                    // The count reflects the list after status
                                                    // filtering, 0 when nothing survives.
                                                    if (searchGroupInfos.isEmpty()) {
                                                        totalSearchResultCount = 0;
                                                    } else {
                                                        totalSearchResultCount = searchGroupInfos.size();
                                                    }
                                                    handleResult(GroupSearchModule.this, keyword, searchGroupInfos);
                                                }
                                            });
                                        } else {
                                            handleResult(GroupSearchModule.this, keyword, new ArrayList<>());
                                        }
                                    }
                                }

                                // On server failure the merged local hits are reported, with no
                                // check of startHandle.
                                @Override
                                public void onFailOnUiThread(RceErrorCode errorCode) {
                                    if (generation != searchGeneration) {
                                        return;
                                    }
                                    handleResult(GroupSearchModule.this, keyword, localSearchGroupInfoList);
                                }
                            });
                        } else {
                            // Offline: no timer and no server query run; the merged local hits are
                            // reported directly.
                            handleResult(GroupSearchModule.this, keyword, localSearchGroupInfoList);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same local-then-server race as the multi-keyword path, with one database query and no dedupe
     * step.
     */
    private void searchGroupSingleKeyWord(String keyword) {
        final int generation = searchGeneration;
        GroupTask.getInstance().searchGroupFromDb(keyword, new SimpleResultCallback<List<SearchGroupInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchGroupInfo> localSearchGroupInfos) {
                if (generation != searchGeneration) {
                    return;
                }
                // Filtering is skipped for a null list, which is then passed on unchanged to
                // whichever report runs.
                if (localSearchGroupInfos != null && !localSearchGroupInfos.isEmpty()) {
                    Iterator<SearchGroupInfo> iterator = localSearchGroupInfos.iterator();
                    while (iterator.hasNext()) {
                        SearchGroupInfo groupInfo = iterator.next();
                        if (groupInfo.getStatus() != GroupStatus.NORMAL.getValue()) {
                            iterator.remove();
                        }
                    }
                }
                // 本地搜索结果完成后再走服务端接口
                if (Utils.isNetworkConnected(BaseApplication.getContext())) {
                    // Delay from UniformAuth config; the server must answer within it for its
                    // results to be used.
                    long searchDelayDuration = UniformAuth.getInstance().getsearchDelayDuration();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (generation != searchGeneration) {
                                return;
                            }
                            // From here on, the success callback below ignores any server answer.
                            startHandle = true;
                            // The filtered local list is reported only if no server list was
                            // stored before the deadline.
                            if (finalSearchGroupInfoList == null) {
                                SLog.d("Teams-Log", TAG, "群组全局搜索===1秒后取本地搜索结果===");
                                searchManager.onModuleSearchComplete(GroupSearchModule.this, keyword, localSearchGroupInfos);
                            }
                        }
                    }, searchDelayDuration);
                    long startTime = System.currentTimeMillis();
                    // The second argument is passed as an empty string, as in the multi-keyword
                    // path.
                    GroupTask.getInstance().searchGroupFromServer(keyword, "", new SimpleResultCallback<List<SearchGroupKeywordRepo>>() {
                        @Override
                        public void onSuccessOnUiThread(List<SearchGroupKeywordRepo> finalSearchGroupInfoList) {
                            SLog.d("Teams-Log", TAG, "群组全局搜索结果返回时长===" + (System.currentTimeMillis() - startTime) + " 结果：" + GsonUtil.getInstance().objToJson(finalSearchGroupInfoList));
                            if (generation != searchGeneration) {
                                return;
                            }
                            // Server beat the timer: storing the raw list suppresses the timer's
                            // local report.
                            if (!startHandle) {
                                SLog.d("Teams-Log", TAG, "群组全局搜索1秒内取服务端搜索结果");
                                GroupSearchModule.this.finalSearchGroupInfoList = finalSearchGroupInfoList;
                                // An empty server list reports an empty result rather than falling
                                // back to local hits.
                                if (!GroupSearchModule.this.finalSearchGroupInfoList.isEmpty()) {
                                    GroupTask.getInstance().convertSearchGroupInfoFromSearchKeywordRepo(finalSearchGroupInfoList, new SimpleResultCallback<List<SearchGroupInfo>>() {
                                        @Override
                                        public void onSuccessOnUiThread(List<SearchGroupInfo> searchGroupInfos) {
                                            if (generation != searchGeneration) {
                                                return;
                                            }
                                            Iterator<SearchGroupInfo> iterator = searchGroupInfos.iterator();
                                            while (iterator.hasNext()) {
                                                SearchGroupInfo groupInfo = iterator.next();
                                                if (groupInfo.getStatus() != GroupStatus.NORMAL.getValue()) {
                                                    iterator.remove();
                                                }
                                            }
                                            // The count reflects the filtered list size, 0 when
                                            // nothing survives.
                                            if (searchGroupInfos.isEmpty()) {
                                                totalSearchResultCount = 0;
                                            } else {
                                                totalSearchResultCount = searchGroupInfos.size();
                                            }
                                            handleResult(GroupSearchModule.this, keyword, searchGroupInfos);
                                        }
                                    });
                                } else {
                                    handleResult(GroupSearchModule.this, keyword, new ArrayList<>());
                                }
                            }
                        }

                        // Failure falls back to this query's filtered local list, with no check of
                        // startHandle.
                        @Override
                        public void onFailOnUiThread(RceErrorCode errorCode) {
                            if (generation != searchGeneration) {
                                return;
                            }
                            handleResult(GroupSearchModule.this, keyword, localSearchGroupInfos);
                        }
                    });
                } else {
                    // Offline: the filtered local list is reported directly, with no timer.
                    handleResult(GroupSearchModule.this, keyword, localSearchGroupInfos);
                }
            }
        });
    }

    /**
     * Single funnel through which both search paths report results to searchManager.
     */
    private void handleResult(GroupSearchModule module, String keyword, List<SearchGroupInfo> searchGroupInfoList) {
        searchManager.onModuleSearchComplete(module, keyword, searchGroupInfoList);
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.rce_search_group_category);
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.rce_search_group_name);
    }

    @Override
    public int getItemViewType(SearchGroupInfo groupInfo, int position) {
        return R.layout.rce_searchx_group_result_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType, List<SearchGroupInfo> searchGroupInfos) {
        // Highlighting is enabled for every group row.
        viewHolder = new GroupItemViewHolder(view, true);
        return viewHolder;
    }

    @Override
    public int getTotalSearchResultCount(List<SearchGroupInfo> searchGroupInfos) {
        // Counts the list it is given, not totalSearchResultCount.
        return searchGroupInfos.size();
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public void changeOffset() {

    }

    @Override
    public int getItemCount(List<SearchGroupInfo> searchGroupInfos) {
        // A null list means no rows.
        if (searchGroupInfos == null) {
            return 0;
        }
        return searchGroupInfos.size();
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
    public void onBindViewHolder(RecyclerView.ViewHolder holder, SearchGroupInfo itemData, boolean clearMode) {
        ((GroupItemViewHolder) holder).update(itemData);
    }

    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, SearchGroupInfo data) {
        // A rapid second tap is ignored before any reporting or navigation.
        if (KeyBoardUtil.isFastDoubleClick()) {
            return;
        }
        // The click is reported with the current search keyword before the listener or
        // conversation opens.
        EsReportUtils.getInstance().reportSearchResultClick("group", data.getId(), searchKeyWord);
        // An attached listener replaces the default action of opening the group conversation.
        if (onSearchResultItemClickListener != null) {
            onSearchResultItemClickListener.onResultItemClick(data);
        } else {
            IMTask.IMKitApi.startConversation(context, Conversation.ConversationType.GROUP, data.getId(), data.getGroupName());
        }
    }

    public GroupItemViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * Row view for one group hit; title, detail and portrait come from the base holder, and this
     * class adds the type tag.
     */
    public class GroupItemViewHolder extends BaseResultItemViewHolder<SearchGroupInfo> {
        private TextView groupTypeTextView;

        public GroupItemViewHolder(View itemView, boolean isHighlight) {
            super(itemView, isHighlight);
            groupTypeTextView = itemView.findViewById(R.id.iv_group_type);
        }

        @Override
        public void update(SearchGroupInfo searchGroupInfo) {
            super.update(searchGroupInfo);
            // Cached group data overrides type, member count, portrait and status on the hit
            // object itself, so the row shows the latest cached values; on a cache miss the hit's
            // own fields stay.
            GroupInfo groupInfo = UserDataCacheManager.getInstance().getGroupInfo(searchGroupInfo.getId());
            if (groupInfo != null) {
                // The type is stored as the enum ordinal and read back below through
                // GroupType.valueOf.
                searchGroupInfo.setType(groupInfo.getType().ordinal());
                searchGroupInfo.setMemberCnt(groupInfo.getMemberCnt());
                searchGroupInfo.setGroupPortraitUrl(groupInfo.getPortraitUrl());
                searchGroupInfo.setStatus(groupInfo.getGroupStatus().getValue());
                searchGroupInfo.setGroupPortraitUrl(groupInfo.getPortraitUrl());
            }
            Context context = title.getContext();
            String groupName = searchGroupInfo.getGroupName();
            List<SearchStaffInfo> matchMemberList = searchGroupInfo.getMatchMemberList();
            // At most 9 matched members are shown; subList gives a view of the first 9.
            if (matchMemberList != null && matchMemberList.size() > 9) {
                matchMemberList = matchMemberList.subList(0, 9);
            }
            // The member line appears only when the group name itself did not match (start -1) and
            // at least one member matched; otherwise detail is hidden.
            if (searchGroupInfo.getGroupNameMatchStart() == -1 && matchMemberList != null && !matchMemberList.isEmpty()) {
                SpannableStringBuilder nameBuilder = new SpannableStringBuilder(context.getResources().getString(R.string.rce_search_contains));
                for (SearchStaffInfo staffInfo : matchMemberList) {
                    // An alias takes precedence over the name; a member with an alias is appended
                    // only when the alias has a match range or its start is -2.
                    if (!TextUtils.isEmpty(staffInfo.getAlias())) {
                        if (staffInfo.getAliasMatchStart() >= 0 && staffInfo.getAliasMatchEnd() >= 0) {
                            // 高亮展示
                            SpannableStringBuilder highLightBuilder = new SpannableStringBuilder(staffInfo.getAlias());
                            // The span covers [start, end) of the alias; example: alias "Lina"
                            // with start 1 and end 3 colors "in".
                            highLightBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.qf_color_search_highlight)),
                                    staffInfo.getAliasMatchStart(), staffInfo.getAliasMatchEnd(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            nameBuilder.append(highLightBuilder).append("、");
                        } else if (staffInfo.getAliasMatchStart() == -2) {
                            nameBuilder.append(staffInfo.getAlias()).append("、");
                        }
                    } else if (!TextUtils.isEmpty(staffInfo.getName())) {
                        // Without an alias, the name is always appended, highlighted when both
                        // match bounds are non-negative.
                        if (staffInfo.getNameMatchStart() >= 0 && staffInfo.getNameMatchEnd() >= 0) {
                            // 高亮展示
                            SpannableStringBuilder highLightBuilder = new SpannableStringBuilder(staffInfo.getName());
                            highLightBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.qf_color_search_highlight)),
                                    staffInfo.getNameMatchStart(), staffInfo.getNameMatchEnd(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            nameBuilder.append(highLightBuilder).append("、");
                        } else {
                            nameBuilder.append(staffInfo.getName()).append("、");
                        }
                    }
                }
                // Drops the last character, the separator after the final appended member;
                // example: prefix + "A、B、" becomes prefix + "A、B".
                if (nameBuilder.length() > 1) {
                    nameBuilder = nameBuilder.delete(nameBuilder.length() - 1, nameBuilder.length());
                }
                detail.setVisibility(View.VISIBLE);
                detail.setText(nameBuilder);
            } else {
                detail.setVisibility(View.GONE);
            }
            // valueOf may return null for an unknown type value; null is handled like CUSTOM.
            GroupType groupType = GroupType.valueOf(searchGroupInfo.getType());
            if (groupType == null || groupType.equals(GroupType.CUSTOM)) {
                // 私有群组
                // 个人群
                groupTypeTextView.setText(R.string.rce_group_tag_self);
                groupTypeTextView.setBackgroundResource(R.drawable.rce_tag_button_shape_self);
                groupTypeTextView.setTextColor(ContextCompat.getColor(groupTypeTextView.getContext(), R.color.color_tag_button_self));
                // Text, background and color are set, but the tag stays hidden for custom groups.
                groupTypeTextView.setVisibility(View.GONE);
                // Groups flagged by the extend-data filter show the bare name with no member
                // count.
                if (CommonExtendDataUtil.getInstance().shouldGroupFilter(searchGroupInfo.getId())) {
                    title.setTextAndStyle(groupName, searchGroupInfo.getGroupNameMatchStart(), searchGroupInfo.getGroupNameMatchEnd());
                } else {
                    int memberCount = searchGroupInfo.getMemberCnt();
                    if (memberCount != 0) {
                        // The count goes after the name, so the name's match offsets stay valid;
                        // example: "Design" with 12 members shows "Design(12)" with the same
                        // highlight range.
                        title.setTextAndStyle(groupName + "(" + memberCount + ")", searchGroupInfo.getGroupNameMatchStart(), searchGroupInfo.getGroupNameMatchEnd());
                    } else {
                        title.setTextAndStyle(groupName, searchGroupInfo.getGroupNameMatchStart(), searchGroupInfo.getGroupNameMatchEnd());
                    }
                }

            } else {
                title.setTextAndStyle(groupName, searchGroupInfo.getGroupNameMatchStart(), searchGroupInfo.getGroupNameMatchEnd());
                // Other types show the tag; department and company groups share the depart style
                // and differ only in text.
                groupTypeTextView.setVisibility(View.VISIBLE);
                if (GroupType.DEPARTMENT.equals(groupType)) {
                    // 部门群
                    groupTypeTextView.setText(R.string.rce_group_tag_department);
                    groupTypeTextView.setBackgroundResource(R.drawable.rce_tag_button_shape_depart);
                    groupTypeTextView.setTextColor(ContextCompat.getColor(groupTypeTextView.getContext(), R.color.color_tag_button_depart));
                } else if (GroupType.COMPANY.equals(groupType)) {
                    // 公共群
                    groupTypeTextView.setText(R.string.rce_group_tag_company);
                    groupTypeTextView.setBackgroundResource(R.drawable.rce_tag_button_shape_depart);
                    groupTypeTextView.setTextColor(ContextCompat.getColor(groupTypeTextView.getContext(), R.color.color_tag_button_depart));
                } else if (GroupType.ALL.equals(groupType)) {
                    // 全员群
                    groupTypeTextView.setText(R.string.rce_group_tag_all);
                    groupTypeTextView.setBackgroundResource(R.drawable.rce_tag_button_shape_all);
                    groupTypeTextView.setTextColor(ContextCompat.getColor(groupTypeTextView.getContext(), R.color.color_tag_button_all));
                }
            }
            // The portrait uses the URL that may have been refreshed from the cache above.
            GlideKitImageEngine.getInstance().loadCircleGroupPortraitImage(context, searchGroupInfo.getGroupPortraitUrl(), portrait);
        }
    }
}
