/*
 * Runs a contact search for one keyword and turns the hits into list rows with click actions.
 * Visitors only get friend-name matches, plus any robot list passed in. Other users get friend
 * matches, then local staff matches; when online, a server search races a delay timer, and the
 * shared fields startHandle, finalSearchStaffInfoList and searchGeneration decide which answer is
 * used and drop callbacks from older searches. handleSearchResult filters, merges and
 * de-duplicates the chosen lists, stores the total and reports to the SearchManager.
 * StaffViewHolder binds each row and routes clicks to a call menu, a detail page or a private
 * chat.
 */
package cn.rongcloud.searchx.modules;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.Brand;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.OrganizationHelper;
import cn.rongcloud.contact.R;
import cn.rongcloud.contact.RobotDetailActivity;
import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.esreport.EsReportUtils;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.SearchManager;
import cn.rongcloud.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.searchx.viewHolder.FootViewHolder;
import cn.rongcloud.util.Utils;
import cn.rongcloud.web.image.down.PermissionCheckUtil;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;

import com.google.gson.Gson;
import com.brivario.teamslib.config.CommonExtendDataUtil;
import com.brivario.teamslib.config.ContactPermFilterUtil;
import com.brivario.teamslib.config.UniformAuth;
import com.xuexiang.xaop.util.PermissionUtils;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.feature.jobtag.widget.JobTagViewOther;
import io.rong.imkit.model.AppRobotInfo;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.FriendTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.utils.SearchUtils;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RongUtils;
import io.rong.imlib.model.Conversation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 内部全局搜索员工
 */
public class StaffSearchModule extends SimpleSearchModule<SearchStaffInfo> {
    private static final String TAG = "StaffSearchModule";
    /**
     * Set in onInit and read by doSearch for the network check and by containsRobotName, so it is
     * null until onInit has run.
     */
    private Context mContext;
    /**
     * Holds the data of the row bound most recently, written by StaffViewHolder.update and
     * returned by getSearchStaffInfo; it is not the clicked row.
     */
    protected SearchStaffInfo searchStaffInfo;
    /**
     * Robot ids passed to the server search so it leaves them out; empty unless the array
     * constructor is used, in which case the list is a fixed-size view over that array.
     */
    private List<String> exceptRobotIdList = new ArrayList<>();

    /**
     * Read on each bind, so a change affects only rows bound afterwards.
     */
    private boolean isCallIconVisible = true;

    public void setCallIconVisible(boolean callIconVisible) {
        isCallIconVisible = callIconVisible;
    }

    /**
     * Both constructors read the file-transfer robot id once into fileTransferRobotId; the row
     * filter and the synthetic robot entry read it again from FeatureConfigManager.
     */
    public StaffSearchModule() {
        pathMap = new HashMap<>();
        fileTransferRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
    }

    /**
     * The array must not be null, because Arrays.asList throws NullPointerException for a null
     * array.
     */
    public StaffSearchModule(String[] exceptRobotIdArray) {
        exceptRobotIdList = Arrays.asList(exceptRobotIdArray);
        pathMap = new HashMap<>();
        fileTransferRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
    }

    @Override
    public void search(String keyword) {
        finalSearchStaffInfoList = null;
        startHandle = false;
        searchGeneration++;
        //网关域账号埋点
        String domainAccount = CacheManager.getInstance().getCacheGetWayDomainAccount();
        String name = CacheManager.getInstance().getCacheGetWayAccountName();
        // The analytics label joins the cached domain account and account name with an underscore,
        // for example "acc" and "Name" give "acc_Name".
        RadarUtils.getInstance().onEventVersion2("click_search_result", domainAccount + "_" + name, "staff");
        // Always starts at the current pageOffset with no local robot list, so paging depends on
        // changeOffset and resetOffset being called beforehand.
        doSearch(keyword, pageSize, pageOffset, new ArrayList<>());
    }

    @Override
    public void onInit(SearchManager searchManager, Context context) {
        super.onInit(searchManager, context);
        this.mContext = context;
    }

    protected String fileTransferRobotId;
    private Map<String, String> pathMap;
    RecyclerView.ViewHolder holder = null;

