/*
 * Builds the default cloud-search screen, which collects two filters: a conversation and a date
 * range. It keeps them, plus fixed paging values, in fields that callers read back through the
 * getters. onCreateView inflates the layout, runs initView to load styling, attach a
 * search-history child fragment, show the floating tips and seed the filters, then registers the
 * conversation-picker result handler. The conversation is seeded from the hosting activity's
 * intent extras, or else asynchronously from the first entry of the conversation list, and the
 * date range defaults to the configured duration ending now. Taps on the conversation chip, the
 * date chip and the clear button go through onClick, and every filter change repaints its chip
 * through setCloudSearchConditionsBackground.
 */
package cn.rongcloud.searchx.cloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.rongcloud.calendarpicker.CalendarListener;
import cn.rongcloud.calendarpicker.SelectCalendarBottomSheet;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.contact.R;
import cn.rongcloud.searchx.SearchHistoryFragment;
import cn.rongcloud.select.SelectConversationActivity;
import com.brivario.teamslib.util.FloatBtnUtil;

import com.haibin.calendarview.Calendar;
import com.brivario.teamslib.config.UniformAuth;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 云搜索默认搜索页面
 */
public class CloudSearchPortalFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = "CloudSearchPortalFragment";
    private FloatBtnUtil floatBtnUtil;
    /**
     * Supplied through init and dereferenced by resetDefaultSearchModule, so init must run before
     * that call.
     */
    private BaseCloudSearchCenterFragment searchManagerFragment;


    private OnCloudSearchModuleSelectListener searchModuleSelectListener;
    /**
     * Only passed on: to the search center in resetDefaultSearchModule and to the select listener
     * in onSelectModuleClick.
     */
    private CloudSearchableModule defaultSearchModule;

    /**
     * 当前会话Id
     */
    private String currentTargetId;
    /**
     * 当前会话类型
     */
    private Conversation.ConversationType currentConversationType;
    private List<CloudSearchableModule> primarySearchModules;
    /**
     * Handed to the history child fragment only once, inside initView, so setting it after
     * onCreateView does not reach the current child.
     */
    private SearchHistoryFragment.OnSearchHistoryClickListener onSearchHistoryClickListener;


    /**
     * 当前会话标题
     */
    private String currentConversationTitle;
    /**
     * 当前开始时间
     */
    private long currentStartTime;
    /**
     * 当前结束时间
     */
    private long currentEndTime;

    /**
     * 当前页码
     */
    private int pageNum = 1;
    /**
     * 分页展示数量
     */
    private int pageSize = 1000;
    /**
     * 筛选栏非选中
     */
    private int grayBackGroundResId;
    /**
     * The gray and blue styling fields are resolved once in initView from the inflated view's
     * context and reused by setCloudSearchConditionsBackground.
     */
    private Drawable grayIconConversation;
    private Drawable grayIconDate;
    private Drawable grayArrow;
    private int grayTextColor;

    /**
     * 筛选栏选中
     */
    private int blueBackGroundResId;
    private Drawable blueArrow;
    private int blueTextColor;

    private View layoutCloudSearchTips;
    private TextView tvClear;
    private TextView tvSelectDate;
    private TextView tvSelectConversation;
    private boolean categoryVisible;
    /**
     * Parsed from the configured cloud-search duration in initView. It stays 0 when that value is
     * empty; then the default range starts and ends at the same instant, and 0 is passed unchanged
     * to the date picker.
     */
    private int maxDurationDay = 0;
    /**
     * Registered in onCreateView, before the fragment starts, as the Activity Result API requires;
     * launched by the conversation chip.
     */
    private ActivityResultLauncher<Intent> selectConversationLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_cloud_search_fragment_portal, container, false);
        view.setOnTouchListener(this);
        initView(view);
        // Registration runs on each view creation, which is still before the fragment reaches the
        // STARTED state.
        registerActivityResult();
        return view;
    }

    /**
     * 初始化
     *
     * @param primaryModules        搜索模块列表
     * @param searchCenterFragment
     */
    public void init(List<CloudSearchableModule> primaryModules,
                     BaseCloudSearchCenterFragment searchCenterFragment) {
        this.searchManagerFragment = searchCenterFragment;
        this.primarySearchModules = primaryModules;
    }

    /**
     * 设置历史栏是否可见
     *
     * @param visible
     */
    public void setSearchPortalVisible(boolean visible) {
        this.categoryVisible = visible;
    }

    /**
     * 设置默认搜索模块
     *
     * @param defaultSearchModule
     */
    public void setDefaultSearchModule(CloudSearchableModule defaultSearchModule) {
        this.defaultSearchModule = defaultSearchModule;
    }

    /**
     * 设置搜索模块选择监听器
     *
     * @param searchModuleSelectListener
     */
    public void setSearchModuleSelectListener(OnCloudSearchModuleSelectListener searchModuleSelectListener) {
        this.searchModuleSelectListener = searchModuleSelectListener;
    }

    /**
     * 重置默认搜索模块
     */
    public void resetDefaultSearchModule() {
        // Pushes the stored default module back to the search center; this throws
        // NullPointerException if init has not supplied the center.
        searchManagerFragment.setDefaultSearchModule(defaultSearchModule);
    }

    @Override
    public void onClick(View view) {
        // Clicks arriving after the fragment is detached are ignored, since getActivity, getString
        // and the child fragment manager need an attached fragment.
        if (!isAdded()) return;
        int viewId = view.getId();
        if (viewId == R.id.tv_select_conversation) {
            // Opens the picker in single-select mode with no preselected contacts and an empty
            // robot exclusion list; the chosen id comes back to the callback built in
            // registerActivityResult.
            Intent intent = new Intent(getActivity(), SelectConversationActivity.class);
            intent.putExtra(CommonConstant.PickConst.SELECT_MODE, CommonConstant.PickConst.SelectMode.SINGLE.value);
            ArrayList<Object> selectContacts = new ArrayList<>();
            intent.putExtra("selectedContacts", selectContacts);
            intent.putExtra(CommonConstant.ForwardConst.EXCEPT_ROBOT_IDS, new String[]{});
            selectConversationLauncher.launch(intent);
        } else if (viewId == R.id.tv_select_date) {
            // The picker receives maxDurationDay as its limit. A selection overwrites both time
            // bounds and relabels the date chip as start—end.
            SelectCalendarBottomSheet selectCalendarBottomSheet = new SelectCalendarBottomSheet(maxDurationDay);
            selectCalendarBottomSheet.setCalendarListener(new CalendarListener() {
                @Override
                public void onCalendarSelect(Calendar startCalendar, Calendar finishCalendar) {
                    currentStartTime = startCalendar.getTimeInMillis();
                    currentEndTime = finishCalendar.getTimeInMillis();

                    // The month is used as this calendar reports it, unlike initView, which adds 1
                    // to java.util.Calendar's zero-based MONTH.
                    String startString = startCalendar.getYear() + "/" + startCalendar.getMonth() + "/" + startCalendar.getDay();
                    String endString = finishCalendar.getYear() + "/" + finishCalendar.getMonth() + "/" + finishCalendar.getDay();
                    setCloudSearchConditionsBackground(tvSelectDate, true, startString + "—" + endString);
                }
            });
            selectCalendarBottomSheet.show(getChildFragmentManager(), TAG);
        } else if (viewId == R.id.tv_clear) {
            // Restores both chips to the unselected style with their default labels, which also
            // hides the clear button, and then resets every filter field.
            setCloudSearchConditionsBackground(tvSelectConversation, false, getString(R.string.rce_where_from));
            setCloudSearchConditionsBackground(tvSelectDate, false, getString(R.string.rce_time));
            reset();
        }
    }

    /**
     * Defaults for all filters: private type, empty id and title, zero start and end times, page 1
     * of size 1000. Runs first in initView and again on clear; initView later overwrites the times
     * set here.
     */
    private void reset() {
        currentConversationType = Conversation.ConversationType.PRIVATE;
        currentTargetId = "";
        currentConversationTitle = "";
        currentStartTime = 0;
        currentEndTime = 0;
        pageNum = 1;
        pageSize = 1000;
    }

    /**
     * Takes a View visibility constant. The FloatBtnUtil is created lazily on first use and kept
     * for onDestroyView; VISIBLE hands it the tips layout and the window's decor view, while any
     * other value clears it.
     */
    private void setCloudSearchTipsVisible(int visible) {
        if (!isAdded()) return;
        if (floatBtnUtil == null) {
            floatBtnUtil = new FloatBtnUtil(getActivity());
        }
        layoutCloudSearchTips.setVisibility(visible);
        if (visible == View.VISIBLE) {
            floatBtnUtil.setFloatView(getActivity().getWindow().getDecorView(), layoutCloudSearchTips);
        } else {
            floatBtnUtil.clearFloatView();
        }
    }

    /**
     * 搜索模块切换点击响应
     *
     * @param view
     */
    private void onSelectModuleClick(View view) {
        if (searchModuleSelectListener != null) {
            searchModuleSelectListener.onSearchModuleSelected(view, defaultSearchModule);
        }
    }

    public void setOnSearchHistoryClickListener(SearchHistoryFragment.OnSearchHistoryClickListener onSearchHistoryClickListener) {
        this.onSearchHistoryClickListener = onSearchHistoryClickListener;
    }

    private void initView(View view) {
        reset();

        grayBackGroundResId = R.drawable.rce_cloud_shape_gray_stroke_4;
        grayIconConversation = ContextCompat.getDrawable(view.getContext(), R.drawable.rce_ic_cloud_select_conversation_gray);
        grayIconDate = ContextCompat.getDrawable(view.getContext(), R.drawable.rce_ic_cloud_select_date_gray);
        grayArrow = ContextCompat.getDrawable(view.getContext(), R.drawable.rce_cloud_select_arrow_down_gray);
        grayTextColor = ContextCompat.getColor(view.getContext(), R.color.rce_change_text_gray);

        blueBackGroundResId = R.drawable.rce_cloud_shape_blue_stroke_4;
        blueArrow = ContextCompat.getDrawable(view.getContext(), R.drawable.rce_cloud_select_arrow_down_blue);
        blueTextColor = ContextCompat.getColor(view.getContext(), R.color.rce_change_text_blue);

        // Reuses a history fragment already in the container, such as one restored by the child
        // fragment manager after recreation, so a second copy is never added. The listener is
        // assigned in either case because a restored instance does not carry it.
        Fragment existing = getChildFragmentManager().findFragmentById(R.id.container);
        SearchHistoryFragment searchHistoryFragment = existing instanceof SearchHistoryFragment
                ? (SearchHistoryFragment) existing : new SearchHistoryFragment();
        searchHistoryFragment.setOnSearchHistoryClickListener(onSearchHistoryClickListener);
        if (searchHistoryFragment != existing) {
            // commitAllowingStateLoss lets the add go through even if the host's state was already
            // saved, instead of throwing.
            getChildFragmentManager().beginTransaction().add(R.id.container, searchHistoryFragment).commitAllowingStateLoss();
        }

        layoutCloudSearchTips = view.findViewById(R.id.layout_cloud_search_tips);
        TextView tvTips = view.findViewById(R.id.tv_tips);
        // An empty configured duration falls back to the literal "10" in the tips text only;
        // maxDurationDay stays 0 in that case.
        String value = UniformAuth.getInstance().getCloudSearchDuration();
        if (!TextUtils.isEmpty(value)) {
            tvTips.setText(getString(R.string.rc_cloud_search_tips, value));
        } else {
            tvTips.setText(getString(R.string.rc_cloud_search_tips, "10"));
        }

        tvSelectConversation = view.findViewById(R.id.tv_select_conversation);
        tvSelectConversation.setOnClickListener(this);
        tvSelectDate = view.findViewById(R.id.tv_select_date);
        tvSelectDate.setOnClickListener(this);
        tvClear = view.findViewById(R.id.tv_clear);
        tvClear.setOnClickListener(this);

        setCloudSearchTipsVisible(View.VISIBLE);

        String cloudSearchDuration = UniformAuth.getInstance().getCloudSearchDuration();
        if (!TextUtils.isEmpty(cloudSearchDuration)) {
            maxDurationDay = Integer.valueOf(cloudSearchDuration);
        }
        Intent intent = getActivity().getIntent();
        Bundle conversationBundle = intent.getExtras();
        // Intent extras take priority: with a non-empty TARGET_ID, the id, type and title come
        // from them. With no extras, or no id, the first conversation of the list is used instead.
        if (conversationBundle != null) {
            String targetId = conversationBundle.getString(CommonConstant.ConversationConst.TARGET_ID);
            if (!TextUtils.isEmpty(targetId)) {
                currentTargetId = targetId;
                // Bundle.getInt returns 0 when the key is absent, so only an explicit -1 keeps the
                // PRIVATE default from reset.
                int type = conversationBundle.getInt(CommonConstant.ConversationConst.CONVERSATION_TYPE);
                if (type != -1) {
                    currentConversationType = Conversation.ConversationType.setValue(type);
                }
                currentConversationTitle = conversationBundle.getString(CommonConstant.ConversationConst.TITLE);
                // The chip is marked selected only when a title was passed; otherwise it keeps its
                // layout text even though the id is already set.
                if (!TextUtils.isEmpty(currentConversationTitle)) {
                    setCloudSearchConditionsBackground(tvSelectConversation, true, currentConversationTitle);
                }
            } else {
                setDefaultFirstConverstaion();
            }
        } else {
            setDefaultFirstConverstaion();
        }

        java.util.Calendar startCalendar = java.util.Calendar.getInstance(Locale.CHINA);
        java.util.Calendar endCalendar = java.util.Calendar.getInstance(Locale.CHINA);

        // The start moves back maxDurationDay - 1 days so that today counts: with 7, the range
        // runs from six days ago through today, 7 calendar days in all. Both ends keep the current
        // time of day, and with 0 they are equal.
        if (maxDurationDay > 0) {
            startCalendar.add(java.util.Calendar.DAY_OF_YEAR, -(maxDurationDay - 1));
        }
        // 开始时间和结束时间
        currentStartTime = startCalendar.getTimeInMillis();
        currentEndTime = endCalendar.getTimeInMillis();

        // java.util.Calendar MONTH is zero-based, hence the +1 for display.
        String startString = startCalendar.get(java.util.Calendar.YEAR) + "/" + (startCalendar.get(java.util.Calendar.MONTH) + 1) + "/" + startCalendar.get(java.util.Calendar.DAY_OF_MONTH);
        String endString = endCalendar.get(java.util.Calendar.YEAR) + "/" + (endCalendar.get(java.util.Calendar.MONTH) + 1) + "/" + endCalendar.get(java.util.Calendar.DAY_OF_MONTH);
        // Marking the date chip selected also makes the clear button visible.
        setCloudSearchConditionsBackground(tvSelectDate, true, startString + "—" + endString);
    }


    /**
     * Fetches the conversation list asynchronously and adopts the first entry only when its id, a
     * nonzero type and a title are all available. The title is the file-transfer string for the
     * file-transfer robot, or else a cached staff name for private chats or a cached group name
     * for groups. Any other type, or a cache miss, leaves the current filter untouched.
     */
    private void setDefaultFirstConverstaion() {
        RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                // The callback can arrive after the fragment is detached, when getString would
                // fail.
                if (!isAdded()) return;
                if (conversations.size() > 0) {
                    Conversation conversation = conversations.get(0);
                    String defaultTargetId = conversation.getTargetId();
                    int defaultConversationType = conversation.getConversationType().getValue();
                    String defaultConversationTitle = "";
                    if (TextUtils.equals(defaultTargetId, FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                        defaultConversationTitle = getString(R.string.comm_file_transfer);
                    } else {
                        if (defaultConversationType == Conversation.ConversationType.PRIVATE.getValue()) {
                            StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(defaultTargetId, true);
                            if (staffInfo != null) {
                                defaultConversationTitle = staffInfo.getName();
                            }
                        } else if (defaultConversationType == Conversation.ConversationType.GROUP.getValue()) {
                            GroupInfo groupInfo = UserDataCacheManager.getInstance().getGroupInfoOnlyCacheNoPortrait(defaultTargetId);
                            if (groupInfo != null) {
                                defaultConversationTitle = groupInfo.getName();
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(defaultTargetId) && defaultConversationType != 0 && !TextUtils.isEmpty(defaultConversationTitle)) {
                        currentTargetId = defaultTargetId;
                        currentConversationType = Conversation.ConversationType.setValue(defaultConversationType);
                        currentConversationTitle = defaultConversationTitle;
                        setCloudSearchConditionsBackground(tvSelectConversation, true, currentConversationTitle);
                    }
                }
            }

            // Errors are ignored, leaving the conversation filter as it was.
            @Override
            public void onError(RongIMClient.ErrorCode e) {

            }
        });
    }

    private void registerActivityResult() {
        selectConversationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Accepts only a result with exactly one id. The id is looked up as a staff member
                // first, giving PRIVATE, then as a group from the database, giving GROUP. If
                // neither is found, the type keeps its previous value and the chip shows an empty
                // title.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    ArrayList<String> resultIds = data.getStringArrayListExtra("selectedContactIds");
                    if (resultIds != null && resultIds.size() == 1) {
                        currentTargetId = resultIds.get(0);
                        String name = "";
                        StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(currentTargetId);
                        if (staffInfo != null) {
                            currentConversationType = Conversation.ConversationType.PRIVATE;
                            name = staffInfo.getName();
                        } else {
                            GroupInfo groupInfo = GroupTask.getInstance().getGroupInfoFromDbWithMember(currentTargetId, false);
                            if (groupInfo != null) {
                                currentConversationType = Conversation.ConversationType.GROUP;
                                name = groupInfo.getName();
                            }
                        }
                        currentConversationTitle = name;
                        setCloudSearchConditionsBackground(tvSelectConversation, true, currentConversationTitle);
                    }

                }
            }
        });
    }

    /**
     * Applies the selected style (blue, no leading icon) or the unselected style (gray, with a
     * leading icon) to whichever chip the view is, and sets its text; any other view only toggles
     * the clear button. Nothing happens until all three views exist. Selecting shows the clear
     * button, and unselecting hides it as INVISIBLE, which keeps its layout space.
     */
    private void setCloudSearchConditionsBackground(View view, boolean selected, String text) {
        if (view == null) return;
        if (tvSelectConversation == null) return;
        if (tvSelectDate == null) return;
        if (tvClear == null) return;
        if (selected) {
            if (tvSelectConversation != null && view == tvSelectConversation) {
                tvSelectConversation.setCompoundDrawablesWithIntrinsicBounds(null, null, blueArrow, null);
                tvSelectConversation.setTextColor(blueTextColor);
                tvSelectConversation.setText(text);
                tvSelectConversation.setBackgroundResource(blueBackGroundResId);
            } else if (tvSelectDate != null && view == tvSelectDate) {
                tvSelectDate.setCompoundDrawablesWithIntrinsicBounds(null, null, blueArrow, null);
                tvSelectDate.setTextColor(blueTextColor);
                tvSelectDate.setText(text);
                tvSelectDate.setBackgroundResource(blueBackGroundResId);
            }
            tvClear.setVisibility(View.VISIBLE);
        } else {
            if (tvSelectConversation != null && view == tvSelectConversation) {
                tvSelectConversation.setCompoundDrawablesWithIntrinsicBounds(grayIconConversation, null, grayArrow, null);
                tvSelectConversation.setTextColor(grayTextColor);
                tvSelectConversation.setText(text);
                tvSelectConversation.setBackgroundResource(grayBackGroundResId);
            } else if (tvSelectDate != null && view == tvSelectDate) {
                tvSelectDate.setCompoundDrawablesWithIntrinsicBounds(grayIconDate, null, grayArrow, null);
                tvSelectDate.setTextColor(grayTextColor);
                tvSelectDate.setText(text);
                tvSelectDate.setBackgroundResource(grayBackGroundResId);
            }
            tvClear.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // Clears the floating tips attached through the window's decor view before the fragment's
        // view goes away.
        if (floatBtnUtil != null) {
            floatBtnUtil.clearFloatView();
        }
        super.onDestroyView();
    }

    /**
     * The getters expose live filter state, reflecting whichever of reset, the intent extras, the
     * default conversation, the pickers or clear wrote last.
     */
    public String getCurrentTargetId() {
        return currentTargetId;
    }

    public String getCurrentConversationTitle() {
        return currentConversationTitle;
    }

    public Conversation.ConversationType getCurrentConversationType() {
        return currentConversationType;
    }

    public long getCurrentStartTime() {
        return currentStartTime;
    }

    public long getCurrentEndTime() {
        return currentEndTime;
    }

    /**
     * The page values are only ever 1 and 1000 in this class.
     */
    public int getPageNum() {
        return pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Returning true consumes every touch that reaches the root view, so it is not passed on to
     * views behind the fragment.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