    /**
     * Picks the visitor path or the staff path from the cached user type. Every path ends in
     * exactly one onModuleSearchComplete call, except when the server answer and the timer both
     * run (see searchStaffByKeywordFromServer).
     */
    private void doSearch(String keyword, int pageSize, int pageOffset, List<SearchStaffInfo> localSearchRobotInfos) {
        searchKeyWord = keyword;
        // Captured here so the delayed runnable and the server callbacks can tell whether a newer
        // search has started since.
        final int generation = searchGeneration;
        StaffInfo userInfo = CacheTask.getInstance().getMyStaffInfo();
        // Without the current user's staff info there is nothing to search with, so an empty
        // result is reported and the manager is not left waiting.
        if (userInfo == null) {
            SLog.d("Teams-Log", TAG, "doSearch: Current user info is null, cannot search. (可能未登录或缓存未加载)");
            if (searchManager != null) {
                searchManager.onModuleSearchComplete(StaffSearchModule.this, keyword, new ArrayList<>());
            }
            return;
        }
        if (userInfo.getUserType() == UserType.VISITOR) {
            FriendTask.getInstance().searchFriendsWithName(keyword, new SimpleResultCallback<List<SearchStaffInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<SearchStaffInfo> searchStaffInfos) {
                    //访客模式搜索好友
                    if (localSearchRobotInfos != null && localSearchRobotInfos.size() > 0) {
                        if (searchStaffInfos == null) {
                            searchStaffInfos = new ArrayList<>();
                        }
                        searchStaffInfos.addAll(localSearchRobotInfos);
                    }//好友和机器人都加载完毕
                    if (null != searchStaffInfos && !searchStaffInfos.isEmpty()) {
                        totalSearchResultCount = searchStaffInfos.size();
                    } else {
                        totalSearchResultCount = 0;
                    }
                    searchManager.onModuleSearchComplete(StaffSearchModule.this, keyword, searchStaffInfos);
                }

                @Override
                public void onFailOnUiThread(RceErrorCode e) {
                    super.onFailOnUiThread(e);
                    searchManager.onModuleSearchComplete(StaffSearchModule.this, keyword, new ArrayList<>());
                }
            });
        } else {
            // 搜索内部好友
            FriendTask.getInstance().searchFriendsWithName(keyword, new SimpleResultCallback<List<SearchStaffInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<SearchStaffInfo> searchOutStaffInfos) {
                    // 搜索内部员工
                    UserTask.getInstance().searchStaff(keyword, pageSize, pageOffset, new SimpleResultCallback<List<SearchStaffInfo>>() {
                        @Override
                        public void onSuccessOnUiThread(List<SearchStaffInfo> localSearchStaffInfos) {

                            if (Utils.isNetworkConnected(mContext)) {
                                //走远程服务器搜索
                                long getsearchDelayDuration = UniformAuth.getInstance().getsearchDelayDuration();
                                SLog.d("Teams-Log", TAG, "全局搜索---延长时间：" + getsearchDelayDuration);
                                // The Handler is bound to the thread that runs this UI-thread
                                // callback, so the runnable later runs on that same thread as the
                                // server callbacks.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A newer search has started, so this timer must not
                                        // report the old keyword.
                                        if (generation != searchGeneration) {
                                            return;
                                        }
                                        // From here on a late server success is ignored, because
                                        // its callback only acts while startHandle is false.
                                        startHandle = true;
                                        // If the keyword matches the localized file-transfer name
                                        // and the robot is not in the local hits, a synthetic
                                        // robot row is put first.
                                        SearchUtils.Range range = SearchUtils.rangeOfKeyword(BaseApplication.getContext().getString(R.string.comm_file_transfer), keyword);
                                        if (range != null && !hasFileTransferRobot(localSearchStaffInfos)) {
                                            SearchStaffInfo fileRobot = getFileTransferRobotSearchStaffInfo(range);
                                            if (fileRobot != null) localSearchStaffInfos.add(0, fileRobot);
                                        }
                                        // A non-null list means the server answered, or failed,
                                        // before the timer, and that path has already reported.
                                        if (finalSearchStaffInfoList == null) {//延迟时间内拿不到服务端数据则取本地数据
                                            SLog.d("Teams-Log", TAG, "===1秒后取本地搜索结果===");
                                            handleSearchResult(keyword, searchOutStaffInfos, localSearchStaffInfos);
                                        }
                                    }
                                }, getsearchDelayDuration);
                                SLog.d("Teams-Log", TAG, "全局搜索---开始服务端搜索");
                                // Started after the timer is posted; both race for the result, and
                                // the timer's delay is the server's budget.
                                searchStaffByKeywordFromServer(keyword, searchOutStaffInfos, localSearchStaffInfos, generation);
                            } else {
                                // Offline: the local staff hits are used at once and no timer is
                                // set.
                                handleSearchResult(keyword, searchOutStaffInfos, localSearchStaffInfos);
                            }
                        }

                    });
                }

                @Override
                public void onFailOnUiThread(RceErrorCode e) {
                    super.onFailOnUiThread(e);
                    searchManager.onModuleSearchComplete(StaffSearchModule.this, keyword, new ArrayList<>());
                }
            });
        }
    }

    //延迟时间内返回的服务端搜索结果；延迟到期后startHandle置位，不再采用服务端结果
    private CopyOnWriteArrayList<SearchStaffInfo> finalSearchStaffInfoList = null;
    private boolean startHandle = false;
    private int searchGeneration = 0;

    /**
     * Queries the server with the same paging and the excluded robot ids. A success is used only
     * if it beats the timer; a failure falls back to the local list.
     */
    private void searchStaffByKeywordFromServer(String keyword, List<SearchStaffInfo> searchOutStaffInfos, List<SearchStaffInfo> localSearchStaffInfos, int generation) {
        // Used only to log how long the request took.
        long lastTime = System.currentTimeMillis();
        UserTask.getInstance().searchStaffByKeywordFromServer(keyword, exceptRobotIdList, pageSize, pageOffset, new SimpleResultCallback<List<SearchStaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchStaffInfo> searchStaffInfoList) {
                if (generation != searchGeneration) {
                    return;
                }
                long resultTime = System.currentTimeMillis();
                long reqDuration = (resultTime - lastTime);
                SLog.d("Teams-Log", TAG, "全局搜索===结果返回时长" + reqDuration + "  startHandle:" + startHandle);
                // After the timer has fired, the local result has already been reported, so the
                // server result is dropped.
                if (!startHandle) {
                    SLog.d("Teams-Log", TAG, "全局搜索===1秒内取服务端搜索结果");
                    // A non-null finalSearchStaffInfoList is what tells the pending timer that the
                    // server has already answered.
                    finalSearchStaffInfoList = new CopyOnWriteArrayList<>(searchStaffInfoList);
                    SearchUtils.Range range = SearchUtils.rangeOfKeyword(BaseApplication.getContext().getString(R.string.comm_file_transfer), keyword);

                    // Same synthetic file-transfer row as on the timer path, checked against the
                    // server list this time.
                    if (range != null && !hasFileTransferRobot(searchStaffInfoList)) {
                        SearchStaffInfo fileRobot = getFileTransferRobotSearchStaffInfo(range);
                        if (fileRobot != null) finalSearchStaffInfoList.add(0, fileRobot);
                        handleSearchResult(keyword, searchOutStaffInfos, finalSearchStaffInfoList);
                    } else {
                        handleSearchResult(keyword, searchOutStaffInfos, finalSearchStaffInfoList);
                    }
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode e) {
                super.onFailOnUiThread(e);
                if (generation != searchGeneration) {
                    return;
                }
                // The local staff hits become the result, and setting finalSearchStaffInfoList
                // stops a timer that has not fired yet from reporting again.
                finalSearchStaffInfoList = new CopyOnWriteArrayList<>(localSearchStaffInfos);
                handleSearchResult(keyword, searchOutStaffInfos, finalSearchStaffInfoList);
            }

        });
    }

    /**
     * Linear scan by id; returns false for an empty list. TextUtils.equals counts two nulls as
     * equal, so an entry with a null id matches when the robot id is also null.
     */
    private boolean hasFileTransferRobot(List<SearchStaffInfo> localSearchStaffInfos) {
        boolean flag = false;
        for (SearchStaffInfo entry : localSearchStaffInfos) {
            if (TextUtils.equals(entry.getId(), fileTransferRobotId)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Builds a row for the file-transfer robot with its localized name and local drawable as
     * portrait. The match range is stored with an exclusive end, for example a range with start 0
     * and end 1 gives highlight 0 to 2.
     */
    private SearchStaffInfo getFileTransferRobotSearchStaffInfo(SearchUtils.Range range) {
        SearchStaffInfo fileRobot = new SearchStaffInfo();
        String id = FeatureConfigManager.getInstance().getFileTransferRobotId();
        fileRobot.setId(id);
        String name = BaseApplication.application.getString(R.string.comm_file_transfer);
        fileRobot.setName(name);
        if (range != null) {
            int start = range.getStart();
            int end = range.getEnd();
            fileRobot.setNameMatchStart(start);
            fileRobot.setNameMatchEnd(end + 1);
        }
        fileRobot.setPortraitUrl(RongUtils.getUrlPathFromDrawableRes(BaseApplication.application, R.drawable.qf_ic_file_transfer));
        // A match start still at -1 is replaced by -2.
        if (fileRobot.getNameMatchStart() == -1) {
            fileRobot.setNameMatchStart(-2);
        }
        return fileRobot;
    }

    /**
     * Synchronized so that the timer and server paths cannot build a result at the same time.
     * Keeps the file-transfer robot, robots marked searchable, and other users that pass the
     * meeting filter and the org-visibility check, then appends the friend matches.
     */
    private synchronized void handleSearchResult(String keyword, List<SearchStaffInfo> searchOutStaffInfos, List<SearchStaffInfo> localSearchStaffInfos) {
        List<SearchStaffInfo> mResultList = new ArrayList<>();
        if (localSearchStaffInfos != null && !localSearchStaffInfos.isEmpty()) {
            // 将机器人的搜索结果添加到搜索结果中
            List<SearchStaffInfo> newLocalSearchStaffInfos = new ArrayList<>();
            for (SearchStaffInfo searchStaffInfo : localSearchStaffInfos) {
                if (null != searchStaffInfo) {
                    String id = searchStaffInfo.getId();
                    //过滤配置中不可搜索的机器人
                    int userType = searchStaffInfo.getUserType();
                    // The file-transfer robot skips every filter below.
                    if (TextUtils.equals(id, fileTransferRobotId)) {
                        // 是否属文件机器人，是则单独处理
                        newLocalSearchStaffInfos.add(searchStaffInfo);
                        continue;
                    }
                    // A robot config, when there is one, decides alone through isSupportSearch;
                    // without one, only entries of ROBOT type count as searchable robots.
                    AppRobotInfo appRobotSearchInfo = UserTask.getInstance().getAppRobotSearchInfo(searchStaffInfo);
                    boolean robotResultVisible;
                    if (appRobotSearchInfo != null) {
                        robotResultVisible = appRobotSearchInfo.isSupportSearch();
                    } else {
                        //机器人类型默认搜索
                        robotResultVisible = (userType == UserType.ROBOT.getValue() && !TextUtils.equals(FeatureConfigManager.getInstance().getFileTransferRobotId(), id));
                    }
                    // Searchable robots are kept at once and skip the meeting and org-visibility
                    // filters below.
                    if (robotResultVisible) {
                        newLocalSearchStaffInfos.add(searchStaffInfo);
                        continue;
                    }
                    // Only while picking people for a meeting are users dropped by the configured
                    // user filter.
                    boolean isMeetingContact = PickManager.getInstance().getPickType() == CommonConstant.PickConst.PickType.MEETING;
                    //会议选人时按配置过滤用户
                    if (isMeetingContact && CommonExtendDataUtil.getInstance().shouldUserFilter(id)) {
                        continue;
                    }
                    //检测用户在组织搜索中是否可见
                    if (!ContactPermFilterUtil.getInstance().isOrgSearchVisible(id)) {
                        continue;
                    }
                    newLocalSearchStaffInfos.add(searchStaffInfo);
                }
            }
            mResultList.addAll(newLocalSearchStaffInfos);
        }
        // Friend matches come after the staff hits, so for a shared id the staff entry comes first
        // and is the one kept.
        mResultList.addAll(searchOutStaffInfos);
        // 当结果列表中出现存在相同ID的数据，需要进行校验，销毁其中一个
        List<String> filterIdList = new ArrayList<>();
        List<SearchStaffInfo> deleteSearchStaffInfoList = new ArrayList<>();
        for (SearchStaffInfo searchStaffInfo : mResultList) {
            if (filterIdList.contains(searchStaffInfo.getId())) {
                deleteSearchStaffInfoList.add(searchStaffInfo);
                continue;
            }
            filterIdList.add(searchStaffInfo.getId());
        }

        mResultList.removeAll(deleteSearchStaffInfoList);
        // The count stored here is what getTotalSearchResultCount returns, so it always matches
        // the list last reported.
        if (mResultList.isEmpty()) {
            totalSearchResultCount = 0;
        } else {
            totalSearchResultCount = mResultList.size();
        }

        searchManager.onModuleSearchComplete(StaffSearchModule.this, keyword, mResultList);
    }

    /**
     * True when the non-empty name is a substring of either the localized or the English
     * file-transfer name; null or empty names give false.
     */
    private boolean containsRobotName(String name) {
        String fileTransferName = mContext.getString(R.string.rce_file_transfer);
        String fileTransferEnName = mContext.getString(R.string.rce_file_transfer_en);

        if (!TextUtils.isEmpty(name) && (fileTransferName.indexOf(name) != -1 || fileTransferEnName.indexOf(name) != -1)) {
            return true;
        }
        return false;
    }

    @Override
    public int getPriority() {
        return SearchModuleConfig.Priority.STAFF.value;
    }

    /**
     * Only position 1 maps to the footer layout; positions 0 and 2 and above map to the staff row
     * layout.
     */
    @Override
    public int getItemViewType(SearchStaffInfo result, int position) {
        int layoutId;
        if (position == 0) {
            layoutId = R.layout.rce_searchx_fragment_staff_result_item;
        } else if (position == 1) {
            layoutId = R.layout.rce_searchx_item_footview;
        } else {
            layoutId = R.layout.rce_searchx_fragment_staff_result_item;
        }
        return layoutId;
    }

    /**
     * Maps the two layout ids to their holders and also stores the new holder in the holder field.
     * For any other view type the holder created last, or null before the first, is returned.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view,
                                                      int viewType, List providedList) {
        if (viewType == R.layout.rce_searchx_fragment_staff_result_item) {
            return holder = new StaffViewHolder(view);
        } else if (viewType == R.layout.rce_searchx_item_footview) {
            return holder = new FootViewHolder(view, providedList);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, SearchStaffInfo data, boolean isHasMore) {
        Log.d(TAG, "search:onBindViewHolder: 员工搜索 hasMore：" + isHasMore);
        if (holder instanceof FootViewHolder) {
            Log.d(TAG, "search:onBindViewHolder: 员工搜索FootViewHolder hasMore：" + isHasMore);
            FootViewHolder footViewHolder = (FootViewHolder) holder;
            footViewHolder.update(isHasMore);
        } else {
            BaseResultItemViewHolder<SearchStaffInfo> baseHolder = (BaseResultItemViewHolder<SearchStaffInfo>) holder;
            baseHolder.update(data);
        }
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.rce_search_friend_category);
    }

    @Override
    public String getHint(Context context) {
        return context.getResources().getString(R.string.rce_search_category_contact_name);
    }

    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, SearchStaffInfo searchResult) {
        if (!KeyBoardUtil.isFastDoubleClick()) {
            if (onSearchResultItemClickListener != null) {
                onSearchResultItemClickListener.onResultItemClick(searchResult);
            } else {
                String name = searchResult.getName();
                String alias = searchResult.getAlias();
                String id = searchResult.getId();
                if (!TextUtils.isEmpty(alias)) {
                    name = alias;
                }
                if (!TextUtils.equals(id, CacheTask.getInstance().getAccount())) {
                    IMTask.IMKitApi.startConversation(context, Conversation.ConversationType.PRIVATE, id, name);
                    EsReportUtils.getInstance().reportSearchResultClick("contacts", id, searchKeyWord);
                }
            }
        }
    }

    /**
     * Encodes {"type":"audio","targetId":id} as JSON, URL-encodes it, and sends it as the params
     * query of an app-call URI under the brand scheme through an ACTION_VIEW intent.
     */
    private void startAudioActivity(Context context, String targetId) throws UnsupportedEncodingException {
        Map<String, String> objectMap = new HashMap<String, String>();
        objectMap.put("type", "audio");
        objectMap.put("targetId", targetId);
        String json = new Gson().toJson(objectMap);
        json = URLEncoder.encode(json, "utf8");
        Uri uri = new Uri.Builder().scheme(Brand.scheme(context)).path("app-call")
                .appendQueryParameter("action", "app-call")
                .appendQueryParameter("params", json).build();
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Same URI and intent as startAudioActivity, with type "video".
     */
    private void startVideoActivity(Context context, String targetId) throws UnsupportedEncodingException {
        Map<String, String> objectMap = new HashMap<String, String>();
        objectMap.put("type", "video");
        objectMap.put("targetId", targetId);
        String json = new Gson().toJson(objectMap);
        json = URLEncoder.encode(json, "utf8");
        Uri uri = new Uri.Builder().scheme(Brand.scheme(context)).path("app-call")
                .appendQueryParameter("action", "app-call")
                .appendQueryParameter("params", json).build();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        context.startActivity(intent);
    }


    /**
     * 获取搜索结果总个数
     */
    @Override
    public int getTotalSearchResultCount(List<SearchStaffInfo> searchResultList) {
        // The argument is ignored; the value comes from the last handleSearchResult or
        // visitor-path count.
        Log.d(TAG, "search:getTotalSearchResultCount:员工搜索个数： " + totalSearchResultCount);
        return totalSearchResultCount;
    }

    /**
     * 返回搜索关键字
     */
    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List<SearchStaffInfo> data) {
        // A null list counts as zero rows.
        if (data == null) return 0;
        return data.size();
    }

    @Override
    public void changeOffset() {
        // Moves to the next page for the following search, for example with pageSize 20 the offset
        // goes 0, 20, 40.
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

    /**
     * Returns the last row bound by any StaffViewHolder, or null before the first bind.
     */
    public SearchStaffInfo getSearchStaffInfo() {
        return searchStaffInfo;
    }

    /**
     * The holder created most recently by onCreateViewHolder, not the one for a given row.
     */
    public RecyclerView.ViewHolder getViewHolder() {
        return holder;
    }

    /**
     * 是否将搜索结果半透明置灰显示
     */
    protected boolean isHalfGrey() {
        return false;
    }

    /**
     * Row view for one staff or robot hit. update tags the row, call icon, contact icon and
     * job-tag view with the data, and onClick reads that tag back to decide the action.
     */
    public class StaffViewHolder extends BaseResultItemViewHolder<SearchStaffInfo> implements View.OnClickListener {
        private String boundStaffId;
        private Context context;
        private ImageView contactIcon;
        private ImageView callIcon;
        private JobTagViewOther jobTabViewOther;

        public StaffViewHolder(View itemView) {
            super(itemView, false);
            context = itemView.getContext();

            contactIcon = itemView.findViewById(R.id.rce_contact_icon);
            // All three click targets share this listener; onClick tells them apart by view id.
            contactIcon.setOnClickListener(this);
            callIcon = itemView.findViewById(R.id.rce_call_icon);
            callIcon.setOnClickListener(this);
            jobTabViewOther = itemView.findViewById(R.id.job_tab_view_other);
            itemView.setOnClickListener(this);
        }

        @Override
        public void update(SearchStaffInfo data) {
            super.update(data);
            if (null != data) {
                // Writes the outer module's field, so it ends up holding whichever row was bound
                // last.
                searchStaffInfo = data;
                boundStaffId = data.getId();
                itemView.setTag(data);
                callIcon.setTag(data);
                contactIcon.setTag(data);
                jobTabViewOther.setTag(data);
                int userType = data.getUserType();
                String account = CacheTask.getInstance().getUserId();
                // The call icon is shown only for non-robot users who are not the file-transfer
                // robot or the current user, and only while calls are enabled; INVISIBLE keeps its
                // space in the layout.
                if (userType != UserType.ROBOT.getValue() && !TextUtils.equals(boundStaffId, fileTransferRobotId) && !TextUtils.equals(boundStaffId, account) && isCallIconVisible) {
                    callIcon.setVisibility(View.VISIBLE);
                } else {
                    callIcon.setVisibility(View.INVISIBLE);
                }
                if (TextUtils.equals(boundStaffId, account)) {
                    contactIcon.setVisibility(View.INVISIBLE);
                } else {
                    contactIcon.setVisibility(View.VISIBLE);
                }
                // Job tags need the "m:label" permission; GONE removes them from the layout.
                if (UniformAuth.getInstance().hasPermission("m:label")) {
                    jobTabViewOther.setVisibility(View.VISIBLE);
                } else {
                    jobTabViewOther.setVisibility(View.GONE);
                }
                // The file-transfer robot always uses the local drawable instead of a cached
                // portrait.
                if (fileTransferRobotId != null && fileTransferRobotId.equals(data.getId())) {
                    Uri uri = RongUtils.getUriFromDrawableRes(context, R.drawable.qf_ic_file_transfer);
                    RongConfigCenter.featureConfig().getKitImageEngine().loadCircleImage(portrait.getContext(), uri, R.drawable.qf_ic_file_transfer, portrait);
                } else {
                    //从缓存库获取员工信息
                    StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(data.getId());
                    if (staffInfo != null) {
                        String portraitUrl = staffInfo.getPortraitUrl();
                        RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portrait.getContext(), portraitUrl, portrait);
                        data.setName(staffInfo.getName());
                        List<String> job_titles = staffInfo.getJob_tags();
                        jobTabViewOther.refreshList(boundStaffId,job_titles);
                    }
                }
                String name = data.getName();
                int startPlace = data.getNameMatchStart();
                int endPlace = data.getNameMatchEnd();
                // Highlight only when start is not after end; for example start 0 and end 2 style
                // the first two characters, while start 3 and end 1 show plain text.
                if (startPlace <= endPlace) {
                    title.setTextAndStyle(name, startPlace, endPlace);
                } else {
                    title.setText(name);
                }
                // boundStaffId was set from this data above, so this branch runs on every bind.
                if (boundStaffId == null || boundStaffId.equals(data.getId())) {
                    //按需置灰显示
                    if (StaffSearchModule.this.isHalfGrey()) {
                        // 128 of 255 and 0.5 alpha both draw the row at half opacity.
                        portrait.setImageAlpha(128);
                        title.setAlpha(0.5f);
                        itemView.setClickable(false);
                        itemView.setEnabled(false);
                    } else {
                        portrait.setImageAlpha(255);
                        title.setAlpha(1f);
                        itemView.setClickable(true);
                        itemView.setEnabled(true);
                    }
                }

            }
        }

        /**
         * Shows the organization path string under the name, and hides the line when there is no
         * path or the string comes out empty.
         */
        protected void updateDetail(SearchStaffInfo data) {
            String detailString = "";
            //展示组织架构路径
            List<OrganizationPathInfo> organizationPathInfoList = data.getOrganizationPathInfoList();
            if (organizationPathInfoList != null && !organizationPathInfoList.isEmpty()) {
                detailString = OrganizationHelper.getOrganizationPathString(organizationPathInfoList);
            }
            if (TextUtils.isEmpty(detailString)) {
                detail.setVisibility(View.GONE);
            } else {
                detail.setText(detailString);
                detail.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            SearchStaffInfo tag = (SearchStaffInfo) v.getTag();
            if (null != tag) {
                final String staffId = tag.getId();
                if (v.getId() == R.id.rce_call_icon) {
                    // The menu offers video first, then audio; the chosen entry is told apart
                    // later by its icon id.
                    List<BottomMenuDialogNew.ButtonInfo> buttonInfoList = new ArrayList<>();
                    buttonInfoList.add(new BottomMenuDialogNew.ButtonInfo(R.drawable.rc_voip_video_call_end, v.getContext().getString(R.string.rc_voip_video)));
                    buttonInfoList.add(new BottomMenuDialogNew.ButtonInfo(R.drawable.rc_voip_audio_call_end, v.getContext().getString(R.string.rc_voip_audio)));
                    BottomMenuDialogNew bottomMenuDialog = new BottomMenuDialogNew(v.getContext(), buttonInfoList, new BottomMenuDialogNew.BottomDialogListener() {
                        //点击音视频后弹出权限申请弹窗
                        @Override
                        public void onItemClick(BottomMenuDialogNew.ButtonInfo buttonInfo, int position) {
                            // Microphone and camera are asked for together for both audio and
                            // video calls.
                            String[] permission = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
                            PermissionUtils.permission(permission).callback(new PermissionUtils.FullCallback() {
                                @Override
                                public void onGranted(List<String> granted) {
                                    // The call starts once at least one permission is granted; the
                                    // icon id chooses audio or video.
                                    if (granted.size() > 0) {
                                        try {
                                            if (buttonInfo.iconResId == R.drawable.rc_voip_audio_call_end) {
                                                startAudioActivity(v.getContext(), staffId);
                                            } else if (buttonInfo.iconResId == R.drawable.rc_voip_video_call_end) {
                                                startVideoActivity(v.getContext(), staffId);
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onDenied(List<String> deniedForever, List<String> denied) {
                                    ToastUtil.showToast(R.string.permission_mic_and_camera);
                                }
                            }).request();
                            // Checked right after the request is issued; while either permission
                            // is still missing, a toast shows the call-permission title and
                            // content.
                            if (!PermissionCheckUtil.checkPermissions(BaseApplication.getContext(), permission)) {
                                ToastUtil.showToast(BaseApplication.getContext().getString(io.rong.imkit.R.string.qf_txt_permission_call_alert_title) + "\n" + BaseApplication.getContext().getString(io.rong.imkit.R.string.qf_txt_permission_call_alert_content));
                            }

                        }

                        @Override
                        public void dismiss() {
                        }
                    });
                    bottomMenuDialog.show();
                } else if (v.getId() == R.id.rce_contact_icon) {
                    // The file-transfer robot opens the robot detail page; anyone else opens the
                    // user detail page in view mode with a bottom slide animation when the context
                    // is an Activity.
                    if (TextUtils.equals(staffId, fileTransferRobotId)) {
                        Intent intent = new Intent(context, RobotDetailActivity.class);
                        intent.putExtra(CommonConstant.ContactConst.USER_ID, fileTransferRobotId);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(v.getContext(), UserDetailActivity.class);
                        intent.putExtra(CommonConstant.ContactConst.IS_SELECT, false);
                        intent.putExtra(CommonConstant.ContactConst.USER_ID, staffId);
                        v.getContext().startActivity(intent);
                        if (v.getContext() instanceof Activity) {
                            ((Activity) v.getContext()).overridePendingTransition(R.anim.dialog_bottom_in, R.anim.dialog_bottom_out);
                        }
                    }
                } else {
                    // Row click: a registered listener takes it; otherwise a private chat opens
                    // under the alias or the name. Unlike onItemClick, there is no double-click
                    // guard and no click report, and the own-user check uses the IM current user
                    // id.
                    if (onSearchResultItemClickListener != null) {
                        onSearchResultItemClickListener.onResultItemClick(tag);
                    } else {
                        String name = tag.getName();
                        String alias = tag.getAlias();
                        String id = tag.getId();
                        if (!TextUtils.isEmpty(alias)) {
                            name = alias;
                        }
                        //不允许给自己发消息
                        if (!TextUtils.equals(id, RongIM.getInstance().getCurrentUserId())) {
                            IMTask.IMKitApi.startConversation(context, Conversation.ConversationType.PRIVATE, id, name);
                        }
                    }
                }
            }
        }
    }
}
